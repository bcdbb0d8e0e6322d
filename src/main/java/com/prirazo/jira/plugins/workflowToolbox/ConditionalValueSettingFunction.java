/*
 * Applies conditional setting rules to one target field. execute splits the settingRules argument
 * into lines and has processSettingRule break each line into a condition, a replacement and
 * lowercase prefixes. It tests the condition either as a regular expression against the evaluated
 * field's string value or as a logical expression through the parser, and when the condition holds
 * it writes the replacement to the target. The a prefix, isNumericField and seemsMathFormula
 * decide whether the replacement is parsed as a string expression, a math formula or basic text.
 * Without full evaluation, the first rule whose condition holds ends the loop.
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
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JWTGenericException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class ConditionalValueSettingFunction extends AbstractPostfunction implements FunctionProvider {

    private static Logger log = Logger.getLogger(ConditionalValueSettingFunction.class);
  
    /**
     * Delimiters of a rule's condition: a condition in parentheses is a regular expression, and
     * one in square brackets is a logical expression.
     */
    public static final char REGEXP_OPENING_CHAR = '(';
    public static final char REGEXP_CLOSING_CHAR = ')';
    public static final char LOGICAL_OPENING_CHAR = '[';
    public static final char LOGICAL_CLOSING_CHAR = ']';
    /**
     * Rule prefixes. processSettingRule lowercases them, so upper-case forms are accepted too.
     */
    public static final char PREFIX_ADVANCED_PARSING_MODE = 'a';
    public static final char PREFIX_IGNORE_CASE_MODE = 'i';
    public static final char PREFIX_LITERAL_MODE = 'l';  
    
    
    /**
     * Used by seemsMathFormula. Every alternative is wrapped in .*, so each one matches any text
     * that contains its marker anywhere.
     */
    static final String FORMULAE_DETECTOR_REGEXP_TIME_1 = ".*\\{SECOND\\}.*|.*\\{MINUTE\\}.*|.*\\{HOUR\\}.*|.*\\{DAY\\}.*|.*\\{WEEK\\}.*|.*\\{MONTH\\}.*|.*\\{YEAR\\}.*|.*\\{SUNDAY\\}.*|.*\\{MONDAY\\}.*|.*\\{TUESDAY\\}.*|.*\\{WEDNESDAY\\}.*|.*\\{THURSDAY\\}.*|.*\\{FRIDAY\\}.*|.*\\{SATURDAY\\}.*|.*\\{JANUARY\\}.*|.*\\{FEBRUARY\\}.*|.*\\{MARCH\\}.*|.*\\{APRIL\\}.*|.*\\{MAY\\}.*|.*\\{JUNE\\}.*|.*\\{JULY\\}.*|.*\\{AUGUST\\}.*|.*\\{SEPTEMBER\\}.*|.*\\{OCTOBER\\}.*|.*\\{NOVEMBER\\}.*|.*\\{DECEMBER\\}.*";
    
    
    static final String FORMULAE_DETECTOR_REGEXP_TIME_2 = ".*timePart.*|.*datePart.*|.*dayOfTheWeek.*|.*dayOfTheMonth.*|.*addMonths.*|.*addYears.*|.*addDaysSkippingWeekends.*|.*subtractDatesSkippingWeekends.*";
    
    
    static final String FORMULAE_DETECTOR_REGEXP_PRIORITY = ".*abs\\s*\\(.*|.*ceil\\s*\\(.*|.*floor\\s*\\(.*|.*max\\s*\\(.*|.*min\\s*\\(.*|.*pow\\s*\\(.*|.*sqrt\\s*\\(.*|.*random\\s*\\(.*|.*remainder\\s*\\(.*|.*round\\s*\\(.*|.*numberOfSelectedItems\\s*\\(.*|.*numberOfAvailableItems\\s*\\(.*|.*isNull\\s*\\(.*";
    
    
     
    
  public ConditionalValueSettingFunction(PluginLicenseManager licenseManager) {
      
      super(licenseManager);
      
    }
	
	
    /**
     * Returns without changes when initialize fails or evaluateDontOverwrite rejects the target.
     * Otherwise it applies the rules in order and writes each result through setValue as
     * actingUser.
     */
    @SuppressWarnings("rawtypes")
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
    	
        if (!initialize(transientVars, args, ps))
            return;
        
        ApplicationUser actingUser = runAs(); 
        
        GeneralizedField targetGeneralizedField = new GeneralizedField((String) args.get("targetGeneralizedField"));
        
        if(!evaluateDontOverwrite(targetGeneralizedField))
      	  return;
        
        GeneralizedField toEvaluateGeneralizedField = new GeneralizedField((String) args.get("toEvaluateGeneralizedField"));
        
        String settingRules = (String) args.get("settingRules");
        
        
        
        final String fullEvaluationParam = (String) args.get("fullEvaluation");
        
        final boolean fullEvaluation;
        
        // Only a missing value or exactly "false" turns full evaluation off; any other string,
        // such as "true", turns it on.
        if((fullEvaluationParam == null) || (fullEvaluationParam.equals("false")))
        	fullEvaluation = false;
        else
        	fullEvaluation = true;
        
        
        
        /*In "full evaluation" mode an ephemeral string target is handled through field 162:
         * its current value is backed up and cleared, the rules are applied to it,
         * and afterwards the result is copied to the ephemeral field and the backup restored.
         */
        
        GeneralizedField actualTargetField = null; /*This variable will keep the original target field if it is ephemeral*/
        
        String ephemeralStringBackup = null;
        
        
        // Redirection happens only in full evaluation and only for a target of type Labels. A
        // non-null actualTargetField is what later triggers the prepended reference and the final
        // copy back.
        if((fullEvaluation) && (targetGeneralizedField.getType() == GeneralizedFieldManager.TYPE_Labels)){
        
        	/*Backing up the original value of field 162*/
        	actualTargetField = targetGeneralizedField;
        	targetGeneralizedField = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_H);
        	
        	ephemeralStringBackup = (String) targetGeneralizedField.getValue
            		(sesionIssue, 3, sesionIssue, transientVars);
            
        	/*Clearing field 162 before applying the rules*/
        	targetGeneralizedField.setValue(sesionIssue, "", sesionIssue, actingUser, 3, transientVars);
            
        }
        
        
        
        // Rules are split on "\n" only; the trim in processSettingRule removes a trailing "\r".
        String[] rules = settingRules.split("\n");
        
        // Regular-expression conditions always test this string as it was read before any rule
        // ran, even after earlier rules have written the target.
        String value = toEvaluateGeneralizedField.getStringValue
        		(sesionIssue, 3, sesionIssue, transientVars);
        
        for(int i=0; i<rules.length; i++)
        {
        	
        	
        	
        	try {
        		
        		final String[] parameters = processSettingRule(rules[i]);
        		
        		boolean expressionResult = false;
        		
        		final String expression = parameters[0];
        		
        		
        		// parameters[2] always holds exactly one character, ( or [, as set by
        		// processSettingRule.
        		if(parameters[2].charAt(0) == REGEXP_OPENING_CHAR) /*The setting rule is a regular expression*/
        		{
        			
        			// DOTALL lets . cross line breaks in multi-line values. The i prefix adds
        			// case-insensitive matching, and l compiles the text as a literal.
        			int flags = Pattern.DOTALL;
        			
        			if(parameters[4].contains("i"))
        				flags = flags | Pattern.CASE_INSENSITIVE;
        			
            		if(parameters[4].contains("l"))
            			flags = flags | Pattern.LITERAL;
        			
        			// The condition text goes through parseInBasicMode before it is compiled.
        			// matches() needs the whole value to match: pattern "ab" matches "ab" but not
        			// "xab".
        			Pattern p = Pattern.compile(ParsingService.parseInBasicMode(expression, sesionIssue, 
        					3, sesionIssue, transientVars), flags);
        			
        			expressionResult = p.matcher(value).matches();
        			
        		}else if(parameters[2].charAt(0) == LOGICAL_OPENING_CHAR){
        			
        				Parser parser = ParsingService.newParser(sesionIssue, expression, 
        						3, sesionIssue, transientVars);
                
			        	// Parse and evaluation errors are only logged; expressionResult stays
			        	// false, so the rule counts as not matching.
			        	try{
			        		expressionResult = parser.getLogicalValue();
			        		}catch(ParseException e) {
			        		
			            	log.error("*** ERROR IN EXPRESSION \""+expression
			            			+"\" : "+e.getMessage());
			        	}catch(TokenMgrError e) {
			        			     
			            	log.error("*** ERROR IN EXPRESSION \""+expression
			            			+"\" : "+e.getMessage());
			            	
			        	}catch(WorkflowException e){ 
			            	
			            	log.error("*** ERROR WHILE EVALUATING EXPRESSION \""+expression+"\" DUE TO "+e.getMessage());	
			        	}
        			
        			
        		}
        		
           if(expressionResult) /*Conditional is TRUE: value will be set*/
        	{
        	   
        	   final boolean advancedParsingMode = parameters[4].contains("a");
        	   
        	   // The value is produced in one of three ways. Advanced mode on a non-numeric target
        	   // evaluates a string expression. A formula, or advanced mode on a numeric target,
        	   // evaluates to a Double. Anything else is parsed in basic mode as text.
        	   if(advancedParsingMode && (!isNumericField(targetGeneralizedField)))
        	   {
        		  try {
  	        			
  			          Parser parser = ParsingService.newParser(sesionIssue, parameters[1], 
  			          		3, sesionIssue, transientVars);


  	                
  	            	String result = parser.getStringValue();

  	            	targetGeneralizedField.setValue
    	        			(sesionIssue, result, sesionIssue, actingUser, 3, transientVars);

  	                
  	            } catch (ParseException e) {
  	            	
  	            	// The error is logged and the target is not written, but the loop still
  	            	// reaches the full-evaluation check below.
  	            	log.error("*** ERROR IN STRING EXPRESSION \""+parameters[1]
  	            			+"\" : "+e.getMessage());
  	            } catch (TokenMgrError e) {

                      
  	            	log.error("*** ERROR IN STRING EXPRESSION \""+parameters[1]
  	            			+"\" : "+e.getMessage());
  	            }
        		   
        		   
        	   }else if(seemsMathFormula(parameters[1], targetGeneralizedField, 3)
        	    || ((advancedParsingMode) && (isNumericField(targetGeneralizedField))))
        	   {
	            
	            try {
	            		
			          Parser parser = ParsingService.newParser(sesionIssue, parameters[1], 
			        		  3, sesionIssue, transientVars);


	               Double result = parser.getMathValue();

	                
	            	targetGeneralizedField.setValue
    	        			(sesionIssue, result, sesionIssue, actingUser, 3, transientVars);

	                
	            } catch (ParseException e) {
	            	
	            	log.error("*** ERROR IN FORMULA \""+parameters[1]
	            			+"\" : "+e.getMessage());
	            } catch (TokenMgrError e) {

                    
	            	log.error("*** ERROR IN FORMULA \""+parameters[1]
	            			+"\" : "+e.getMessage());
	            }
	            
	        }else {
	        	
	        	
	        	// Only when the target was redirected, a %{...} reference to the redirected field
	        	// and a space are put in front of the replacement, so basic parsing handles that
	        	// reference together with this rule's text.
	        	if(actualTargetField != null)
	        		parameters[1] = "%{"+targetGeneralizedField.getIdAsString()+"} "+parameters[1];
		            	
		            	
        	   String parsedText = ParsingService.parseInBasicMode
            		(parameters[1], sesionIssue, 3, sesionIssue, transientVars);
            
                targetGeneralizedField.setValue
    	        			(sesionIssue, parsedText, sesionIssue, actingUser, 3, transientVars);
            
	            	

	        }

	            
	            
	            // Without full evaluation, the loop ends at the first rule whose condition held,
	            // even when its value failed to evaluate; with it, every remaining rule is still
	            // tried.
	            if(!fullEvaluation) /*Mode of operation: "full evaluation" is off*/
	            	break;
	            
        	}
        		
        	} catch (PatternSyntaxException e) {
        		
        		// A bad pattern or a malformed rule only skips that rule. A WorkflowException from
        		// processSettingRule is not caught here and leaves execute.
        		log.error("*** BAD SETTING RULE: "+rules[i]+"   : "+e.getMessage());
        		
        	} catch (JWTGenericException e) {
        		
        		log.error("*** BAD SETTING RULE: "+rules[i]+"   : "+e.getMessage());
        		
        	}
        	
        }
        
        
        
        
        /*Copying the result to the ephemeral field and restoring the backed up value of field 162*/
        if(actualTargetField != null)
        {
        	
        	// The result must be read here, before the restore below overwrites this field.
        	String ephemeralStringValue = (String) targetGeneralizedField.getValue
            		(sesionIssue, 3, sesionIssue, transientVars);
        	
            actualTargetField.setValue
    	        			(sesionIssue, ephemeralStringValue, sesionIssue, actingUser, 3, transientVars);
        	
        	targetGeneralizedField.setValue
    	        			(sesionIssue, ephemeralStringBackup, sesionIssue, actingUser, 3, transientVars);
                
        }

    }

    
/**
* processSettingRule: Return a String array with 5 strings:
* [0] Regular expression/logical expression of the conditional part of the rule.
* [1] Replacement (formula/regexp-replace) string.
* [2] Opening Char of the conditional part of the rule.
* [3] Closing Char of the conditional part of the rule.
* [4] Directives of the rule (e.g. "ila" = "Ignore case" + "Literal mode" + "Advanced parsing mode")
* 
* Throw JWTGenericException if an error occurs. 
*/
@Nonnull
static public String[] processSettingRule(String line) throws JWTGenericException, WorkflowException
{
	String[] output = {"","","","",""};
	
	final StringBuilder prefixes = new StringBuilder();
	
    // Trimming first means leading and trailing whitespace never counts. Fewer than 3 characters
    // is rejected; "()" alone is one example.
    final char[] lineChars = line.trim().toCharArray();
    
    if(lineChars.length < 3)
    	throw new JWTGenericException("Too few characters in the setting rule.");
    
    int i = 0;
    
    /*Counting and verification of the prefixes*/
    while((lineChars[i] != REGEXP_OPENING_CHAR) 
    		&& (lineChars[i] != LOGICAL_OPENING_CHAR))
    {
    	
    	  final char prefixCandidate = Character.toLowerCase(lineChars[i]);
    	
	      if(!Character.toString(prefixCandidate).matches("\\s")) /*Whitespace is not a prefix*/
	      {
	    	  
	    	  if(prefixes.toString().contains(Character.toString(prefixCandidate)))
	    		  throw new JWTGenericException("Repeated prefix '"+prefixCandidate+"'");
	    	  
	    		  
	    	  if(isLegalPrefix(prefixCandidate))
	    		  prefixes.append(prefixCandidate);
	    	  else
	    		  throw new JWTGenericException("Illegal prefix or initial character for setting rule: '"+prefixCandidate+"'."
    			  		+" Allowed prefixes or initial characters are: <code>( [ A a I i L l</code>");
	      }
    	
    	
    	i++;
    	
    	// If the characters run out before a ( or [ is found, the method throws instead of
    	// indexing past the end.
    	if(i >= lineChars.length)
    		throw new JWTGenericException("Setting rule's conditional part not found. Expected characters: '"
    								+REGEXP_OPENING_CHAR+"' or '"+LOGICAL_OPENING_CHAR+"'.");
    }
    
    /*Setting rule's expression*/
    
    char opening_char = lineChars[i];
    
    char closing_char;
    
    if(opening_char == REGEXP_OPENING_CHAR)
    	closing_char = REGEXP_CLOSING_CHAR;
    else if(opening_char == LOGICAL_OPENING_CHAR)
    	closing_char =  LOGICAL_CLOSING_CHAR;
    else
    	throw new WorkflowException("UNEXPECTED ERROR: Illegal initial setting rule character. "
    			+"Please, create an issue at https://vendor-support.example/servicedesk/customer/portal/2");
    		
    
    final StringBuffer expression = new StringBuffer();
    
    final StringBuffer replacementString = new StringBuffer();
    
    i++;
    
    // Depth counts only the delimiter kind that opened the condition, starting at 1. The character
    // that brings it to 0 is consumed but not appended. "(a(b)c)rest" gives expression "a(b)c" and
    // replacement "rest", while "[a(b]x" gives expression "a(b" and replacement "x".
    int parentesis = 1;
    
    while (i < lineChars.length)
    {
    
    	if(lineChars[i] == opening_char)
    		parentesis++;
    	else if(lineChars[i] == closing_char)
    		parentesis--;
    	
    	
    	i++;
    	
    	if(parentesis == 0) /*we found the closing pair*/
    		break;
    	
    	expression.append(lineChars[i-1]); 
    	
    }
    
    // A condition whose delimiters never balance, such as "(a(b)x", throws.
    if(parentesis > 0)
    	throw new JWTGenericException("Closing bracket or parentheses not found at condition part of setting rule.");
    
    /*Replacement String*/ 
    while (i < lineChars.length)
    {
    	// The replacement is everything after the closing character, untrimmed: "(x) y" gives " y"
    	// with its leading space.
    	replacementString.append(lineChars[i]);
    	i++;
    }
    

	
	output[0] = new String(expression);
	
	output[1] = new String(replacementString);
	
	output[2] = String.valueOf(opening_char);
	
	output[3] = String.valueOf(closing_char);
	
	output[4] = prefixes.toString();
	
    return output;
}

/**
 * The check runs on the lowercased character, so only a, i and l pass.
 */
private static boolean isLegalPrefix(char c)
{
	return ((c == PREFIX_ADVANCED_PARSING_MODE) || (c == PREFIX_IGNORE_CASE_MODE) || (c == PREFIX_LITERAL_MODE));
}

/**
 * Number, Date, DateTime and Priority targets count as numeric, which sends advanced-mode rules
 * for them to the math parser in execute.
 */
public static boolean isNumericField(final GeneralizedField f)
{
	return ((f.getType() == GeneralizedFieldManager.TYPE_Number) 
		|| (f.getType() == GeneralizedFieldManager.TYPE_Date)
		|| (f.getType() == GeneralizedFieldManager.TYPE_DateTime)
		|| (f.getType() == GeneralizedFieldManager.TYPE_Priority));
	
}

/**
 * Decides whether a replacement is evaluated as a formula. A five-digit {nnnnn} reference preceded
 * by any character other than % makes it one for every target. Otherwise a Number target accepts
 * anything except a lone %{nnnnn}, and Date and DateTime targets need a time marker or date
 * function. Priority targets accept those too, plus the listed math functions.
 */
public static boolean seemsMathFormula(final String s, final GeneralizedField f, final int mode){
	
	boolean output = false;
	
	// [^%] needs a preceding character, so a reference at the very start is not caught here:
	// "1+{12345}" matches, but "{12345}+1" does not.
	if(s.matches(".*[^%]\\{\\d{5}\\}.*"))
		output = true;
	else if(f.getType() == GeneralizedFieldManager.TYPE_Number)
		output = !s.trim().matches("\\A%\\{\\d{5}\\}\\z");
	else if((f.getType() == GeneralizedFieldManager.TYPE_Date) || (f.getType() == GeneralizedFieldManager.TYPE_DateTime))
		output = (s.matches(FORMULAE_DETECTOR_REGEXP_TIME_1) || s.matches(FORMULAE_DETECTOR_REGEXP_TIME_2));
	else if(f.getType() == GeneralizedFieldManager.TYPE_Priority)
		output = (s.matches(FORMULAE_DETECTOR_REGEXP_PRIORITY) || s.matches(FORMULAE_DETECTOR_REGEXP_TIME_1) || s.matches(FORMULAE_DETECTOR_REGEXP_TIME_2));
	
	// Fallback when no earlier test said yes: text other than a lone %{nnnnn} counts as a formula
	// if verifyExpression, called with argument 2 and the caller's mode, returns no "ERROR"
	// anywhere in its result.
	if(!output)
		output = ((!s.trim().matches("\\A%\\{\\d{5}\\}\\z")) && (!ParsingService.verifyExpression(s, 2, mode).matches("(?s).*ERROR.*")));
		
	return output;
}


}
