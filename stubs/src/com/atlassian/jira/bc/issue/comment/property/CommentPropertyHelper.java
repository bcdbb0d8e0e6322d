// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.issue.comment.property;

import com.atlassian.jira.entity.property.EntityPropertyType;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.issue.comments.CommentSearchManager;
import com.atlassian.jira.util.I18nHelper;

public class CommentPropertyHelper {

    public CommentPropertyHelper(CommentPermissionManager commentPermissionManager,
            CommentSearchManager commentSearchManager, I18nHelper i18n) {
    }

    public EntityPropertyType getEntityPropertyType() {
        return new EntityPropertyType("CommentProperty", "jira.properties.comment.entity.name", "comment", "comment");
    }
}
