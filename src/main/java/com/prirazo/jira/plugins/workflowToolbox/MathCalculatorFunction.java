/*
 * Post function that evaluates a configured math formula for the issue and writes the numeric
 * result into a chosen generalized field. It returns early when initialization does not succeed or
 * when the don't-overwrite option rules the target out. Formula errors are only logged, so the
 * transition still completes.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link FunctionProvider} implementation of MathCalculatorFunction, a postfunction.
 */
public class MathCalculatorFunction extends AbstractPostfunction implements FunctionProvider {
	/**
	 * Records formula errors without their stack traces.
	 */
	private static Logger log = Logger.getLogger(MathCalculatorFunction.class);

	public MathCalculatorFunction(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}

	@SuppressWarnings("unchecked")
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		if (!initialize(transientVars, args, ps))
			return;

		// The target is rebuilt from the field id stored in the descriptor arguments.
		final GeneralizedField targetGeneralizedField = new GeneralizedField((String) args.get("selectedTargetGeneralizedField"));

		// With don't-overwrite in effect, a false result means the target is left as it is.
		if (!evaluateDontOverwrite(targetGeneralizedField))
			return;

		final String formula = (String) args.get("formula");
		// The run-as user is the one credited with the field update.
		final ApplicationUser actingUser = runAs();

		// Created outside the try, so an exception thrown while building the parser is not caught
		// below.
		final Parser parser = ParsingService.newParser(sesionIssue, formula, 3,
				sesionIssue, transientVars);

		try {
			// Evaluation happens here, so ParseException and TokenMgrError come from this call.
			final Double result = parser.getMathValue();
			
			// Assign result to GeneralizedField
			targetGeneralizedField.setValue(sesionIssue, result, sesionIssue, actingUser, 3, transientVars);
		} catch (ParseException e) {
			// execute returns normally and the target field keeps its previous value.
			log.error("*** ERROR IN FORMULA \"" + formula + "\" : " + e.getMessage());
		} catch (TokenMgrError e) {
			log.error("*** ERROR IN FORMULA \"" + formula + "\" : " + e.getMessage());
		}

	}
}
