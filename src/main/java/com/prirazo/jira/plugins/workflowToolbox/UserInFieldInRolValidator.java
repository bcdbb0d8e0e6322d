/*
 * Validator form of UserInFieldInRolCondition: it runs the same shared field-against-project-role
 * check with mode 2 instead of 1, and rejects the transition with the configured failure message
 * when the check does not hold.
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

public class UserInFieldInRolValidator extends AbstractValidator implements Validator {
	
	private static Logger log = Logger.getLogger(UserInFieldInRolValidator.class);
	
	public UserInFieldInRolValidator(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	@Override
	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
				
		// When initialization fails, the validator returns without throwing, so the transition is
		// not blocked.
		if (! initialize(transientVars, args, ps)) {
			return;
		}
		
		if(!UserInFieldInRolCondition.usersInFieldInNotInProjectRole(transientVars, args, sesionIssue, 2)) {
			throw new InvalidInputException(getFailureMessage(args));
		}
	}
	
}
