// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.attachment;

import java.io.File;
import java.util.Date;

public class TemporaryAttachment {
    private final Long issueId;
    private final File file;
    private final String filename;
    private final String contentType;
    private final Date created;

    public TemporaryAttachment(Long issueId, File file, String filename, String contentType, Date created) {
        this.issueId = issueId;
        this.file = file;
        this.filename = filename;
        this.contentType = contentType;
        this.created = created;
    }

    public Long getIssueId() {
        return issueId;
    }

    public File getFile() {
        return file;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getCreated() {
        return created;
    }
}
