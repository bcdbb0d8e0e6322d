// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.mail.queue;

public interface MailQueue {

    void addItem(SingleMailQueueItem item);
}
