/*
 * Adapts a Jira TemporaryAttachment to the GeneralizedAttachment interface by copying its values
 * into final fields in the constructor. Every getter therefore returns what was read at
 * construction time.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TemporaryGeneralizedAttachment implements GeneralizedAttachment
{
    private static Logger log = Logger.getLogger( TemporaryGeneralizedAttachment.class );

    private TemporaryAttachment attachment;
    private final Long size;
    private final ApplicationUser author;
    private final Timestamp created;
    private final Issue issue;
    private final String mimeType;
    private final String fileName;
    private final File file;

    public TemporaryGeneralizedAttachment( TemporaryAttachment temporaryAttachment )
    {
        attachment = temporaryAttachment;
        // Size is the length of the file on disk as read now; File.length gives 0 for a file that
        // does not exist.
        size = attachment.getFile().length();
        // The author is the user logged in when this object is built, not a value taken from the
        // attachment.
        author = ComponentAccessor.getJiraAuthenticationContext().getUser();
        created = new Timestamp( attachment.getCreated().getTime() );
        // The issue id is resolved to an Issue once, here, rather than on each getIssue call.
        issue = ComponentAccessor.getIssueManager().getIssueObject( attachment.getIssueId() );
        mimeType = attachment.getContentType();
        fileName = attachment.getFilename();
        file = attachment.getFile();
    }

    @Override
    public File getFile()
    {
        return file;
    }

    @Override
    public String getFileName()
    {
        return fileName;
    }

    @Override
    public Long getFilesize()
    {
        return size;
    }

    @Override
    public String getMimeType()
    {
        return mimeType;
    }

    @Override
    public Object getAttachmentObject()
    {
        return attachment;
    }

    @Override
    public Issue getIssue()
    {
        return issue;
    }

    @Override
    public Timestamp getCreated()
    {
        return created;
    }

    @Override
    public ApplicationUser getAuthor()
    {
        return author;
    }

    @Override
    public Map<String, Object> getAttachmentProperties()
    {
        // Returns a new empty map on each call; changes to it are not kept.
        return new HashMap<String, Object>();
    }
}
