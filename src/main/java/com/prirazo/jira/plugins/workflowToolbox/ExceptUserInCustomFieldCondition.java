/*
 * Workflow condition that is the inverse of OnlyUserInCustomFieldCondition: it passes exactly when
 * that class's userInField returns false for the same args, issue and transient variables.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ExceptUserInCustomFieldCondition extends AbstractCondition implements Condition {

	private static Logger log = Logger.getLogger(ExceptUserInCustomFieldCondition.class);

    public ExceptUserInCustomFieldCondition(PluginLicenseManager licenseManager) {
        // Constructor
        super(licenseManager);
    }

	@SuppressWarnings("rawtypes")
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// Initialize AbstractCondition class
		if(!initialize(transientVars, args, ps)) {
			// A failed initialize blocks the transition rather than falling through to the negated
			// check.
			return false;
		}

		// Check if user is in field. If they are not, return true to validate transition.
		return !OnlyUserInCustomFieldCondition.userInField(args, sesionIssue, transientVars);
	}

}
