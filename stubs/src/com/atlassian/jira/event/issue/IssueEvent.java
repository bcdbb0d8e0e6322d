// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.event.issue;

import com.atlassian.jira.issue.Issue;

import java.util.Map;

public interface IssueEvent {

    Issue getIssue();

    Map<String, Object> getParams();

    Long getEventTypeId();

    /** Whether the event's notifications are mailed (updateIssue's sendMail). */
    boolean isSendMail();
}
