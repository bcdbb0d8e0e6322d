/*
 * Evaluates a workflow condition over the issues whose keys are listed in a configured field of
 * the current issue. passesCondition calls initialize and then the static processCondition with
 * mode 1. If a WorkflowException is thrown, passesCondition logs it and fails the condition.
 * processCondition splits the field value into keys and resolves each key to an issue. It filters
 * the issues by issue type, status, project and an optional expression, which
 * evaluateConditionOnFieldValues checks. It counts the matches and requires both that no rejecting
 * case occurred and that the count lies between minInc and maxInc.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Provides the condition that can be attached to a JIRA workflow transition.
 */
public class AnyIssueCondition extends AbstractCondition implements Condition {
	
	private static Logger log = Logger.getLogger(AnyIssueCondition.class);
	
	public AnyIssueCondition(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}

	@SuppressWarnings("unchecked")
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// If initialize returns false, the condition fails without reading any arguments.
		if(!initialize(transientVars, args, ps))
			return false;
		
		boolean output = false;
		
		try {			
			// The mode value 1 is passed on to the field reader and the parser; AnyIssueValidator
			// calls the same method with 2.
			output = processCondition(transientVars, args, sesionIssue, 1);
		} catch (WorkflowException e) {
			// This catches formula parse errors, which evaluateConditionOnFieldValues rethrows as
			// WorkflowException; the condition then fails because output is still false.
			log.error("*** ERROR WHILE EVALUATING FORMULA \""+args.get("expression")+"\" DUE TO "+e.getMessage());
		}
		
		return output;
	}

	/**
	 * Checks the issues whose keys are found in the configured field against the
	 * issue type, status, project and expression settings, and verifies that the
	 * number of matching issues is within the configured limits.
	 */
	public static boolean processCondition(Map transientVars, Map args, Issue issue, int mode) throws WorkflowException {
		String fieldContainingIssueKeyId = (String) args.get("fieldContainingIssueKey");
		String issueTypes = (String) args.get("issueTypes"); // comma separated list of ids
		String statuses = (String) args.get("statuses"); // comma separated list of ids
		String projectCondition = (String) args.get("projectCondition"); // current, anyButCurrent or any
		
		IssueManager issueManager = ComponentAccessor.getIssueManager();

		GeneralizedField fieldContainingIssueKeys = new GeneralizedField(fieldContainingIssueKeyId);
		String issueKeys = fieldContainingIssueKeys.getStringValue(issue, mode, issue, transientVars);
		log.debug("*** 'Condition / Validation on issue list' is processing field "+fieldContainingIssueKeys.getName()+" with value '"+ issueKeys + "'.");
		// A null field value becomes an empty list with no tokens, so i stays 0 and the default
		// minimum of 1 makes the result false.
		if(issueKeys==null) issueKeys = "";
		String referencedIssueKeys = issueKeys.trim();
		
		// Commas, semicolons, colons and both kinds of quote become spaces, so "ABC-1,
		// 'ABC-2';ABC-3" yields the three tokens ABC-1, ABC-2 and ABC-3.
		StringTokenizer tokenizer = new StringTokenizer(referencedIssueKeys.replaceAll("[,;:'\"]", " "));
		
		String restOfIssueTypesAreAllowed = (String) args.get("restOfIssueTypesAreAllowed");
		String restOfStatusesAreAllowed = (String) args.get("restOfStatusesAreAllowed");
		
		String minInc = (String) args.get("minInc");
		String maxInc = (String) args.get("maxInc");
		
		if(restOfIssueTypesAreAllowed==null)
			restOfIssueTypesAreAllowed="false";
		if(restOfStatusesAreAllowed==null)
			restOfStatusesAreAllowed="false";
		
		if(minInc==null)
			minInc="1";
		if(maxInc==null)
			maxInc="9999";
		// A stored value that is not numeric makes Integer.valueOf throw NumberFormatException;
		// passesCondition does not catch this, so it reaches the caller.
		int min = Integer.valueOf(minInc);
		int max = Integer.valueOf(maxInc);
		
		String restOfFieldValuesAreAllowed = (String) args.get("restOfFieldValuesAreAllowed");
		
		// When this flag is absent, a referenced issue whose expression is false is skipped
		// instead of making the whole check invalid.
		if(restOfFieldValuesAreAllowed==null)
			restOfFieldValuesAreAllowed="true";

		String expression =  (String) args.get("expression");
		
		// validation
		int i = 0;
		boolean valid = true;
		String currentProjectKey = issue.getProjectObject().getKey();
		
		// The loop stops at the first token that sets valid to false, so later keys are neither
		// resolved nor counted.
		while(tokenizer.hasMoreTokens() && valid) {
			String token = tokenizer.nextToken();
			Issue referencedIssue = issueManager.getIssueObject(token);
			// The key is retried in upper case so that "abc-1" still resolves; a key that matches
			// no issue in either form is silently ignored.
			if(referencedIssue==null)
				referencedIssue = issueManager.getIssueObject(token.toUpperCase());
			if(referencedIssue!=null) {
				if (StringToolbox.contains(issueTypes, referencedIssue.getIssueTypeObject().getId())) {
					if (StringToolbox.contains(statuses, referencedIssue.getStatusObject().getId())) {
						// Here we verify that the field of that referenced issue 
						// is correctly valued.
						boolean fieldConditionResult = evaluateConditionOnFieldValues(issue, expression, referencedIssue, mode, transientVars);
						// With "any" the project of the referenced issue is not checked; otherwise
						// it must equal the current project ("current") or differ from it
						// ("anyButCurrent").
						if(projectCondition.equals("any")) {
							if(fieldConditionResult)
								i++;
							else
								valid = (restOfFieldValuesAreAllowed.equals("true"));
						} else {
							String referencedProjectKey = referencedIssue.getProjectObject().getKey();
							if(
									(projectCondition.equals("current") && referencedProjectKey.equals(currentProjectKey)) ||
									(projectCondition.equals("anyButCurrent") && !referencedProjectKey.equals(currentProjectKey))
								) {
								if(fieldConditionResult)
									i++;
								else
									valid = (restOfFieldValuesAreAllowed.equals("true"));
							} else
								valid = false;
						}
					} else
						valid = (restOfStatusesAreAllowed.equals("true"));
				} else
					valid = (restOfIssueTypesAreAllowed.equals("true"));
			}
		}
		log.debug("*** 'Condition / Validation on issue list' output -> valid: "+valid+"; min: "+min+"; max: "+max+"; i: "+i);
		// Example: with min 1 and max 2, three keys that all pass give i=3, so the result is false
		// even though valid is true.
		return valid && (i>=min) && (i<=max);
	}
	
	/**
	 * Evaluates the condition of field value(s) on the selected issue.
	 * An empty expression always evaluates to true.
	 */
	private static boolean evaluateConditionOnFieldValues(Issue issue, String expression, Issue referencedIssue, int mode, Map<String, Object> transientVars) throws WorkflowException {
		// The result stays true when the expression is null or blank.
		boolean output = true;

		if((expression!=null) && (!expression.trim().isEmpty())) {

			// The parser receives both the current issue and the referenced issue, so the
			// expression can read fields of each.
			Parser parser = ParsingService.newParserWithRemoteIssue(issue, referencedIssue, expression, mode, issue, transientVars);

			try {
				output = parser.getLogicalValue();
			} catch (ParseException e) {
				final String errorMessage = "ERROR IN FORMULA \""+expression+"\" : "+e.getMessage();
				log.error("*** "+errorMessage);
				throw new WorkflowException(errorMessage);
			} catch (TokenMgrError e) {
				final String errorMessage = "ERROR IN FORMULA \""+expression+"\" : "+e.getMessage();
				log.error("*** "+errorMessage);
				throw new WorkflowException(errorMessage);
			} catch (WorkflowException e) {
				output = false;
			}
		}

		return output;
	}

}
