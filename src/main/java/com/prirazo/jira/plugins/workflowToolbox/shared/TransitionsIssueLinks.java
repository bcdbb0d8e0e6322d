package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.fields.IssueLinksSystemField;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLinkType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Holds the link edit pending in the current issue update: link type, the description for the
 * chosen direction, and the linked keys. All are null when no such edit exists.
 */
public class TransitionsIssueLinks {

	/**
	 * List of linked issues keys.
	 */
	private final Collection<String> linkedIssues;
	
	/**
	 * Description of the link.
	 * Value can be "outwards" description or "inwards" description, depending
	 * on link direction. 
	 */
	private final String issueLinkDescription;
	
	/**
	 * Type of issue link selected
	 */
	private final IssueLinkType issueLinkType;

	/**
	 * Constructor
	 * @param transientVars
	 */
	public TransitionsIssueLinks(Issue sesionIssue, Map<String, Object> transientVars) {
		
		IssueLinksSystemField.IssueLinkingValue issueLinksValue = null;
		// Modified links are only read for issues that are not DocumentIssueImpl
		if (!(sesionIssue instanceof DocumentIssueImpl)) {

			// Initialize links value holder
			ModifiedValue issueLinks = EphemeralStoreAccesor.getModifiedFields("issuelinks", sesionIssue, transientVars);
			// If there is a link in dirty state
			if (issueLinks != null) {
				
				// Assumes the pending "issuelinks" value is an IssueLinkingValue; any other type
				// throws ClassCastException.
				issueLinksValue = (IssueLinksSystemField.IssueLinkingValue) issueLinks.getNewValue();
			} 
		}
		// If link value was obtained
		if (issueLinksValue != null && issueLinksValue.getValidationResult() != null) {
			
			this.linkedIssues 		= issueLinksValue.getValidationResult().getLinkKeys();
			this.issueLinkType 		= issueLinksValue.getValidationResult().getLinkType();
			Direction direction 	= issueLinksValue.getValidationResult().getDirection();
			// IN takes the inward phrase. Any other direction takes the outward one.
			this.issueLinkDescription = direction == Direction.IN ? issueLinkType.getInward() : issueLinkType.getOutward();
			
		} else {
			
			this.linkedIssues 			= null;
			this.issueLinkDescription 	= null;
			this.issueLinkType 			= null;
		}
	}

	/**
	 * Constructor
	 * @param linkedIssues
	 * @param issueLinkDescription
	 * @param issueLinkType
	 */
	public TransitionsIssueLinks(Collection<String> linkedIssues, String issueLinkDescription, IssueLinkType issueLinkType) {
		
		this.linkedIssues 			= linkedIssues;
		this.issueLinkDescription 	= issueLinkDescription;
		this.issueLinkType 			= issueLinkType;
	}
	
	/**
	 * Get linked issues keys.
	 */
	public Collection<String> getLinkedIssues() {
		
		return(this.linkedIssues);
	}

	/**
	 * Get linked Issues objects (NOT keys) .
	 */
	public Collection<Issue> getLinkedIssueObjetcs() {
		Collection<Issue> output = new ArrayList<Issue>();
		IssueManager issueManager = ComponentAccessor.getIssueManager(); 
		// linkedIssues is null when no link edit was found, so this loop needs a non-null
		// getLinkedIssues().
		for (String issueKey : this.linkedIssues) {
			
			output.add(issueManager.getIssueByCurrentKey(issueKey));
		}
		
		return(output);
	}
	
	/**
	 * Get issue link description.
	 */
	public String getIssueLinkDescription() {
	
		return(this.issueLinkDescription);
	}

	/**
	 * Get issue link type.
	 */
	public IssueLinkType getIssueLinkType() {
	
		return(this.issueLinkType);
	}
	
	/**
	 * Link description followed by the comma separated linked issue keys.
	 */
	@Override
	public String toString() {

		// A null description prints as "null". Example: "blocks" with keys gives
		// "blocks -> A-1, A-2".
		String output = this.issueLinkDescription + " -> ";
		if (this.linkedIssues != null) {
			int i = this.linkedIssues.size();
			for (String k : this.linkedIssues) {
				
				output += k;
				// Counts down the remaining keys so no separator follows the last one.
				if (--i > 0) {
					output += ", ";
				}
			}
		}
		
		return (output);
	}
	
}
