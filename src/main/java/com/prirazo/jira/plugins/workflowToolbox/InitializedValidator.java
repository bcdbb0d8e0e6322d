/*
 * Validates a workflow transition by testing a configured field against one of four choices,
 * rejecting the transition with the configured failure message when the test is false. The choice
 * and the field come from the descriptor arguments written by the validator factory. The
 * initialized and not-initialized checks reuse the logic shared with the condition.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class InitializedValidator extends AbstractValidator implements Validator {

	private static Logger log = Logger.getLogger(InitializedValidator.class);
	
	
	
	public InitializedValidator(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}

	@Override
	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
		// When initialize returns false, validation ends here and the transition is not blocked.
		if (!this.initialize(transientVars, args, ps)) {
			return;
		}
		
		// Because output starts false, a selectedCondition value outside the four handled ones
		// fails validation.
		boolean output = false;
		GeneralizedField field = new GeneralizedField((String)args.get("selectedCustomField"));
		
		String selectedCondition = (String)args.get("selectedCondition");
		if (selectedCondition.equals("initialized") || selectedCondition.equals("notInitialized")) {
			output = InitializedCondition.evaluateInitializedCondition(transientVars, field, selectedCondition, sesionIssue, 2);
		} else {
			if (selectedCondition.equals("changedInTransition")) {
				output = (field.hasChangedInTransition(sesionIssue, transientVars));
			} else if (selectedCondition.equals("notChangedInTransition")) {
				output = (! field.hasChangedInTransition(sesionIssue, transientVars));
			}
		}
		
		/* If the condition evaluates to false */
		if (! output) {
			throw new InvalidInputException(getFailureMessage(args));
		}
	}
	
}
