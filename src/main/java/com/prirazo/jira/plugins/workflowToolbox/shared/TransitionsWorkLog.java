package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.fields.WorklogSystemField;
import com.atlassian.jira.util.JiraDurationUtils;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the time and start date of a worklog entered in the current issue update. Time stays 0 and
 * date stays null when none was entered.
 */
public class TransitionsWorkLog {

	private static Logger log = Logger.getLogger(TransitionsWorkLog.class);
	
	/**
	 * Time logged on the ISSUE.
	 * 0 if no worklog was registered in this issue update.
	 */
	private Long workLogged 					= 0L;
	/**
	 * Date ISSUE was worked on.
	 * Null if no worklog was registered in this issue update.
	 */
	private Timestamp dateOfWorkLogged 			= null;
	
	
	/**
	 * Constructor
	 * @param transientVars 
	 */
	public TransitionsWorkLog(Issue sesionIssue, Map<String, Object> transientVars) {

		// Worklog logged
		ModifiedValue worklog = EphemeralStoreAccesor.getModifiedFields("worklog", sesionIssue, transientVars);
		if (worklog 						!= null &&
			worklog.getNewValue()			!= null) {
			
			WorklogSystemField.WorklogValue timeSpent = ((WorklogSystemField.WorklogValue) worklog.getNewValue());
			if (timeSpent != null) {
				
				// Worklog start date
				String workLogDate = timeSpent.startDate();
				// A null start date leaves dateOfWorkLogged null while the time is still parsed
				// below.
				if (workLogDate != null) {
					
					this.dateOfWorkLogged = WorkflowToolbox.stringToDate(workLogDate, sesionIssue, null, 4);
				} 
			}

			// Worklog value
			JiraDurationUtils jiraDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
			// Parsed with the current user's locale. An unparseable duration is logged and leaves
			// workLogged at 0.
			try {
				this.workLogged = jiraDurationUtils.parseDuration(
						timeSpent.timeLogged(), 
						ComponentAccessor.getJiraAuthenticationContext().getLocale());
				
			} catch (InvalidDurationException e) {
				
				log.error("*** ERROR: '" + timeSpent.timeLogged() + "' " +
						  "IS NOT A PARSEABLE WORK LOG DURATION STRING.");
			}
		}
	}
	
	/**
	 * Constructor
	 * @param workLogged
	 * @param dateOfWorkLogged
	 */
	public TransitionsWorkLog(Long workLogged, Timestamp dateOfWorkLogged) {
		
		// No defaults are applied here, so a null workLogged is kept, unlike the 0 of the other
		// constructor.
		this.workLogged 			= workLogged;
		this.dateOfWorkLogged 	= dateOfWorkLogged;
	}

	/**
	 * Get time logged on the ISSUE.
	 */
	public Long getWorkLogged() {
	
		return(this.workLogged);
	}

	/**
	 * Get date ISSUE was worked on.
	 */
	public Timestamp getDateOfWorkLogeed() {
	
		return(this.dateOfWorkLogged);
	}

}
