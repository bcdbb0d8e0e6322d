// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.issuetype;

public interface IssueType {
    String getId();

    String getName();

    boolean isSubTask();
}
