/*
 * Adapts a stored Jira Attachment to the GeneralizedAttachment interface by passing each getter on
 * to the wrapped object. getFile resolves the file on disk through AttachmentUtils, and
 * getAttachmentObject returns the wrapped attachment itself.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.File;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConsolidatedGeneralizedAttachment implements GeneralizedAttachment {

	private static Logger log = Logger.getLogger(ConsolidatedGeneralizedAttachment.class);
	
	private Attachment attachment;
	
	public ConsolidatedGeneralizedAttachment(Attachment attachmentToWrap) {
		this.attachment = attachmentToWrap;
	}

	@Override
	public File getFile() {
		return AttachmentUtils.getAttachmentFile(attachment);
	}

	@Override
	public String getFileName() {
		return attachment.getFilename();
	}

	@Override
	public Long getFilesize() {
		return attachment.getFilesize();
	}

	@Override
	public String getMimeType() {
		return attachment.getMimetype();
	}

	@Override
	public Object getAttachmentObject() {
		return attachment;
	}
	
	@Override
	public Issue getIssue() {
		return attachment.getIssueObject();
	}	
	
	@Override
	public Timestamp getCreated() {
		return attachment.getCreated();
	}
	
	@Override
	public ApplicationUser getAuthor() {
		return attachment.getAuthorObject();
	}
	
	@Override
	public Map<String, Object> getAttachmentProperties() {
		// Copies the value of every property key into a new map. A key whose value getObject
		// rejects with InvalidPropertyTypeException is logged as a warning and left out, so the
		// map can hold fewer entries than getKeys returns.
		final Map<String,Object> output = new HashMap<String,Object>();
		final PropertySet properties = attachment.getProperties();
		final Collection<String> keys = properties.getKeys(); 
		for (final String key : keys) {
			try {
				output.put(key, properties.getObject(key));
			} catch (InvalidPropertyTypeException e) {
				log.warn("*** ATTACHMENT PROPERTY \'"+key+"\' WAS DISCARDED.");
			}
		}
		return output;
	}

}
