/*
 * Holds one pending field write: the ordering issue, the target issue and its parent, stored as
 * keys, along with the field, value, user, mode and transition options. The due time in
 * milliseconds is set at construction and can later be reset relative to a previous execution or
 * shifted by an offset.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.TransitionOptions;

import org.apache.log4j.Logger;

public class DelayedAssignment {

	private static Logger log = Logger.getLogger(DelayedAssignment.class);
	
	/**
	 * Values for mode; this class stores mode but never branches on it.
	 */
	public static final int IMMEDIATE = 0;
	public static final int TASKED = 1;

	private final String ordererIssueKey;
	private final String toBeWrittenIssueKey;
	private String parentOfToBeWrittenIssueKey;
	private Object value = null;
	private final GeneralizedField field;
	private final ApplicationUser user;
	private final int mode;
	private Long scheduledTime = null;
	private Long customDelay = null;		// optional parameter

	private TransitionOptions transitionOptions;
	
	/**
	 * Delegates with a null parent key, then takes the parent key from rawIssue's parent when
	 * there is one.
	 */
	public DelayedAssignment(Issue orderer, Issue rawIssue, GeneralizedField field, ApplicationUser user, Object value, int mode, String customDelayAsString, TransitionOptions transitionOptions) {
		this (orderer, rawIssue, null, field, user, value, mode, customDelayAsString, transitionOptions);
		if (rawIssue.getParentObject()!=null) {
			this.parentOfToBeWrittenIssueKey = rawIssue.getParentObject().getKey();
		}
	}
	
	public DelayedAssignment(Issue orderer, Issue rawIssue, String parentIssueKey, GeneralizedField field, ApplicationUser user, Object value, int mode, String customDelayAsString, TransitionOptions transitionOptions) {
		this.ordererIssueKey = orderer.getKey();
		this.toBeWrittenIssueKey = rawIssue.getKey();
		this.parentOfToBeWrittenIssueKey = parentIssueKey;
		this.field = field.getInmediate();	// getInmediate here simplifies later processing
		// Without a delay string, the write falls due 500 ms from now. A delay string that is not
		// a whole number is logged, customDelay is left unset and the write falls due 500 ms from now.
		if (customDelayAsString!=null) {
			try {
				this.customDelay = Long.valueOf(customDelayAsString);
				this.scheduledTime = System.currentTimeMillis() + customDelay;
			} catch (NumberFormatException e) {
				log.error("*** Value \""+customDelayAsString+"\" is not valid for optional parameter \"delay\" at virtual field "+field.getName());
				this.scheduledTime = System.currentTimeMillis() + 500;
			}
		} else {
			this.scheduledTime = System.currentTimeMillis() + 500;
		}
		this.value = value;
		this.user = user;
		this.mode = mode;
		this.transitionOptions = transitionOptions;
	}

	public String getIssueKey() {
		return toBeWrittenIssueKey;
	}
	
    public String getParentIssueKey() {
		return parentOfToBeWrittenIssueKey;
    }
	
	public Object getValue() {
		return value;
	}
	
	public GeneralizedField getField() {
		return field;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public String getOrdererIssueKey() {
		return ordererIssueKey;
	}	
	
	public int getMode() {
		return mode;
	}	
	
	public long getScheduledTime() {
		return this.scheduledTime;
	}
	
	/**
	 * Example: a delay string of "2000" gives 2000, and a missing or invalid string gives 500.
	 */
	public long getDelay() {
		return (customDelay!=null?customDelay:500);
	}
	
	public TransitionOptions getTransitionOptions() {
		return transitionOptions;
	}

	/**
	 * Example: a previous execution at 10000 with no custom delay sets the due time to 10500.
	 */
	public void scheduleAssignment(long previousExecutionTime) {
		this.scheduledTime = previousExecutionTime + getDelay();
	}
	
	/**
	 * The constructor always sets scheduledTime, so unboxing it here cannot meet null; a negative
	 * offset moves the due time earlier.
	 */
	public void addOffsetToSchedule(long offset) {
		this.scheduledTime += offset;
	}
	
	/**
	 * A Status value is shown by its name; any other value goes through String.valueOf, so null
	 * shows as "null".
	 */
	public String toString() {
		String valueAsString;
		if (value instanceof Status) {
			valueAsString = ((Status)value).getName();
		} else {
			valueAsString = String.valueOf(value);
		}
		return "Field: "+this.field+"; Value: "+valueAsString+"; Issue: "+this.toBeWrittenIssueKey+"; Custom delay: "+this.customDelay+"; Mode: "+this.mode;
	}

}
