// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.comments;

public interface MutableComment extends Comment {
    void setGroupLevel(String groupLevel);

    void setRoleLevelId(Long roleLevelId);

    void setBody(String body);
}
