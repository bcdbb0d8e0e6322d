// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import java.util.Collection;

public interface AttachmentManager {
    Collection<Attachment> getAttachments(Issue issue);

    void createAttachment(CreateAttachmentParamsBean createAttachmentParamsBean);

    void deleteAttachment(Attachment attachment);
}
