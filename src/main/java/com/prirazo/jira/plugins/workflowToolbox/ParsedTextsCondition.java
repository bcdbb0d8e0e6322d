/*
 * Condition that parses two text templates against the issue and compares the results as strings
 * using a stored operator. passesCondition runs the shared initialize step and then calls the
 * static evaluateParsedTextCondition with mode 1. That method reads leftTextExpression,
 * rightTextExpression and operator from the arguments, parses each side in basic mode, and maps
 * the result of String.compareTo onto the operator.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ParsedTextsCondition extends AbstractCondition implements Condition{
	private static Logger log = Logger.getLogger(ParsedTextsCondition.class);
	
	public ParsedTextsCondition(PluginLicenseManager licenseManager){
		super(licenseManager);
	}
	
	@Override
	public boolean passesCondition(Map transientVars, Map args,
	        PropertySet ps) throws WorkflowException {
		// Initialize and test license
		if (initialize(transientVars, args, ps) == false){return false;}
		
		return evaluateParsedTextCondition(sesionIssue, 1, transientVars, args);
	}
	
	public static boolean evaluateParsedTextCondition(Issue sesionIssue, int mode, Map transientVars, Map args) throws WorkflowException{
		String leftTextExpression = (String) args.get("leftTextExpression");
		String rightTextExpression = (String) args.get("rightTextExpression");
		String operator = (String) args.get("operator");
		
		boolean output = false;
		
		String leftParsedText = ParsingService.parseInBasicMode(leftTextExpression, sesionIssue, mode, sesionIssue, transientVars); 
		String rightParsedText = ParsingService.parseInBasicMode(rightTextExpression, sesionIssue, mode, sesionIssue, transientVars); 
		
		// The comparison is lexicographic by character, not numeric. For example, "10" < "9" is
		// true because '1' sorts before '9'.
		int result = leftParsedText.compareTo(rightParsedText);
		
		// The operator must match exactly; surrounding spaces are not trimmed.
		if(operator.equals("=")){
			output = (result == 0);
		}else if(operator.equals("!=")){
			output = (result != 0);
		}else if(operator.equals("<")){
			output = (result < 0);
		}else if(operator.equals(">")){
			output = (result > 0);
		}else if(operator.equals("<=")){
			output = (result <= 0);
		}else if(operator.equals(">=")){
			output = (result >= 0);
		}else{
			// Any operator other than =, !=, <, >, <= or >= raises a WorkflowException instead of
			// returning false.
			throw new WorkflowException("UNEXPECTED ERROR: "+operator+" is not a valid operator. "
					+ "Please, notify this issue to "+"https://helpdesk.example/servicedesk/customer/portal/2");
		}
		
		
		
		return output;
	}

}
