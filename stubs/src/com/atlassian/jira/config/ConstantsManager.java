// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.Collection;

public interface ConstantsManager {

    Collection<IssueType> getAllIssueTypeObjects();

    Collection<IssueType> getSubTaskIssueTypeObjects();

    IssueType getIssueTypeObject(String id);

    Collection<Status> getStatusObjects();

    Status getStatusObject(String id);

    Status getStatusByTranslatedName(String name);

    Collection<Resolution> getResolutionObjects();

    Resolution getResolutionObject(String id);

    Collection<Priority> getPriorityObjects();

    Priority getPriorityObject(String id);
}
