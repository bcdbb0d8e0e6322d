// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import com.atlassian.jira.web.action.issue.TemporaryAttachmentsMonitor;

public interface TemporaryAttachmentsMonitorLocator {
    TemporaryAttachmentsMonitor get(Boolean create);
}
