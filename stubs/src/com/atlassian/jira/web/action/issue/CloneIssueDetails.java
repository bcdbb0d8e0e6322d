// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;

import java.util.HashMap;
import java.util.Map;

/**
 * Jira's "Clone" screen action: creates a copy of issue {@code id} (project, type, summary prefixed "CLONE - ")
 * through the create transition, as the logged-in user.
 */
public class CloneIssueDetails {

    private Long id;
    private Issue clone;

    public void setId(Long id) {
        this.id = id;
    }

    public Issue getClone() {
        return clone;
    }

    /** As webwork runs an action. */
    public String execute() throws Exception {
        return doExecute();
    }

    protected String doExecute() throws Exception {
        Issue original = ComponentAccessor.getIssueManager().getIssueObject(id);
        MutableIssue copy = ComponentAccessor.getComponent(IssueFactory.class).getIssue();
        copy.setProjectObject(original.getProjectObject());
        copy.setIssueTypeId(original.getIssueTypeObject().getId());
        copy.setSummary("CLONE - " + original.getSummary());
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("issue", copy);
        clone = ComponentAccessor.getIssueManager().createIssueObject(ComponentAccessor.getJiraAuthenticationContext().getUser().getName(), fields);
        return "success";
    }
}
