package com.prirazo.jira.plugins.workflowToolbox.parser;

import com.atlassian.jira.issue.Issue;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**	
 * Class that holds the interface methods for the parsing service. 
 */
public class ParsingService 
{
	private static Logger log = Logger.getLogger(ParsingService.class);
	
	// Types of expressions supported by the parser
	public static final int LOGIC = 1;
	public static final int MATH = 2;
	public static final int STRING = 3;
	public static final int ISSUE_LIST = 4;
	public static final int STRING_LIST = 5;
	
	// Minimum number of digits for a field id
	public static final int MIN_NUM_DIGITS_IN_FIELD_ID = 5;
	/**
	 * Used by reduce(String); the lexical and parse errors in checkExpression use
	 * MAX_2_LENGTH_ERROR_DETAILS instead.
	 */
	public static final int MAX_LENGTH_ERROR_DETAILS = 250;
	public static final int MAX_2_LENGTH_ERROR_DETAILS = 1000;
	
	public static final int BASIC_PARSING_MODE = 0;
	public static final int ADVANCED_PARSING_MODE = 1;
	/**
	 * In replaceGeneralizedFieldIdsWithNames, mode 3 emits example values and modes 4 and 5 omit
	 * HTML. Bare {nnnnn} references are translated only in the two advanced modes.
	 */
	public static final int BASIC_PARSING_MODE_WITH_EXAMPLE_VALUES = 3;
	public static final int BASIC_PARSING_MODE_WITHOUT_HTML = 4;
	public static final int ADVANCED_PARSING_MODE_WITHOUT_HTML = 5;

	
	/*
	 * Basic parsing service
	 * 
	 * Used to replace in an input text every appearance of %{22222.00} (ot its variants) with the value of the corresponding field.
	 * 
	 * @param	textToParse		Text to be parsed by the replacement algorithm
	 * @param	issue			Issue to take values from
	 * @param	mode			Advanced or Basic mode 
	 * @return	String that corresponds to the passed String replacing every appearance of %{nnnnn} with the value of the corresponding field.
	 */
	public static String parseInBasicMode(String textToParse, Issue issue, int mode, Issue sesionIssue, Map<String, Object> transientVars)
	{
		return parseInBasicMode(textToParse, issue, false, mode, sesionIssue, transientVars);
	}

	/*
	 * Basic parsing service intended for JQL queries
	 *  
 	 * Used to replace in an input text every appearance of %{22222.00} (ot its variants) with the value of the corresponding field,
 	 * which is *ready to be included in JQL queries*.
	 * 
	 * @param	textToParse		Text to be parsed by the replacement algorithm
	 * @param	issue			Issue to take values from
	 * @param	mode			Advanced or Basic mode 
	 * @return	String that corresponds to the passed String replacing every appearance of %{nnnnn} with the value of the corresponding field.
	 */
	public static String parseInBasicModeForJQL(String textToParse, Issue issue, int mode, Issue sesionIssue, Map<String, Object> transientVars)
	{
		return parseInBasicMode(textToParse, issue, true, mode, sesionIssue, transientVars);
	}
	
	/**
	 * Returns null for null input. Text between references is copied verbatim; a reference to a
	 * missing field or an unusable index is logged and replaced by an empty string.
	 */
	private static String parseInBasicMode(String textToParse, Issue issue, boolean forJQL, int mode, Issue sesionIssue, Map<String, Object> transientVars)
	{
		if(textToParse == null) 
			return null;

		// Create a regular expression to find every appearance of %{nnnnn} en textToParse 
		StringBuilder output = new StringBuilder();
		// Optional minus, at least MIN_NUM_DIGITS_IN_FIELD_ID digits, then an optional dot with
		// one or two digits. "%{12345}" and "%{-12345.10}" match, while "%{1234}" and
		// "%{12345.123}" stay in the text unchanged.
		Pattern p = Pattern.compile("%\\{-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}(\\.\\d{1,2})?\\}");
		Matcher m = p.matcher(textToParse);
		
		int i = 0;
		while (m.find()) 
		{
			output.append(textToParse.substring(i, m.start()));
			String fieldValue = "";
			
			if(m.group().matches("%\\{-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}\\}")) // %{22222}
			{
				// Strips "%{" and "}": "%{12345}" has length 8, so substring(2, 7) gives "12345".
				String fieldIdAsString = m.group().substring(2, 2 + m.group().length() - 3); // At least %{1#} == 3 chars
				GeneralizedField field = new GeneralizedField(fieldIdAsString);
				if(field.exists()) {
					if(!forJQL)
						fieldValue = field.getStringValue(issue, mode, sesionIssue, transientVars);
					else
						fieldValue = field.getStringValueForJQL(issue, mode, sesionIssue, transientVars);
				}
				else
					log.error("***ERROR: FIELD %{" + fieldIdAsString + "} DOESN'T EXIST");
			}
			else
				if(m.group().matches("%\\{-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}\\.\\d{1,2}\\}")) // %{22222.0} 
				{
					// For "%{12345.1}" this gives "12345.1", and the two replacements below then
					// yield id "12345" and index "1".
					String pealedId = m.group().substring(2, 2 + m.group().length() - 3); // At least %{1.3#} == 5 chars
					String fieldIdAsString = pealedId.replaceFirst("\\.\\d{1,2}$", ""); 
					String indexAsString = pealedId.replaceFirst("-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}\\.", ""); 
					
					GeneralizedField field = new GeneralizedField(fieldIdAsString);
					if(field.exists()) { 
						// This cannot throw, since the pattern allows only one or two digits;
						// index is always 0 to 99.
						int index = Integer.valueOf(indexAsString);
						// Index 0 on a field whose maximum is 0 reports no indexed support; any
						// larger index on such a field reports out of bounds.
						if(field.maximumAdmittedIndex() > 0 && index <= field.maximumAdmittedIndex())
						{
							try {
								fieldValue = field.getIndexedValue(issue, index, mode, sesionIssue);
							} catch (WorkflowException e) {
								log.error("*** ERROR: " + e.getMessage());
							} catch (IndexOutOfBoundsException e) {
								log.error("*** ERROR: " + e.getMessage());
							}
						} else
							if(index > field.maximumAdmittedIndex())
								log.error("***ERROR: INDEX \"" + index + "\" OUT OF BOUNDS FOR FIELD %{" + fieldIdAsString + "}");
							else
								if(field.maximumAdmittedIndex() == 0)
									log.error("***ERROR: FIELD %{" + fieldIdAsString + "} DOESN'T SUPPORT INDEXED VALUES");
								else
									log.error("***ERROR: UNEXPECTED ERROR IN FIELD %{" + field.getName() + "}, PLEASE REPORT AN ISSUE AT "
											+ "https://servicedesk.example/customer/portal/2");
					}
					else
						log.error("***ERROR: FIELD %{" + fieldIdAsString + "} DOESN'T EXIST");
					// getIndexedValue may give null, and StringBuilder would append that as
					// "null".
					if(fieldValue == null)
						fieldValue = "";
				}
				else
					log.error("***ERROR: UNEXPECTED TOKEN: \"" + m.group() + "\". PLEASE REPORT A BUG AT " + "https://servicedesk.example/customer/portal/2");
			
			output.append(fieldValue);
			i = m.end();
		}
		// Copies the tail after the last reference, or the whole text when nothing matched.
		output.append(textToParse.substring(i, textToParse.length()));
		return output.toString();	
	}


	/**
	 * Parser generation service
	 * 
	 * This method generates a new Parser object for the expression and values passed as a parameter.
	 * 
	 * @param	issue		Issue that provides the fields for the expression
	 * @param 	expression	Expression to the parser works with
	 * @return	New parser object
	 */

	public static Parser newParser(Issue issue, String expression, int mode, Issue sesionIssue, Map<String, Object> transientVars) 
	{		
		// Numeric and string levels start empty; the issue list holds only the given issue, at
		// level 0.
		ArrayList<Double> numbersByDepthLevel = new ArrayList<Double>();
		ArrayList<String> stringsByDepthLevel = new ArrayList<String>();

		ArrayList<Issue> issuesByDepthLevel = new ArrayList<Issue>();
		issuesByDepthLevel.add(issue);
		
		return new Parser(numbersByDepthLevel, stringsByDepthLevel, issuesByDepthLevel, expression, mode, sesionIssue, transientVars);
	}
	
	/**
	 * Parser generation service with remote issue
	 * 
	 * This method generates a new Parser object for the expression and values passed as a parameter.
	 * This method creates a Parser that supports delegation to remote fields as well.
	 * 
	 * @param	issue		Issue that provides the fields for the expression
	 * @param	remoteIssue	Issue that will provide fields referenced from the expression as "^"
	 * @param 	expression	Expression to the parser works with
	 * @return	New parser object
	 */
	
	public static Parser newParserWithRemoteIssue(Issue issue, Issue remoteIssue, String expression, int mode, Issue sesionIssue, Map<String, Object> transientVars)
	{		
		ArrayList<Double> numbersByDepthLevel = new ArrayList<Double>();
		ArrayList<String> stringsByDepthLevel = new ArrayList<String>();
		
		ArrayList<Issue> issuesByDepthLevel = new ArrayList<Issue>();
		issuesByDepthLevel.add(issue);
		// The remote issue sits at level 1, after the local issue at level 0.
		issuesByDepthLevel.add(remoteIssue);
		
		return new Parser(numbersByDepthLevel, stringsByDepthLevel, issuesByDepthLevel, expression, mode, sesionIssue, transientVars);
	}
	

	/**
	 * Replaces every generalized field ID with the field name.
	 * This method is used to translate fields in the expressions
	 * 
	 * @param	input	Expression to be processed (i.e., IF(1<2,22333,.3-%{22331}) )
	 * @param	replacementMode  Mode to be used for substitutions: with or without HTML, with example values, and whether
	 * references of the form {nnnnn} are replaced as well
	 * @return	String with the result of the translation (i.e., IF(1<2,22333,.3-%{Story Points}) )
	 */	

	public static String replaceGeneralizedFieldIdsWithNames(String input, int replacementMode)
	{
		// First step: replace field references of the form %{nnnnn} and %{nnnnn.i}
		StringBuilder output = new StringBuilder();
		// Two passes in this order: first %{nnnnn} and %{nnnnn.i}, then bare {nnnnn} in the
		// advanced modes. Running the bare pattern first would also hit the inside of every
		// %{nnnnn}.
		String textToParse = input;
		Pattern p = Pattern.compile("%\\{-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}(\\.\\d{1,2})?\\}");
		Matcher m = p.matcher(textToParse);
		
		int i = 0;
		while (m.find()) 
		{
			output.append(textToParse.substring(i, m.start()));
			String fieldReplacement = "";
			
			if(m.group().matches("%\\{-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}\\}")) // %{22222}
			{
				String fieldIdAsString = m.group().substring(2, 2 + m.group().length() - 3); // At least %{1#} == 3 chars
				GeneralizedField field = new GeneralizedField(fieldIdAsString);
				// A missing field becomes an inline marker here instead of a log entry, so the
				// problem shows in the translated text.
				if(field.exists()) {
					// The example value goes in directly, with no name or HTML around it.
					if(replacementMode == BASIC_PARSING_MODE_WITH_EXAMPLE_VALUES)
						fieldReplacement = field.getExampleValue().toString();
					else
						if(replacementMode == BASIC_PARSING_MODE_WITHOUT_HTML || replacementMode == ADVANCED_PARSING_MODE_WITHOUT_HTML)
							fieldReplacement = "%{" + field.getName() + "}";
						else														
							fieldReplacement = "%{<strong>" + field.getName() + "</strong>}";
				}
				else
					fieldReplacement = "<strong>#FIELD %{" + fieldIdAsString + "} DOESN'T EXIST#</strong>";
			}
			else
				if(m.group().matches("%\\{-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}\\.\\d{1,2}\\}")) // %{22222.0}
				{
					String pealedId = m.group().substring(2, 2 + m.group().length() - 3); // At least %{1.3#} == 5 chars
					String fieldIdAsString = pealedId.replaceFirst("\\.\\d{1,2}$", ""); 
					String indexAsString = pealedId.replaceFirst("-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}\\.", ""); 
					// Here the index is parsed before the field lookup. As in parseInBasicMode,
					// the parse can't fail, since the index has one or two digits.
					int index = Integer.valueOf(indexAsString);
					GeneralizedField field = new GeneralizedField(fieldIdAsString);
					if(field.exists()) {
						if(field.maximumAdmittedIndex() > 0 && index <= field.maximumAdmittedIndex())
						{
							if(replacementMode == BASIC_PARSING_MODE_WITH_EXAMPLE_VALUES)
								fieldReplacement = field.getExampleValue().toString();
							else
								if(replacementMode == BASIC_PARSING_MODE_WITHOUT_HTML || replacementMode == ADVANCED_PARSING_MODE_WITHOUT_HTML)
									fieldReplacement = "%{" + field.getName() + "." + index + "}";
								else
									fieldReplacement = "%{<strong>" + field.getName() + "." + index + "</strong>}";
						} else
							if(index > field.maximumAdmittedIndex())
								fieldReplacement = "<strong>#INDEX OUT OF BOUNDS FOR FIELD %{" + field.getName()
									+ "}). VALID INDEX VALUES ARE IN {0, " + field.maximumAdmittedIndex() + "}#</strong>";
							else
								if(field.maximumAdmittedIndex() == 0)
									fieldReplacement = "<strong>#FIELD %{" + field.getName()
										+ "} DOESN'T SUPPORT INDEXED VALUES#</strong>";
								else
									fieldReplacement = "<strong>#UNEXPECTED ERROR IN FIELD %{" + field.getName()
										+ "}, PLEASE REPORT AN ISSUE AT " + "https://servicedesk.example/customer/portal/2" + " #</strong>";
					}
					else
						fieldReplacement = "<strong>#FIELD %{" + fieldIdAsString + "} DOESN'T EXIST#</strong>";
				}
				else
					fieldReplacement = "***ERROR: UNEXPECTED TOKEN: \"" + m.group() + "\". PLEASE REPORT A BUG AT " + "https://servicedesk.example/customer/portal/2";
			
			output.append(fieldReplacement);
			i = m.end();
		}
		output.append(textToParse.substring(i, textToParse.length()));

		// Second step: replace field references of the form {nnnnn}
		textToParse = output.toString();
		// Pass one has already replaced every %{nnnnn}, so this pass only sees bare {nnnnn}
		// references. In other modes output still holds the first-pass result and is returned
		// unchanged.
		if(replacementMode == ADVANCED_PARSING_MODE || replacementMode == ADVANCED_PARSING_MODE_WITHOUT_HTML) {
			p = Pattern.compile("(?<!%)\\{-?\\d{" + String.valueOf(MIN_NUM_DIGITS_IN_FIELD_ID) + ",}\\}");
			m = p.matcher(textToParse);
			output = new StringBuilder();

			i = 0;
			while (m.find()) 
			{
				output.append(textToParse.substring(i, m.start()));
				// "{12345}" has length 7, so substring(1, 6) gives "12345". Existence isn't
				// checked in this pass; the name comes straight from the field.
				String fieldIdAsString = m.group().substring(1, 1 + m.group().length() - 2); // At least {1#} == 3 chars
				GeneralizedField field = new GeneralizedField(fieldIdAsString);
				String fieldReplacement;
				if(replacementMode == ADVANCED_PARSING_MODE)
					fieldReplacement = "{<strong>" + field.getName() + "</strong>}";
				else
					fieldReplacement = "{" + field.getName() + "}";
				output.append(fieldReplacement);
				i = m.end();
			}
			output.append(textToParse.substring(i, textToParse.length()));
		}
		return output.toString();
	}	

	
	/**
	 * Verifies if a given expression for the parser is correct in all its grammatical aspects
	 * This method is used in places where syntactical values are evaluated in an independent way from future values that will be calculated.
	 * 
	 * @param	expression	Expression to be checked (i.e., %{22331}<4.5 AND %{22334}<8.1 )
	 * @param	type		Type of the expression (i.e., LOGIC, MATH, STRING, ISSUE_LIST or STRING_LIST)
	 * @return				String with the result of the translation
	 * 
	 */	

	public static String verifyExpression(String expression, int type, int mode)
	{	
		// Defaults to no numeric or string levels and one issue level.
		return ParsingService.verifyExpression(0, 0, 1, expression, type, mode);
	}
	
	public static String verifyExpressionWithoutHTML(String expression, int type, int mode)
	{	
		return ParsingService.verifyExpressionWithoutHTML(0, 0, 1, expression, type, mode);
	}
	
	/**
	 * Verifies if a given expression for the parser is correct in all its grammatical aspects
	 * This method is used in places where syntactical values are evaluated in an independent way from future values that will be calculated.
	 * This helper method supports references to remote issues
	 * 
	 * @param	numbersDepth	Max depth in numeric values
	 * @param	stringsDepth	Max depth in String values
	 * @param	issuesDepth		Max depth for issues
	 * @param	expression		Expression to be checked (i.e., %{22331}<4.5 AND %{22334}<8.1 )
	 * @param	type			Type of the expression (i.e., LOGIC, MATH, STRING, ISSUE_LIST or STRING_LIST)
	 * @return	String with the result of the translation
	 * 
	 */	

	public static String verifyExpression(int numbersDepth, int stringsDepth, int issuesDepth, String expression, int type, int mode)
	{		
		return verifyExpression(numbersDepth, stringsDepth, issuesDepth, expression, type, mode, ADVANCED_PARSING_MODE);
	}

	public static String verifyExpressionWithoutHTML(int numbersDepth, int stringsDepth, int issuesDepth, String expression, int type, int mode)
	{		
		return verifyExpression(numbersDepth, stringsDepth, issuesDepth, expression, type, mode, ADVANCED_PARSING_MODE_WITHOUT_HTML);
	}

	/**
	 * Returns the translated expression, with " >>> " and the error details appended when the
	 * check did not succeed.
	 */
	public static String verifyExpression(int numbersDepth, int stringsDepth, int issuesDepth, String expression, int type, int mode, int replacementMode)
	{		
		String output;
		ParserCheckResult result = checkExpression(numbersDepth, stringsDepth, issuesDepth, expression, type, mode, replacementMode);
		if(result.getError() == "success")
			output = result.getParsedExpression();
		else
			output = result.getParsedExpression() + " >>> " + result.getErrorDetails();
		return output;
	}
	
	/**
	 * Verifies if a given expression for the parser is correct in all its grammatical aspects and returns an object with complete details about the issue
	 * This method is used in places where syntactical values are evaluated in an independent way from future values that will be calculated.
	 * This helper method supports references to remote issues
	 * 
	 * @param	numbersDepth	Max depth in numeric values
	 * @param	stringsDepth	Max depth in String values
	 * @param	issuesDepth		Max depth for issues
	 * @param	expression		Expression to be checked (i.e., %{22331}<4.5 AND %{22334}<8.1 )
	 * @param	type			Type of the expression (i.e., LOGIC, MATH, STRING, ISSUE_LIST or STRING_LIST)
	 * @return	Object containing the details about the results of the verification
	 * 
	 */	

	public static ParserCheckResult checkExpression(int numbersDepth, int stringsDepth, int issuesDepth, String expression, int type, int mode, int replacementMode)
	{	
		String error = "success";
		String errorDetails = "";
		String parsedExpression = expression;
				
		// Dummy levels stand in for values known only at run time: numbersDepth 2 gives 0.1 and
		// 1.1. Issue levels are filled with null, so each level exists without a real issue.
		ArrayList<Double> numbersByDepthLevel = new ArrayList<Double>();
		for(int i = 0; i < numbersDepth; i++) {
			numbersByDepthLevel.add(new Double(i+0.1));
		}
		
		ArrayList<String> stringsByDepthLevel = new ArrayList<String>();
		for(int i = 0; i < stringsDepth; i++) {
			stringsByDepthLevel.add("String value for level " + i);
		}
		
		ArrayList<Issue> issuesByDepthLevel = new ArrayList<Issue>();
		for(int i = 0; i < issuesDepth; i++) {
			issuesByDepthLevel.add(null);
		}
				
		Parser parser = new Parser(numbersByDepthLevel, stringsByDepthLevel, issuesByDepthLevel, expression, mode, null, null);
		String expressionType = "";
		try
		{
			// A type outside these five runs no check, leaves expressionType empty, and still
			// translates the expression.
			if(type == LOGIC) {
				expressionType = "boolean";
				parser.checkLogicalExpression();
			}
			else if(type == MATH) {
				expressionType = "math";
				parser.checkMathExpression();
			}
			else if(type == STRING) {
				expressionType = "textAdvanced";
				parser.checkStringExpression();
			}
			else if(type == ISSUE_LIST) {
				expressionType = "issues";
				parser.checkIssueListExpression();
			}
			else if(type == STRING_LIST) {
				expressionType = "strings";
				parser.checkStringListExpression();	
			}
			// Translation runs only after the check succeeds; on any error parsedExpression stays
			// the raw expression.
			parsedExpression = replaceGeneralizedFieldIdsWithNames(expression, replacementMode);
		}
		catch(TokenMgrError e)
		{
			error = "lexical_error";
			errorDetails = "LEXICAL ERROR: " + reduce(e.getMessage(), MAX_2_LENGTH_ERROR_DETAILS);
		}
		catch(ParseException e)
		{
			error = "parsing_error";
			errorDetails = "PARSE ERROR: " + reduce(e.getMessage(), MAX_2_LENGTH_ERROR_DETAILS);	
		} catch (WorkflowException e) {
			// Unlike the lexical and parse errors, these details are not shortened, and they are
			// logged with the stack trace.
			error = "unexpected_error";
			errorDetails = "UNEXPECTED ERROR: " + e.getMessage();	
			log.error("*** FATAL ERROR : " + e.getMessage(), e);
		}
		
		return new ParserCheckResult(error, errorDetails, expression, parsedExpression, expressionType);
	}	
	
	public static String reduce(String original)
	{
		return reduce(original, MAX_LENGTH_ERROR_DETAILS);
	}
	
	/**
	 * Strings shorter than length are returned as is. Otherwise the first length chars plus "..."
	 * are returned, so a 300-char message with length 250 becomes 253 chars, and a message of
	 * exactly 250 also gains "...". original must not be null.
	 */
	public static String reduce(String original, int length)
	{
		String output;
		if(original.length() < length)
			output = original;
		else
			output = original.substring(0, length) + "...";
		return output;
	}
	
}
