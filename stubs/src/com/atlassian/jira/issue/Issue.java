// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

public interface Issue extends IssueContext {
    Long getId();

    String getKey();

    Issue getParentObject();

    Status getStatusObject();

    Project getProjectObject();

    IssueType getIssueTypeObject();

    Resolution getResolutionObject();

    Collection<Attachment> getAttachments();

    Collection<Issue> getSubTaskObjects();

    boolean isSubTask();

    IssueRenderContext getIssueRenderContext();

    Object getCustomFieldValue(CustomField customField);

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    ApplicationUser getCreator();

    String getSummary();

    String getDescription();

    String getEnvironment();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getResolutionDate();

    Timestamp getDueDate();

    Priority getPriority();

    Long getOriginalEstimate();

    Long getEstimate();

    Long getTimeSpent();

    Long getVotes();

    Collection<ProjectComponent> getComponents();

    Collection<Version> getFixVersions();

    Collection<Version> getAffectedVersions();

    Set<Label> getLabels();

    Long getSecurityLevelId();
}
