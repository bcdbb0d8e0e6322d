/*
 * Delivers emails built elsewhere, holding back those that carry attachments until their issue is
 * ready. Mails with no attachments go straight to sendMail. Mails with attachments wait in
 * processPendingMails until processMails is called for a matching issue key. They then move to
 * sendPendingMails and a MailSenderTask is scheduled. popNextMailToBeSent hands them out oldest
 * first, and notifyDeath clears the recorded task. sendMail attaches the consolidated files and
 * places the email on Jira's mail queue.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.Email;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.prirazo.jira.plugins.workflowToolbox.tasks.MailSenderTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;

/*
 * Queues emails with attachments until their issue is available and sends them with a delayed task.
 */
public class MailManager {
    // Logger
    static private Logger log = Logger.getLogger(MailManager.class);

	/**
	 * 5 * 1000 = 5000, passed as the delay to runOnceLater when a sender task is scheduled.
	 */
	public final static long MAIL_THREAD_LATENCY = 5 * 1000;  // 5 Segundos

    /**
     * Mails waiting for their issue, guarded both by the synchronized wrapper and by the
     * synchronized methods.
     */
    private static List<Mail> processPendingMails = Collections.synchronizedList(new LinkedList<Mail>());
	private static List<Mail> sendPendingMails = Collections.synchronizedList(new LinkedList<Mail>());
	/**
	 * The task most recently scheduled, or null when none is recorded.
	 */
	private static MailSenderTask mailSenderTask = null;

	/*
	 * Send email executed directly when no attachments are involved.
	 */
	public static void pushNewMail(Email email, Collection<GeneralizedAttachment> attachments, Issue sesionIssue){
		// Both sesionIssue and attachments must be non-null, since getKey and size are called on
		// them.
		Mail mail = new Mail(email, attachments, sesionIssue.getKey());

		if (attachments.size() > 0) {
			pushNewMail(mail);
		}
		else {
			sendMail(mail);
		}
	}

	private synchronized static void pushNewMail(Mail mail) {
		processPendingMails.add(mail);
	}

	public synchronized static void processMails(Issue issue) {
		if (!processPendingMails.isEmpty()) {
			LinkedList<Mail> selectedMails = new LinkedList<Mail>();

			for (Mail m : processPendingMails) {
				// A mail with a null issue key matches whatever issue is processed.
				if (issue.getKey().equals(m.getIssueKey()) || (m.getIssueKey() == null)) {
					selectedMails.add(m);
				}
			}
			// Removal happens after the loop because removing inside the for-each would throw
			// ConcurrentModificationException.
			processPendingMails.removeAll(selectedMails);
			sendPendingMails.addAll(selectedMails);
			// A new task is scheduled when none is recorded or the send list now holds exactly one
			// mail. For example, an empty list that gains one mail gets a task; an empty list that
			// gains two mails at once, with a task recorded, gets none.
			if (mailSenderTask == null || sendPendingMails.size() == 1){
				mailSenderTask = new MailSenderTask();
				Timer timer = WorkflowToolbox.runOnceLater(mailSenderTask, MAIL_THREAD_LATENCY);
				log.debug("*** CREATED TIMER (" + timer +
						  ") FOR MAIL SENDER TASK: " + mailSenderTask);
			}
		}
	}

	public synchronized static Mail popNextMailToBeSent() {
		Mail output = null;

		if (!sendPendingMails.isEmpty()) {
			output = sendPendingMails.get(0);
			sendPendingMails.remove(0);
		}

		return output;
	}

	/**
	 * Only the current task clears the reference, so an older task ending does not erase a newer
	 * one.
	 */
	public synchronized static void notifyDeath(MailSenderTask task) {
		if (mailSenderTask == task) {
			mailSenderTask = null;
		}
	}

	/**
	 * Used by the post-function Send an email, builds the mail
	 * with its attachments and adds it to the mail queue.
	 * @param mail object
	 */
	public static void sendMail(Mail mail){
		Email email = mail.getEmail();
		BodyPart bodyPart;
		FileDataSource fileDataSource;
		File file;
		MimeMultipart multipart = new MimeMultipart("mixed");

		// Without an issue key the attachments cannot be resolved to files, so none are added.
		if (mail.getIssueKey() != null) {
			for (GeneralizedAttachment a : mail.getAttachments()) {

				file = AttachmentsHelper.getConsolidatedFile(a, mail.getIssueKey());
				// Attachments whose file is null or missing are left out without a log entry.
				if (file != null && file.exists()) {
					bodyPart = new MimeBodyPart();
					fileDataSource  = new FileDataSource(file);

					try {
						bodyPart.setDataHandler(new DataHandler(fileDataSource));
						bodyPart.setFileName(MimeUtility.encodeText(a.getFileName()));
						log.debug("*** Attaching file " + a.getFileName());
						multipart.addBodyPart(bodyPart);
					} catch (MessagingException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		else if (mail.getAttachments() != null && mail.getAttachments().size() > 0) {
			log.error("*** ERROR: Attachments can't be processed due to post-function 'Send an email' is being executed"
					  + " before post-function 'Creates the issue original'. To solve the problem move 'Send an email'"
					  + " AFTER 'Creates the issue original'.");
		}
		// The multipart is set even when it holds no parts.
		email.setMultipart((Multipart) multipart);
		log.debug("*** Sending email:\n- to: " + email.getTo() + "\n- cc: " + email.getCc() + "\n" +
				  " subject: '" + email.getSubject() + "'.");
		ComponentAccessor.getMailQueue().addItem(new SingleMailQueueItem(email));
	}

}
