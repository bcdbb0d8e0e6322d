/*
 * Workflow condition that evaluates a stored boolean expression against the current issue and
 * passes when the expression yields true. passesCondition first runs the shared initialize step,
 * which also provides sesionIssue. It then reads the expression argument, rebuilding it from the
 * three legacy arguments when that argument is absent, and hands it to a parser built by
 * ParsingService. Any parse, tokenizer or evaluation error is logged and makes the condition fail;
 * the error is not passed on to the caller.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class MathExpressionsCondition extends AbstractCondition implements Condition {
	private static Logger log = Logger.getLogger(MathExpressionsCondition.class);
	
	public MathExpressionsCondition(PluginLicenseManager licenseManager){
		super(licenseManager);
	}
		
	@Override
	public boolean passesCondition(Map transientVars, Map args,
	        PropertySet ps) throws WorkflowException {
		// Initialize and test license
		if (initialize(transientVars, args, ps) == false){return false;}
		
		String expression = (String) args.get("expression");
		
		// If the expression is null, maybe it comes from an old version
		if(expression == null){
			String formula1 = (String) args.get("formula1");
			String formula2 = (String) args.get("formula2");
			String operator = (String) args.get("operator");
			// Legacy arguments are joined with single spaces; for example, formula1 "2", operator
			// "<" and formula2 "3" give "2 < 3". A missing key is concatenated as the text null.
			expression = formula1 + " " + operator + " " + formula2;
		}
		
		// This stays false unless evaluation finishes, so every caught error makes the condition
		// fail.
		boolean output = false;

		Parser parser = ParsingService.newParser(sesionIssue, expression, 1, sesionIssue, transientVars);
		try {
			output = parser.getLogicalValue();
			
		} catch (ParseException e) {
			log.error("*** ERROR IN BOOLEAN EXPRESSION \""+expression+"\" : "+e.getMessage(), e);
		} catch (TokenMgrError e) {
			log.error("*** ERROR IN BOOLEAN EXPRESSION \""+expression+"\" : "+e.getMessage(), e);
		} catch (WorkflowException e) {
			log.error("*** ERROR WHILE EVALUATING BOOLEAN EXPRESSION \""+expression+"\" : "+e.getMessage(), e);
		}
				
		return output;
	}
}
