// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.changehistory;

import java.sql.Timestamp;
import java.util.Map;

public class ChangeHistoryItem {
    private final String field;
    private final Map<String, String> froms;
    private final Map<String, String> tos;
    private final String userKey;
    private final Timestamp created;

    public ChangeHistoryItem(String field, Map<String, String> froms, Map<String, String> tos, String userKey, Timestamp created) {
        this.field = field;
        this.froms = froms;
        this.tos = tos;
        this.userKey = userKey;
        this.created = created;
    }

    public String getField() {
        return field;
    }

    public Map<String, String> getFroms() {
        return froms;
    }

    public Map<String, String> getTos() {
        return tos;
    }

    public String getUserKey() {
        return userKey;
    }

    public Timestamp getCreated() {
        return created;
    }
}
