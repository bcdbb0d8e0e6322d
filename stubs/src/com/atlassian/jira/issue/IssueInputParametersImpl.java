// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import java.util.LinkedHashMap;
import java.util.Map;

public class IssueInputParametersImpl implements IssueInputParameters {

    private final Map<String, String[]> actionParameters = new LinkedHashMap<String, String[]>();

    private IssueInputParameters put(String fieldId, String... values) {
        actionParameters.put(fieldId, values);
        return this;
    }

    public IssueInputParameters setComment(String comment, String groupId) {
        put("commentLevel", "group:" + groupId);
        return put("comment", comment);
    }

    @Override
    public Map<String, String[]> getActionParameters() {
        return actionParameters;
    }
}
