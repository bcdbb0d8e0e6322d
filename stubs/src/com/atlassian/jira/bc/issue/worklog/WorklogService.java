// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;

import java.util.List;

public interface WorklogService {

    List<Worklog> getByIssue(JiraServiceContext jiraServiceContext, Issue issue);

    WorklogResult validateCreate(JiraServiceContext jiraServiceContext, WorklogInputParametersImpl params);

    Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult,
            boolean dispatchEvent);

    Worklog createAndRetainRemainingEstimate(JiraServiceContext jiraServiceContext, WorklogResult worklogResult,
            boolean dispatchEvent);
}
