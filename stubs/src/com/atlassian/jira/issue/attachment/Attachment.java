// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.module.propertyset.PropertySet;
import java.sql.Timestamp;

public interface Attachment {
    String getFilename();

    Long getFilesize();

    String getMimetype();

    Issue getIssueObject();

    Timestamp getCreated();

    ApplicationUser getAuthorObject();

    PropertySet getProperties();
}
