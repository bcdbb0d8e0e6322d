// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;
import java.util.List;

public interface CommentManager {
    List<Comment> getComments(Issue issue);

    MutableComment getMutableComment(Long commentId);

    Comment create(MutableIssue issue, ApplicationUser author, String body, Boolean dispatchEvent);

    Comment create(MutableIssue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Boolean dispatchEvent);

    void create(Issue issue, ApplicationUser author, ApplicationUser updateAuthor, String body, String groupLevel, Long roleLevelId, Date created, Date updated, Boolean dispatchEvent);

    void update(MutableComment comment, Boolean dispatchEvent);
}
