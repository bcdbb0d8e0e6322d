/*
 * Workflow condition that lets the transition through only when the user performing it is not the
 * issue's reporter.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ExceptReporterCondition extends AbstractCondition implements Condition {

	private static Logger log = Logger.getLogger(ExceptReporterCondition.class);

    public ExceptReporterCondition(PluginLicenseManager licenseManager) {
        // Constructor
        super(licenseManager);
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// Initialize AbstractCondition class
		if(!initialize(transientVars, args, ps)) {
			// If initialize fails the condition counts as not met, so the transition is not
			// offered.
			return false;
		}

		// Obtain current user
		String currentUser = ((WorkflowContext) transientVars.get("context")).getCaller();
		// The caller name from the workflow context is compared with the reporter id;
		// String.equals returns false for a null reporter id, so an issue without one passes.
		log.debug("*** DEBUG: Current user is \"" + currentUser + "\" and reporter is \"" + sesionIssue.getReporterId() + "\"");

		// Compare current user with reporter. If they differ, return true to validate transition.
		return !currentUser.equals(sesionIssue.getReporterId());
	}
}
