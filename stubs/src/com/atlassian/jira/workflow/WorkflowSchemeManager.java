// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;

public interface WorkflowSchemeManager {

    AssignableWorkflowScheme getWorkflowSchemeObj(Project project);
}
