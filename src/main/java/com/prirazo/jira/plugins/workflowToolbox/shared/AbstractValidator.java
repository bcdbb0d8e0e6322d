/*
 * Shared base for workflow validators. initialize stores the issue, arguments, property set and
 * transient variables in inherited fields, runs the license check, loads the issue's modified
 * values and then decides whether the validator should run at all. getFailureMessage reads the
 * stored issue and transient variables, so initialize must be called first in each validation.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserToolbox;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *  This is a general abstract class to be extended by all validators
 *  
 *  Classes which extend this one require to create {@link com.opensymphony.workflow.Validator} 
 *  and implement the {@link com.opensymphony.workflow.Validator#validate} method.
 *  
 */

public abstract class AbstractValidator extends JWTAbstractWorkflowFeature {
	private static Logger log = Logger.getLogger(AbstractValidator.class);

	public AbstractValidator(PluginLicenseManager pluginLicenseManager) {
		super(pluginLicenseManager);
	}
	

	/**
	 * Returns false when a disable flag is exactly "true" and its situation holds: a bulk
	 * operation, a post-function-triggered transition, or an issue being cloned. A missing flag
	 * counts as off. Once a check returns false, the later checks are skipped.
	 */
	protected boolean initialize(Map<String, Object> transientVars, Map args, PropertySet ps) throws WorkflowException {
		boolean output = true;

		sesionIssue = (MutableIssue) transientVars.get("issue");
		this.args = args;
		this.ps = ps;
		this.transientVars = transientVars;
		
		// Runs before any disable flag is read, so the license check happens even when the
		// validator ends up skipped.
		LTool.licenseControl(sesionIssue, licenseManager);

		EphemeralStoreAccesor.getModifiedValues(sesionIssue, transientVars);

		String disableOnBulkOperation = (String) args.get("disableOnBulkOperation");  
		if (disableOnBulkOperation != null && disableOnBulkOperation.equals("true") && ParserToolbox.isBulkOperation()) {
			output = false;
			log.debug("*** Validator has been skipped because of bulk operation.");
		}
		if (output) {
			String disableWhenJWTTriggered = (String) args.get("disableWhenJWTTriggered");  
			if (disableWhenJWTTriggered != null && disableWhenJWTTriggered.equals("true") && ParserToolbox.isPostfunctionTriggeredTransition()) {
				output = false;
				log.debug("*** Validator has been skipped because of transition triggered by JIRA Workflow Toolbox post-function.");
			}
		}
		if (output) {
			String disableWhenBeingCloned = (String) args.get("disableWhenBeingCloned");  
			if (disableWhenBeingCloned != null && disableWhenBeingCloned.equals("true") && WorkflowToolbox.issueIsBeingCloned()) {
				output = false;
				log.debug("*** Validator has been skipped because of issue is being created by cloning another issue.");
			}
		}
		return output;
	}	

	protected String getFailureMessage(Map args) {
		// Translation for the current user's locale, falling back to the default failure message
		Locale l = ComponentAccessor.getJiraAuthenticationContext().getLocale();
		// Builds the argument key from the user's locale, e.g. Brazilian Portuguese gives "pt_BR".
		// This matches the keys the validator factory writes per installed locale.
		String parameterName = l.getLanguage() + "_" + l.getCountry();

		String output = (String) args.get(parameterName);
		// A blank translation counts as absent, so "failureMessage" is used instead.
		if (output == null || output.trim().isEmpty()) {
			output = (String) args.get("failureMessage");
		}
		// Returns null when neither key holds text. Otherwise the message is parsed in basic mode
		// against the issue stored by initialize.
		if (output != null && !output.trim().isEmpty() ) {
			output = ParsingService.parseInBasicMode(output, sesionIssue, 2, sesionIssue, transientVars);
		}
		return output;
	}
	
}
