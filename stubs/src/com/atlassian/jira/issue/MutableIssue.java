// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;

public interface MutableIssue extends Issue {
    void setStatusObject(Status status);

    Map<String, ModifiedValue> getModifiedFields();

    void setParentObject(Issue parent);

    void setProjectObject(Project project);

    void setSummary(String summary);

    void setDescription(String description);

    String getAssigneeId();

    String getReporterId();

    void setIssueTypeId(String issueTypeId);

    void setAssignee(ApplicationUser assignee);

    void setReporter(ApplicationUser reporter);
}
