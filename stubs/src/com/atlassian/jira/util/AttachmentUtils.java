// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;

import java.io.File;

/**
 * Path ends in the file name; Jira names stored attachment files by attachment id.
 */
public final class AttachmentUtils {

    private AttachmentUtils() {
    }

    public static File getAttachmentFile(Attachment attachment) {
        Issue issue = attachment.getIssueObject();
        String root = ComponentAccessor.getComponent(AttachmentPathManager.class).getAttachmentPath();
        File issueDirectory = new File(new File(root, issue.getProjectObject().getKey()), issue.getKey());
        return new File(issueDirectory, attachment.getFilename());
    }
}
