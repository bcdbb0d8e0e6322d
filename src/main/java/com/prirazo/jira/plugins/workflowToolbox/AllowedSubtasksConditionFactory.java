/*
 * Builds the configuration screens and stored arguments for a workflow condition on an issue's
 * subtasks. getDescriptorParams turns the submitted form keys into a flat map of strings: prefixed
 * checkbox keys become comma-separated id lists, and named flags become "true" or "false".
 * getVelocityParamsForView reads those strings back from the descriptor, resolves the ids to issue
 * type, status and resolution objects through constantsManager, and puts them in the template map.
 * getVelocityParamsForEdit combines the full choice lists from getVelocityParamsForInput with
 * those saved selections. The prefix constants tie the form keys to the parser, and
 * AllowedSubtasksValidatorFactory parses with the same constants.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This is the subtask condition factory
 */
public class AllowedSubtasksConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory
{
	/* Parameter prefixes */
    public static final String statusPrefix = "status_"; 
    /**
     * A form key such as issueType_10003 carries the id after its prefix, and getDescriptorParams
     * strips the prefix off. AllowedSubtasksValidatorFactory reads these same constants, so
     * renaming one changes how both factories parse.
     */
    public static final String issueTypePrefix = "issueType_";
    public static final String resolutionPrefix = "resolution_";
    
    private static Logger log = Logger.getLogger(AllowedSubtasksConditionFactory.class);


	/**
	 * Constructs the object and passes the license manager to the abstract class
	 */
	public AllowedSubtasksConditionFactory(PluginLicenseManager licenseManager)
	{
		super(licenseManager);
	}
   
    @Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
    	// Only the issue types returned by getSubtasksIssueTypes are offered, while statuses and
    	// resolutions come as full lists from constantsManager. Each list is wrapped read-only
    	// before the template gets it.
    	getCommonParamsForInput(velocityParams);
    	velocityParams.put("issueTypes", getSubtasksIssueTypes());	    	
    	velocityParams.put("statuses", Collections.unmodifiableCollection(constantsManager.getStatusObjects()));
    	velocityParams.put("resolutions", Collections.unmodifiableCollection(constantsManager.getResolutionObjects()));
    	WorkflowToolbox.addMathParserFields(velocityParams, 0);
  	}
  
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
    {
    	// Input parameters go in first and the saved selections after, so the form lists every
    	// choice alongside the stored ones. If both calls put the same key, the view value wins.
    	getVelocityParamsForInput(velocityParams);
    	getVelocityParamsForView(velocityParams, abstractDescriptor);
    }
  
    @Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{
    	// The descriptor must be a ConditionDescriptor, or this cast throws ClassCastException.
    	// Its args hold strings, and the lists are stored as comma-separated ids by
    	// getDescriptorParams.
    	ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
    	// add some common parameters
    	getCommonParamsForView(velocityParams, descriptor);

    	// get comma separated lists from the descriptor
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
			// Ids that no longer resolve, or that now name a type that is not a subtask, are
			// dropped without notice. The view can therefore list fewer types than were saved.
			if(issueType != null && issueType.isSubTask())
			selectedIssueTypes.add(issueType);
		}
        for(String statusId: selectedStatusesIds)
		{
			Status status = constantsManager.getStatusObject(statusId);
			// A status id that no longer resolves drops out the same way.
			if(status != null)
			selectedStatuses.add(status);
		}       
        // use the RESOLUTION OBJECTS instead of straight text
        String commaSeparatedResolutionsIds = (String) descriptor.getArgs().get("resolutions");
        // needs to be a string not a boolean for velocity to work properly
        String unresolvedAllowed = "false";
        // handle the case of UNRESOLVED separate
        if(commaSeparatedResolutionsIds != null)
        {
	        Collection<String> selectedResolutionsIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedResolutionsIds);	        
	        for(String resolutionId: selectedResolutionsIds)
			{
	        	// special case
	        	if(resolutionId.equals("UNRESOLVED"))
	        	{
	        		// UNRESOLVED is not a resolution id, so it becomes a separate flag and is
	        		// never looked up. For example, "UNRESOLVED,1" gives unresolvedAllowed "true"
	        		// and a lookup of id 1 only.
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
        // A descriptor without these two args is shown as allowing the rest. In
        // getDescriptorParams, by contrast, a checkbox that was not submitted means "false".
        if(restOfResolutionsAreAllowed == null)
        	restOfResolutionsAreAllowed = "true";
        String restOfFieldValuesAreAllowed = (String) descriptor.getArgs().get("restOfFieldValuesAreAllowed");
        if(restOfFieldValuesAreAllowed == null)
        	restOfFieldValuesAreAllowed = "true";

        // verify the expression and get its readable form
        String expression = (String) descriptor.getArgs().get("expression");
        String expressionWithNames;
        // Only a non-blank expression is sent to ParsingService for its readable form. Null or
        // whitespace becomes "" under both keys, so the template gets a string either way.
        if(expression != null && !expression.trim().isEmpty())
        	expressionWithNames = ParsingService.verifyExpressionWithoutHTML(0, 0, 2, expression, 1, 1);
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
        
		// read the remaining parameters
    	String restOfIssueTypesAreAllowed = (String) descriptor.getArgs().get("restOfIssueTypesAreAllowed"); 
    	// Unlike the two flags above, these four values are passed through unchanged and are null
    	// when the descriptor lacks them.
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
    
    /**
     * This parses the parameters and adds them to Jira as a workflow condition.
     */
    @SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map<String, Object> params)
    {
    	// Starts from the common arguments and adds this condition's keys. For checkboxes and
    	// prefixed ids, only the presence of a key is read here, never its value.
    	HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
    	Collection<String> paramIds = params.keySet();
    	// create variables for the more complex parsing methods
    	StringBuffer issueTypesIds = new StringBuffer();
    	StringBuffer statusIds = new StringBuffer();
    	StringBuffer resolutionIds = new StringBuffer();
    	// min and max are stored as extractSingleParam returns them, with no numeric check here.
    	String minSubtasks = extractSingleParam(params, "minSubtasks");
    	String maxSubtasks = extractSingleParam(params, "maxSubtasks");
    	
    	// init the defaults
        String restOfIssueTypesAreAllowed = "false";
        String restOfStatusesAreAllowed = "false";
        String restOfResolutionsAreAllowed = "false";
        // A flag stays "false" unless its own key was submitted.
        String restOfFieldValuesAreAllowed = "false";

    	// The ids are joined in the iteration order of the params key set, so a stored list need
    	// not follow the order of the form.
    	for(String element: paramIds)
		{
			// Match with regular expressions, the id is the part after the prefix
			if(element.matches("^" + issueTypePrefix + ".*"))
			{
				// The key issueType_10003 appends "10003,". A second key, issueType_10004, makes
				// the buffer "10003,10004,".
				issueTypesIds.append(element.substring(issueTypePrefix.length(), element.length()) + ",");
			}
			else if(element.matches("^" + statusPrefix + ".*"))
			{
				statusIds.append(element.substring(statusPrefix.length(), element.length()) + ",");
			}		
			else if(element.matches("^" + resolutionPrefix + ".*"))
			{
				resolutionIds.append(element.substring(resolutionPrefix.length(), element.length()) + ",");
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
			// there are other strings in the parameters but they are ignored by this parsing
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
    	// The expression is stored exactly as submitted. In this code it is only run through
    	// ParsingService when the view is built.
    	refinedParams.put("expression", extractSingleParam(params, "expression"));

    	return refinedParams;

    }
}
