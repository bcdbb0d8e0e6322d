package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This class implements the condition for "Check if issue's field contents match a regular expresion".
 */
public class IfMatchesRegexpCondition extends AbstractCondition implements Condition {
	private static Logger log = Logger.getLogger(IfMatchesRegexpCondition.class);
	
	public IfMatchesRegexpCondition(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	/**
	 * Main function. JIRA calls this to ask whether the transition will be possible or not.
	 */
	@SuppressWarnings("rawtypes")
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		//Initialization section
		if(!initialize(transientVars, args, ps))
			return false;
		
		return ifMatchesRegexp(transientVars, args, sesionIssue, 1);
	}//End of passesCondition
	
	/**
	 * Checks if the content of a field matches the given regular expression.<br>
	 * <br>
	 * <b>Used also in IfMatchesRegexpValidator.java</b>
	 */
	@SuppressWarnings("rawtypes")
	public static boolean ifMatchesRegexp(Map transientVars, Map args, Issue issue, int mode){
		// Stays false when no value is obtained, e.g. an unrecognized typeOfInput or a null field
		// value. Negation below still applies, so a negated check then passes.
		boolean output = false;
		String stringValue = null;
		String typeOfInput = (String) args.get("typeOfInput");
		
		//A missing input type is treated as "field"
		if(typeOfInput == null || typeOfInput.equals("field")){
			String selectedGeneralizedFieldId = (String) args.get("selectedGeneralizedField");
			GeneralizedField selectedGeneralizedField = new GeneralizedField(selectedGeneralizedFieldId);
			
			stringValue = selectedGeneralizedField.getStringValue(issue, mode, issue, transientVars);
		}
		else if(typeOfInput.equals("parsed_text")){
			// A missing text keeps stringValue null, so the match is skipped and counts as not
			// matching.
			stringValue = (String) args.get("textToBeParsed");
			if(stringValue != null)
				stringValue = ParsingService.parseInBasicMode(stringValue, issue, mode, issue, transientVars);
		}
		
		if(stringValue != null){
			String regularExpression = (String) args.get("regularExpression");
			String caseInsensitiveMode = (String) args.get("caseInsensitiveMode");
			if(caseInsensitiveMode == null)
				caseInsensitiveMode = "false";
			
			String multilineMode = (String) args.get("multilineMode");
			if(multilineMode == null)
				multilineMode = "false";
			
			String dotAllMode = (String) args.get("dotAllMode");
			if(dotAllMode == null)
				dotAllMode = "false";
			
			String literalMode = (String) args.get("literalMode");
			if(literalMode == null)
				literalMode = "false";
			
			//Calculate the flags to be passed to Java Pattern.compile...
			//UNICODE_CASE is always set, so case-insensitive matching also works with non-ASCII letters.
			int flags = Pattern.UNICODE_CASE;
			// Only the exact string "true" turns an option on; any other stored value, such as
			// "TRUE", leaves it off.
			if(caseInsensitiveMode.equals("true"))
				flags = flags | Pattern.CASE_INSENSITIVE;
			if(multilineMode.equals("true"))
				flags = flags | Pattern.MULTILINE;
			if(dotAllMode.equals("true"))
				flags = flags | Pattern.DOTALL;
			// With LITERAL the expression is matched as plain text. MULTILINE and DOTALL then have
			// no effect, while the case flags still apply.
			if(literalMode.equals("true"))
				flags = flags | Pattern.LITERAL;
			
			//Receives the regular expression with generalized fields in basic user-friendly format,
			//translates them to the internal specialized format and replaces the fields
			//with their values.
			regularExpression = ParsingService.parseInBasicMode(regularExpression, issue, mode, issue, transientVars);
			
			// Field values are substituted before compiling, so their characters act as regex
			// syntax unless literalMode is on. An invalid result throws PatternSyntaxException,
			// which is not caught here.
			Pattern p = Pattern.compile(regularExpression, flags);
			Matcher m = p.matcher(stringValue);

			// matches() needs the whole value to match: "ab" fails against "abc", while "ab.*"
			// passes.
			output = m.matches();
		}
		
		//This implements the negation of the validation
		String negateValidation = (String) args.get("negateValidation");
		if(negateValidation == null)
			negateValidation = "false";
		
		// A true output passes only with "false", and a false output passes only with "true". Any
		// other stored value makes both terms false, so the check fails.
		return (output && negateValidation.equals("false")) || (!output && negateValidation.equals("true"));
	}
}//End of class
