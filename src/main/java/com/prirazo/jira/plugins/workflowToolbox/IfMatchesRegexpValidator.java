package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class implements the validator for checking if a field matches a regular expression.
 */
public class IfMatchesRegexpValidator extends AbstractValidator implements Validator {
	private static Logger log = Logger.getLogger(IfMatchesRegexpValidator.class);
	
	public IfMatchesRegexpValidator(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	/**
	 * Main function. JIRA does not allow the transition if we throw a exception for it.
	 */
	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
		//Initialization section
		if(!initialize(transientVars, args, ps))
			return;
		
		// Shares the condition's logic but passes mode 2 instead of 1. A false result blocks the
		// transition with the configured failure message.
		if(!IfMatchesRegexpCondition.ifMatchesRegexp(transientVars, args, sesionIssue, 2))
			throw new InvalidInputException(getFailureMessage(args));
	}//End of validate
}//End of class
