/*
 * Applies the same issue-list check as AnyIssueCondition, calling processCondition with mode 2. If
 * the check fails, it rejects the transition with the configured failure message.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class AnyIssueValidator extends AbstractValidator implements Validator {
	
	private static Logger log = Logger.getLogger(AnyIssueValidator.class);

	public AnyIssueValidator(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
		// If initialize returns false, validation ends without an error, so the transition is not
		// blocked.
		if(!initialize(transientVars, args, ps))
			return;

		// Unlike passesCondition, this does not catch a WorkflowException from processCondition,
		// such as a formula error, so it propagates out of validate.
		if(!AnyIssueCondition.processCondition(transientVars, args, sesionIssue, 2)) {
			throw new InvalidInputException(getFailureMessage(args));
		}
	} // method validate	
}
