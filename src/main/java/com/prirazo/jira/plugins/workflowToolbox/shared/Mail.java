package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.mail.Email;

import java.util.Collection;

// LA CLASE SOLO SE UTILIZA COMO ESTRUCTURA DE REGISTRO PARA MANTENER LA INFO NECESARIA PARA PROCESAR
// LAS ADJUNCIONES DE UN CORREO
public class Mail {

	/**
	 * issueKey may be null. processMails then matches it to any issue, and sendMail skips its
	 * attachments.
	 */
	private final Collection<GeneralizedAttachment> attachments;
	private final Email email;
	private final String issueKey;

	public Mail(Email email, Collection<GeneralizedAttachment> attachments, String issueKey) {
		this.attachments = attachments;
		this.email = email;
		this.issueKey = issueKey;
	}

	public Collection<GeneralizedAttachment> getAttachments() {
		return attachments;
	}

	public Email getEmail() {
		return email;
	}

	public String getIssueKey() {
		return issueKey;
	}

}
