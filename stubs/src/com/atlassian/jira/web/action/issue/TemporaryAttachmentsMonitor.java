// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.issue.attachment.TemporaryAttachment;

import java.util.HashMap;
import java.util.Map;

public class TemporaryAttachmentsMonitor {

    private final Map<Long, TemporaryAttachment> attachments = new HashMap<Long, TemporaryAttachment>();

    public void add(Long id, TemporaryAttachment attachment) {
        attachments.put(id, attachment);
    }

    public TemporaryAttachment getById(Long id) {
        return attachments.get(id);
    }
}
