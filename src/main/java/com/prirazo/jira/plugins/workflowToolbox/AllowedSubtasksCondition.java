package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * AllowedSubtasksCondition, a condition which checks each subtask of the current issue.
 */
public class AllowedSubtasksCondition extends AbstractCondition implements Condition {
	
	private static Logger log = Logger.getLogger(AllowedSubtasksCondition.class);
	
	/**
     * Constructs the AllowedSubtasksCondition.
     * @param licenseManager The 'PluginLicenseManager' injected.
     */
    public AllowedSubtasksCondition(PluginLicenseManager licenseManager) {
		super(licenseManager);
    }

	/**
     * Defines if the workflow transition is passing the condition.
     * 
     * @param transientVars Workflow variables injected.
     * @param args A map with the arguments to work with including those typed by the admin.
     * @param ps Workflow parameters injected.
     * @return A Boolean value meaning whether the workflow transition is passing the condition or not.
     * @throws WorkflowException if an error occurs during the validation.
     * @see com.opensymphony.workflow.Condition#passesCondition(java.util.Map, java.util.Map, com.opensymphony.module.propertyset.PropertySet)
     */
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		
		if (!initialize(transientVars, args, ps)) {
			// Unlike the validator, an invalid plugin makes the condition fail, so the transition
			// is not offered.
			return false; //In case of not valid plugin.
		}
		
		//No need of verifications for subtasks.
		if(sesionIssue.isSubTask()){
			// A subtask cannot have subtasks, so the condition always passes for it.
			return true;
		}
		
		boolean output = false;
		try{
			output = evaluateSubtaskCondition(args, sesionIssue, 1, transientVars);
		}
		catch(WorkflowException e){
        	// A formula error is only logged here, and the condition evaluates to false.
        	log.error("*** ERROR WHILE EVALUATING FORMULA \""+(String) args.get("expression")+"\" DUE TO "+e.getMessage());
		}
		return output;
	}
	
	/**
     * Evaluates the subtask condition using the arguments provided.
     *  
     * @param args A map with the arguments to work with including those typed by the admin.
     * @param issue The issue with the subtasks to evaluate.
     * @param mode An integer representing the mode in which we are working in this condition(1).
     * @param transientVars Workflow variables.
     * @return true if the workflow transition is passing the condition. False in other cases.
     * @throws WorkflowException if an error occurs during the validation.
     */
	public static boolean evaluateSubtaskCondition(Map args, Issue issue, int mode, Map<String,Object> transientVars) throws WorkflowException {
		
		String issueTypes = (String) args.get("issueTypes");
		String statuses = (String) args.get("statuses");
		String restOfIssueTypesAreAllowed = (String) args.get("restOfIssueTypesAreAllowed");
		String restOfStatusesAreAllowed = (String) args.get("restOfStatusesAreAllowed");
		String minInc = (String) args.get("minSubtasks");
		String maxInc = (String) args.get("maxSubtasks");
		// Integer.valueOf throws NumberFormatException when minSubtasks or maxSubtasks is missing
		// or not numeric.
		int min = Integer.valueOf(minInc);
		int max = Integer.valueOf(maxInc);
		String expression = (String) args.get("expression");
		String resolutions = (String) args.get("resolutions"); 		
		if (resolutions == null) { //Missing argument defaults to no resolutions.
			resolutions = "";
		}
		String restOfResolutionsAreAllowed = (String) args.get("restOfResolutionsAreAllowed");	
		if (restOfResolutionsAreAllowed == null) { //Missing argument allows the rest.
			restOfResolutionsAreAllowed = "true";
		}
		String restOfFieldValuesAreAllowed = (String) args.get("restOfFieldValuesAreAllowed");	
		if (restOfFieldValuesAreAllowed == null) { //Missing argument allows the rest.
			restOfFieldValuesAreAllowed = "true";
		}

		int i = 0;
		boolean valid = true;
		Collection<Issue> subtasks = issue.getSubTaskObjects();
		for (Issue subtask : subtasks) {
			// Filters apply in order: type, status, resolution, then expression. A subtask failing
			// a filter is rejected only when that filter's rest flag is not "true". Otherwise it
			// is simply not counted.
			if (StringToolbox.contains(issueTypes,subtask.getIssueTypeObject().getId()) || (restOfIssueTypesAreAllowed.equals("true") && issueTypes.equals("")) ) {
				if (StringToolbox.contains(statuses,subtask.getStatusObject().getId()) || (restOfStatusesAreAllowed.equals("true") && statuses.equals("")) ) {
					Resolution resolutionObject = subtask.getResolutionObject();
					// An unresolved subtask matches only if the resolutions list contains the
					// literal "UNRESOLVED".
					String resolution = "UNRESOLVED";
					if(resolutionObject != null){
						resolution = resolutionObject.getId();
					}
					if (StringToolbox.contains(resolutions,resolution) || (restOfResolutionsAreAllowed.equals("true") && resolutions.equals("")) ) {
						// With no expression, every subtask passing the filters is counted.
						if (expression == null || expression.trim().isEmpty()) {
							i++;
						}
						else {
							Parser parser = ParsingService.newParserWithRemoteIssue(issue, subtask, expression, mode, issue, transientVars);
							boolean parseResult;
							try {
								parseResult = parser.getLogicalValue();
							}
							catch (ParseException e) {
								String errorMessage = "ERROR IN FORMULA \""+expression+"\" : "+e.getMessage();
				            	log.error("*** "+errorMessage);
				            	throw new WorkflowException(errorMessage);
							}
							catch (TokenMgrError e) {
								String errorMessage = "ERROR IN FORMULA \""+expression+"\" : "+e.getMessage();
				            	log.error("*** "+errorMessage);
				            	throw new WorkflowException(errorMessage);
							}
							catch (WorkflowException e) {
								// An evaluation-time WorkflowException counts as false, while
								// syntax errors abort the evaluation.
								parseResult = false;
							}
							if (parseResult) {									
								i++;
							}
							else if(!restOfFieldValuesAreAllowed.equals("true")){
								valid = false;
							}
						}					
					} 
					else if(!restOfResolutionsAreAllowed.equals("true")){
						valid = false;
					}
				} 
				else if(!restOfStatusesAreAllowed.equals("true")){
					valid = false;
				}
			} else if(!restOfIssueTypesAreAllowed.equals("true")){
				valid = false;
			}
			if(!valid){
				// This stops at the first rejected subtask, since the result is already false.
				break;
			}
		}
		// The bounds are inclusive. With minSubtasks 0 and maxSubtasks 2, two counted subtasks
		// pass and three fail.
		return valid && i >= min && i <= max;
	}
}
