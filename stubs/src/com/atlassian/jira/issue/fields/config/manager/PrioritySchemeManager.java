// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.priority.Priority;

import java.util.Collection;
import java.util.List;

/** Looked up by class name and called by reflection (JIRACompatibilityHelper.getPriorities, Jira 7.6 and later). */
public interface PrioritySchemeManager {

    List<String> getOptions(IssueContext issueContext);

    List<Priority> getPrioritiesFromIds(Collection<String> priorityIds);
}
