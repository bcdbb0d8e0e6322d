/*
 * Adapts an attachment object of the class TemporaryWebAttachment to GeneralizedAttachment,
 * reading its values through ReflectionHelper so no compile-time reference to that class is
 * needed. The constructor copies the values into fields. For any other kind of object, every
 * getter except getAttachmentProperties returns null.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentConfig;

import java.io.File;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class TemporaryGeneralizedAttachment2 implements GeneralizedAttachment
{
    private static Logger log = Logger.getLogger( TemporaryGeneralizedAttachment2.class );

    private final Object attachment;
    private Long size;
    private ApplicationUser author;
    private Timestamp created;
    private String mimeType;
    private String fileName;
    private File file;

    public TemporaryGeneralizedAttachment2( Object attachmentObject )
    {
        // The runtime class name must match exactly; a subclass or a different attachment type
        // falls to the else branch.
        if ( attachmentObject.getClass().getName().equals( "com.atlassian.jira.issue.attachment.TemporaryWebAttachment" ) )
        {
            attachment = attachmentObject;
            size = (Long) ReflectionHelper.invokeMethod( attachment, "getSize" );
            // The author is the user logged in at construction time, not a value read from the
            // attachment.
            author = ComponentAccessor.getJiraAuthenticationContext().getUser();
            // getCreated is expected to return a Joda DateTime, whose millisecond value becomes
            // the Timestamp.
            created = new Timestamp( ( (DateTime) ReflectionHelper.invokeMethod( attachment, "getCreated" ) ).getMillis() );
            mimeType = (String) ReflectionHelper.invokeMethod( attachment, "getContentType" );
            fileName = (String) ReflectionHelper.invokeMethod( attachment, "getFilename" );

            /*
                CREATE FILE
             */

            // get temporaryAttachmentDirectory
            AttachmentConfig attachmentConfig = ComponentAccessor.getComponent( AttachmentConfig.class );
            File directory = attachmentConfig.getTemporaryAttachmentDirectory();

            // get File stringId
            String attachmentStringId = (String) ReflectionHelper.invokeMethod( attachment, "getStringId" );

            // The path is the temporary attachment directory joined with the string id; whether
            // that file exists is not checked here.
            file = new File( directory.getAbsolutePath(), attachmentStringId );
        }
        else
        {
            attachment = null;
        }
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
        // Returns null in every case, even when an attachment was set.
        return null;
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
        // Returns a new empty map on each call.
        return new HashMap<String, Object>();
    }
}
