/*
 * Workflow validator that evaluates a stored boolean expression for the issue in transition and
 * rejects the transition when the result is false. validate runs the shared initialize step first
 * and returns without checking when that step reports false. It then reads the expression, or
 * rebuilds it from the legacy formula1, operator and formula2 arguments. Unlike the condition, it
 * does not swallow parse and evaluation errors: each one is logged and rethrown as a
 * WorkflowException.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class MathExpressionsValidator extends AbstractValidator implements Validator{
	private static Logger log = Logger.getLogger(MathExpressionsValidator.class);
	
	public MathExpressionsValidator(PluginLicenseManager licenseManager){
		super(licenseManager);
	}
	
	@Override
	public void validate(Map transientVars, Map args, PropertySet ps)
			throws InvalidInputException, WorkflowException {
		// Initialize and test license
		if (initialize(transientVars, args, ps) == false){return;}
		
		String expression = (String) args.get("expression");
		
		// If the expression is null, maybe it comes from an old version
		if(expression == null){
			String formula1 = (String) args.get("formula1");
			String formula2 = (String) args.get("formula2");
			String operator = (String) args.get("operator");
			expression = formula1 + " " + operator + " " + formula2;
		}	
		
		boolean output = false;

		Parser parser = ParsingService.newParser(sesionIssue, expression, 2, sesionIssue, transientVars);
		try {
			output = parser.getLogicalValue();
			
		} catch (ParseException e) {
			String errorMessage = "ERROR IN BOOLEAN EXPRESSION \""+expression+"\" : "+e.getMessage();
			log.error("*** "+errorMessage, e);
			// The new exception carries only the message, not the original exception as its cause,
			// so the stack trace is kept only in the log.
			throw new WorkflowException(errorMessage);
		} catch (TokenMgrError e) {
			String errorMessage = "ERROR IN BOOLEAN EXPRESSION \""+expression+"\" : "+e.getMessage();
			log.error("*** "+errorMessage, e);
			throw new WorkflowException(errorMessage);
		} catch (WorkflowException e) {
			String errorMessage = "ERROR IN BOOLEAN EXPRESSION \""+expression+"\" : "+e.getMessage();
			log.error("*** "+errorMessage, e);
			throw new WorkflowException(errorMessage);
		}
		
		// A false result throws InvalidInputException with the configured failure message, which
		// blocks the transition. An expression error reaches the caller as a WorkflowException
		// instead.
		if(output == false){
			throw new InvalidInputException(getFailureMessage(args));
		}
		
	}

}
