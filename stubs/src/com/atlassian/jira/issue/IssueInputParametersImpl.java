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

    @Override
    public IssueInputParameters setSummary(String summary) {
        return put("summary", summary);
    }

    @Override
    public IssueInputParameters setDescription(String description) {
        return put("description", description);
    }

    @Override
    public IssueInputParameters setAssigneeId(String assigneeName) {
        return put("assignee", assigneeName);
    }

    @Override
    public IssueInputParameters setResolutionId(String resolutionId) {
        return put("resolution", resolutionId);
    }

    @Override
    public IssueInputParameters addCustomFieldValue(Long customFieldId, String... values) {
        return put("customfield_" + customFieldId, values);
    }

    @Override
    public IssueInputParameters setComment(String comment) {
        return put("comment", comment);
    }

    @Override
    public IssueInputParameters setComment(String comment, String groupId) {
        put("commentLevel", "group:" + groupId);
        return put("comment", comment);
    }

    @Override
    public IssueInputParameters setComment(String comment, Long projectRoleId) {
        put("commentLevel", "role:" + projectRoleId);
        return put("comment", comment);
    }

    @Override
    public Map<String, String[]> getActionParameters() {
        return actionParameters;
    }
}
