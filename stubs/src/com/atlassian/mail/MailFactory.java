// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.mail;

public class MailFactory {

    public static boolean isSendingDisabled() {
        return Boolean.getBoolean("atlassian.mail.senddisabled");
    }
}
