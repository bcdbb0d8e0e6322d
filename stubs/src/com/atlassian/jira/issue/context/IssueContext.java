// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.context;

/**
 * What a scheme is chosen by (an issue is one). Only its type is used: PrioritySchemeManager.getOptions is looked
 * up by reflection with this parameter class.
 */
public interface IssueContext {
}
