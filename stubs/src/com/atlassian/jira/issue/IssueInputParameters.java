// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import java.util.Map;

/** What a user enters on a transition screen: field values by field id, and a comment. */
public interface IssueInputParameters {

    /** The values entered, by field id ("summary", "customfield_10000", "comment", "commentLevel", ...). */
    Map<String, String[]> getActionParameters();
}
