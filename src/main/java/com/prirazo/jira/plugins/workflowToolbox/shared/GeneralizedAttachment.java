package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.sql.Timestamp;
import java.util.Map;

/**
 * Only getters are declared here; nothing in the interface changes an attachment.
 */
public interface GeneralizedAttachment {
    /** Attachment's file */
    File getFile();
    /** Attachment's name */
    String getFileName();
    /** Attachment's file size */
    Long getFilesize();
    /** Attachment's mimetype */
    String  getMimeType();

    /** Attachment's issue */
    Issue getIssue();
    /** Attachment's Creation date-time */
    Timestamp getCreated();
    /** Attachment's author */
    ApplicationUser getAuthor();
    Map<String , Object> getAttachmentProperties();

    Object getAttachmentObject();
}
