/*
 * Sends queued mails one at a time until MailManager has none left, then reports its own end to
 * MailManager.
 */
package com.prirazo.jira.plugins.workflowToolbox.tasks;

import com.prirazo.jira.plugins.workflowToolbox.shared.Mail;
import com.prirazo.jira.plugins.workflowToolbox.shared.MailManager;

import java.util.TimerTask;

import org.apache.log4j.Logger;

public class MailSenderTask extends TimerTask {

    private static Logger log = Logger.getLogger(MailSenderTask.class);

    @Override
    public void run() {
        String previousIssueKey = null;
        while (true) {
            Mail mail = MailManager.popNextMailToBeSent();
            if (mail == null) {
                MailManager.notifyDeath(this);
                break;
            }
            // Waits 5 seconds only when the issue changes between consecutive mails: for mails on
            // issues A, A, B it sends both A mails at once and pauses before B; the first mail
            // never waits.
            if (previousIssueKey != null && !previousIssueKey.equals(mail.getIssueKey())) {
                try {
                    log.debug("*** MAIL SENDER TASK WAITING FOR 5000 ms DUE TO COMMUTATION FROM ISSUE " + previousIssueKey + " TO " + mail.getIssueKey());
                    Thread.sleep(5000L); // sleep for 5 seconds between mails sent for different issues
                }
                catch (InterruptedException e) {
                    log.error("*** UNEXPECTED ERROR: FieldWriterTask object couldn't sleep due to exception." +
                              " Please, report issue at https://vendor-support.example/servicedesk/customer/portal/2");
                    e.printStackTrace();
                }
            }
            MailManager.sendMail(mail);
            previousIssueKey = mail.getIssueKey();
        }
    }

}
