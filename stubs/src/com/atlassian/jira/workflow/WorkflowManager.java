// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

public interface WorkflowManager {

    Collection<JiraWorkflow> getWorkflows();

    Collection<JiraWorkflow> getActiveWorkflows();

    JiraWorkflow getWorkflow(String name);

    JiraWorkflow getWorkflow(Issue issue);
}
