/*
 * Supplies the configuration screens and stored arguments for the validator form of the subtask
 * check, using the same argument names as AllowedSubtasksConditionFactory. getDescriptorParams
 * turns submitted form keys into strings with that factory's prefix constants.
 * getVelocityParamsForView resolves the saved ids back into Jira objects for the templates, and
 * getVelocityParamsForEdit puts those saved values after the full choice lists from
 * getVelocityParamsForInput. Apart from the descriptor type, the logic differs from the condition
 * factory only in the last argument passed to ParsingService when the expression is rendered.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Declares no fields that hold state. constantsManager and the common-parameter helpers come from
 * AbstractValidatorFactory.
 */
public class AllowedSubtasksValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory
{
	private static Logger log = Logger.getLogger(AllowedSubtasksConditionFactory.class);

	public AllowedSubtasksValidatorFactory(PluginLicenseManager licenseManager)
	{
		// The license manager is only handed on to AbstractValidatorFactory.
		super(licenseManager);
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
    	getCommonParamsForInput(velocityParams);
    	// Offers the subtask issue types from getSubtasksIssueTypes, plus every status and
    	// resolution from constantsManager, each wrapped read-only for the template.
    	velocityParams.put("issueTypes", getSubtasksIssueTypes());	    	
    	velocityParams.put("statuses", Collections.unmodifiableCollection(constantsManager.getStatusObjects()));
    	velocityParams.put("resolutions", Collections.unmodifiableCollection(constantsManager.getResolutionObjects()));
    	WorkflowToolbox.addMathParserFields(velocityParams, 0);
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{
    	// The choice lists are added before the saved values, so a key set by both calls ends up
    	// with the saved value.
    	getVelocityParamsForInput(velocityParams);
    	getVelocityParamsForView(velocityParams, abstractDescriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{	
		// Anything other than a ValidatorDescriptor fails this cast with ClassCastException.
		ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
		// add some common parameters
    	getCommonParamsForView(velocityParams, descriptor);

    	String commaSeparatedIssueTypesIds = (String) descriptor.getArgs().get("issueTypes");
    	String commaSeparatedStatusesIds = (String) descriptor.getArgs().get("statuses");
		Collection<String> selectedIssueTypesIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedIssueTypesIds);
		Collection<String> selectedStatusesIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedStatusesIds);
		List<IssueType> selectedIssueTypes = new LinkedList<IssueType>();
		List<Status> selectedStatuses = new LinkedList<Status>();
		List<Resolution> selectedResolutions = new LinkedList<Resolution>();

    	for(String issueTypeId: selectedIssueTypesIds)
		{
			IssueType issueType = constantsManager.getIssueTypeObject(issueTypeId);
			// A stored id is skipped when it no longer resolves or no longer names a subtask type.
			if(issueType != null && issueType.isSubTask())
			selectedIssueTypes.add(issueType);
		}
        for(String statusId: selectedStatusesIds)
		{
			Status status = constantsManager.getStatusObject(statusId);
			// A status that cannot be found is skipped the same way, so nothing null reaches the
			// template.
			if(status != null)
			selectedStatuses.add(status);
		}       
        // use the RESOLUTION OBJECTS instead of straight text
        String commaSeparatedResolutionsIds = (String) descriptor.getArgs().get("resolutions");
        String unresolvedAllowed = "false";
        // With no resolutions arg, the list stays empty and unresolvedAllowed stays "false".
        if(commaSeparatedResolutionsIds != null)
        {
	        Collection<String> selectedResolutionsIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedResolutionsIds);	        
	        for(String resolutionId: selectedResolutionsIds)
			{
	        	// special case
	        	if(resolutionId.equals("UNRESOLVED"))
	        	{
	        		// The UNRESOLVED token only sets the flag and never reaches the resolution
	        		// lookup. A list holding nothing but UNRESOLVED therefore gives an empty
	        		// resolution list with the flag "true".
	        		unresolvedAllowed = "true";
	        		continue;
	        	}
				Resolution resolution = constantsManager.getResolutionObject(resolutionId);
				if(resolution != null)
				selectedResolutions.add(resolution);
			} 
        }
    	
        // defaults when the arguments are missing
        String restOfResolutionsAreAllowed = (String) descriptor.getArgs().get("restOfResolutionsAreAllowed");
        // A missing arg reads as "true" here, whereas getDescriptorParams writes "false" whenever
        // the checkbox was not submitted.
        if(restOfResolutionsAreAllowed == null)
        	restOfResolutionsAreAllowed = "true";
        String restOfFieldValuesAreAllowed = (String) descriptor.getArgs().get("restOfFieldValuesAreAllowed");
        if(restOfFieldValuesAreAllowed == null)
        	restOfFieldValuesAreAllowed = "true";

        // verify the expression and get its readable form
        String expression = (String) descriptor.getArgs().get("expression");
        String expressionWithNames;
        // A blank or null expression is replaced by "" under both keys. Any other expression is
        // rendered by ParsingService with a last argument of 2, which is the value the condition
        // factory passes as 1.
        if(expression != null && !expression.trim().isEmpty())
        	expressionWithNames = ParsingService.verifyExpressionWithoutHTML(0, 0, 2, expression, 1, 2);
        else
        {
        	expression = "";
        	expressionWithNames = "";
        }
        
        // add to velocity params
		velocityParams.put("expression", expression);
		velocityParams.put("expressionWithNames", expressionWithNames);
		velocityParams.put("selectedIssueTypes", Collections.unmodifiableCollection(selectedIssueTypes));
		velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
		velocityParams.put("selectedResolutions", Collections.unmodifiableCollection(selectedResolutions));
		velocityParams.put("unresolvedAllowed", unresolvedAllowed);
        
    	// These four are not given defaults and may reach the template as null.
    	String restOfIssueTypesAreAllowed = (String) descriptor.getArgs().get("restOfIssueTypesAreAllowed"); 
    	String restOfStatusesAreAllowed = (String) descriptor.getArgs().get("restOfStatusesAreAllowed");        
    	String minSubtasks = (String) descriptor.getArgs().get("minSubtasks"); 
    	String maxSubtasks = (String) descriptor.getArgs().get("maxSubtasks"); 

    	// add parameters, which may be null
    	velocityParams.put("restOfIssueTypesAreAllowed", restOfIssueTypesAreAllowed);
    	velocityParams.put("restOfStatusesAreAllowed", restOfStatusesAreAllowed);
    	velocityParams.put("restOfResolutionsAreAllowed", restOfResolutionsAreAllowed);
    	velocityParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
    	velocityParams.put("minSubtasks", minSubtasks);
    	velocityParams.put("maxSubtasks", maxSubtasks);

	}

	public Map<String, String> getDescriptorParams(Map<String, Object> params)
	{    	
    	// Only key names decide the flags and id lists. Any key that matches none of the prefixes
    	// or flag names is ignored.
    	HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
    	Collection<String> paramIds = params.keySet();
    	// create variables for the more complex parsing methods
    	StringBuffer issueTypesIds = new StringBuffer();
    	StringBuffer statusIds = new StringBuffer();
    	StringBuffer resolutionIds = new StringBuffer();
    	// Whatever extractSingleParam returns is stored for min and max, with no range or number
    	// check in this method.
    	String minSubtasks = extractSingleParam(params, "minSubtasks");
    	String maxSubtasks = extractSingleParam(params, "maxSubtasks");
    	
        String restOfIssueTypesAreAllowed = "false";
        String restOfStatusesAreAllowed = "false";
        String restOfResolutionsAreAllowed = "false";
        // Every flag starts as "false" and becomes "true" only when its key is present.
        String restOfFieldValuesAreAllowed = "false";

    	for(String element: paramIds)
		{
			// Match with regular expressions, the id is the part after the prefix
			if(element.matches("^" + AllowedSubtasksConditionFactory.issueTypePrefix + ".*"))
			{
				// The prefix constants of AllowedSubtasksConditionFactory are used, so both
				// factories split keys the same way. For example, status_3 adds "3," to the status
				// buffer.
				issueTypesIds.append(element.substring(AllowedSubtasksConditionFactory.issueTypePrefix.length(), element.length()) + ",");
			}
			else if(element.matches("^" + AllowedSubtasksConditionFactory.statusPrefix + ".*"))
			{
				statusIds.append(element.substring(AllowedSubtasksConditionFactory.statusPrefix.length(), element.length()) + ",");
			}		
			else if(element.matches("^" + AllowedSubtasksConditionFactory.resolutionPrefix + ".*"))
			{
				resolutionIds.append(element.substring(AllowedSubtasksConditionFactory.resolutionPrefix.length(), element.length()) + ",");
			}
			else if(element.equals("restOfIssueTypesAreAllowed"))
			{
				restOfIssueTypesAreAllowed = "true";	
			}
			else if(element.equals("restOfStatusesAreAllowed"))
			{
				restOfStatusesAreAllowed = "true";		
			}
			else if(element.equals("restOfResolutionsAreAllowed"))
			{
				restOfResolutionsAreAllowed = "true";		
			}
			else if(element.equals("restOfFieldValuesAreAllowed"))
			{
				restOfFieldValuesAreAllowed = "true";		
			}
		}

    	// create the refined strings
    	String refinedIssueTypes = "";
    	String refinedStatus = "";
    	String refinedResolutions = "";
    	
    	// drop the trailing comma
    	if(issueTypesIds.length() > 0)
    		refinedIssueTypes = issueTypesIds.substring(0, issueTypesIds.length() - 1);
    	if(statusIds.length() > 0)
    		refinedStatus = statusIds.substring(0, statusIds.length() - 1);
    	if(resolutionIds.length() > 0)
    		refinedResolutions = resolutionIds.substring(0, resolutionIds.length() - 1);

    	// put all the refined parameters in the map
    	refinedParams.put("issueTypes", refinedIssueTypes);
    	refinedParams.put("statuses", refinedStatus);
    	refinedParams.put("resolutions", refinedResolutions);
    	refinedParams.put("minSubtasks", minSubtasks);
    	refinedParams.put("maxSubtasks", maxSubtasks);
    	refinedParams.put("restOfIssueTypesAreAllowed", restOfIssueTypesAreAllowed);
    	refinedParams.put("restOfStatusesAreAllowed", restOfStatusesAreAllowed);
    	refinedParams.put("restOfResolutionsAreAllowed", restOfResolutionsAreAllowed);
    	refinedParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
    	// The expression is saved unverified. Only the view passes it through ParsingService.
    	refinedParams.put("expression", extractSingleParam(params, "expression"));
    	return refinedParams;
	}

}
