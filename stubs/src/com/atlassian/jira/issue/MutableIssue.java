// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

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

    void setEnvironment(String environment);

    void setDueDate(Timestamp dueDate);

    void setPriority(Priority priority);

    void setResolution(Resolution resolution);

    void setOriginalEstimate(Long originalEstimate);

    void setEstimate(Long estimate);

    void setTimeSpent(Long timeSpent);

    void setComponent(Collection<ProjectComponent> components);

    void setFixVersions(Collection<Version> versions);

    void setAffectedVersions(Collection<Version> versions);

    void setSecurityLevelId(Long securityLevelId);

    void setLabels(Set<Label> labels);

    void setCustomFieldValue(CustomField customField, Object value);
}
