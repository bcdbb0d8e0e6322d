/*
 * Builds the Velocity parameters for the configuration screens of the issue-list condition and
 * turns the submitted form back into the string arguments that AnyIssueCondition.processCondition
 * reads. The input screen offers every issue type, status and text or selection field. The view
 * screen turns the stored comma-separated ids back into objects and fills in defaults. The edit
 * screen fills the same map with the input parameters first and the view parameters second.
 * getDescriptorParams does the reverse: it collects prefixed checkbox names into id lists and
 * turns flags that are present into "true".
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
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
 * Factory providing the input, edit and view parameters of the condition
 * on a list of issues.
 */
public class AnyIssueConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {
	/**
	 * Form checkbox names are a prefix plus an id; for example, "status_10001" adds the id 10001
	 * to the statuses argument.
	 */
	public static final String statusPrefix = "status_";
	public static final String issueTypePrefix = "issueType_";
	
	private static Logger log = Logger.getLogger(AnyIssueConditionFactory.class);
	
	public AnyIssueConditionFactory(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	/**
	 * Adds these values to the parameter map passed:
	 * <dl>
	 * <dt>issueTypes</dt> <dd>the list of all issuetypes (objects)</dd>
	 * <dt>statuses</dt> <dd>the list of all statuses (objects)</dd>
	 * <dt>stringGeneralizedFields</dt> <dd>the general purpose text fields and selection fields</dd>
	 * </dl>
	 */
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		getCommonParamsForInput(velocityParams);
		
		// Every issue type and status is offered, so the template can mark the selected ones
		// against the selected lists built by the view method.
		velocityParams.put("issueTypes", Collections.unmodifiableCollection(constantsManager.getAllIssueTypeObjects()));
		velocityParams.put("statuses", Collections.unmodifiableCollection(constantsManager.getStatusObjects()));
		
		// add all string or generalized field
		velocityParams.put("stringGeneralizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralPurposeTextGeneralizedFieldsAndSelection(null)));
		
		WorkflowToolbox.addMathParserFields(velocityParams, 0);
	}

	/**
	 * Adds the input parameters and the view parameters of the saved descriptor.
	 */
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Both calls write into one map, so any key written by both methods keeps the view value,
		// because the view method runs second.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		
		String commaSeparatedIssueTypesIds = (String) descriptor.getArgs().get("issueTypes");
		String commaSeparatedStatusesIds = (String) descriptor.getArgs().get("statuses");
		
		// Ids that no longer resolve to an issue type or status are dropped by the null checks
		// below and so are not shown.
		Collection<String> selectedIssueTypesIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedIssueTypesIds);
		Collection<String> selectedStatusesIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedStatusesIds);

		List<IssueType> selectedIssueTypes = new LinkedList<IssueType>();
		List<Status> selectedStatuses = new LinkedList<Status>();
		
		for(String issueTypeId : selectedIssueTypesIds) {
			IssueType issueType = constantsManager.getIssueTypeObject(issueTypeId);
			if(issueType!=null)
				selectedIssueTypes.add(issueType);
		}
		
		for(String statusId : selectedStatusesIds) {
			Status status = constantsManager.getStatusObject(statusId);
			if(status!=null)
				selectedStatuses.add(status);
		}
		
		String idFieldContainingIssueKey = (String) descriptor.getArgs().get("fieldContainingIssueKey");
		// The stored field id is wrapped in a GeneralizedField object for the template instead of
		// being passed on as a raw string.
		velocityParams.put("fieldContainingIssueKey", new GeneralizedField(idFieldContainingIssueKey));
		
		velocityParams.put("selectedIssueTypes", Collections.unmodifiableCollection(selectedIssueTypes));
		velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
		String refinedProjectCondition = (String) descriptor.getArgs().get("projectCondition");
		velocityParams.put("projectCondition", refinedProjectCondition);

		String restOfIssueTypesAreAllowed = (String) descriptor.getArgs().get("restOfIssueTypesAreAllowed");
		String restOfStatusesAreAllowed = (String) descriptor.getArgs().get("restOfStatusesAreAllowed");
		String minInc = (String) descriptor.getArgs().get("minInc");
		String maxInc = (String) descriptor.getArgs().get("maxInc");
		
		// These defaults match the ones processCondition applies when an argument is missing.
		if(restOfIssueTypesAreAllowed==null)
			restOfIssueTypesAreAllowed="false";
		if(restOfStatusesAreAllowed==null)
			restOfStatusesAreAllowed="false";
		
		if(minInc==null)
			minInc="1";
		if(maxInc==null)
			maxInc="9999";
		
		String restOfFieldValuesAreAllowed = (String) descriptor.getArgs().get("restOfFieldValuesAreAllowed");

		// An absent flag is shown as unchecked ("false").
		if(restOfFieldValuesAreAllowed==null)
			restOfFieldValuesAreAllowed="false";
		
		String expression =  (String) descriptor.getArgs().get("expression");

		String expressionWithNames;

		if((expression!=null) && (!expression.trim().isEmpty())) {
			// The result is shown under expressionWithNames, while the raw expression is kept
			// under expression for editing; this call is made only for a non-blank expression.
			expressionWithNames = ParsingService.verifyExpressionWithoutHTML(0, 0, 2, expression, 1, 1);
		} else {
			// A null or blank expression is normalised to "", so the template always receives
			// non-null strings for both keys.
			expression = "";
			expressionWithNames = "";
		}

		velocityParams.put("expression", expression);
		velocityParams.put("expressionWithNames", expressionWithNames);

		velocityParams.put("restOfIssueTypesAreAllowed", restOfIssueTypesAreAllowed);
		velocityParams.put("restOfStatusesAreAllowed", restOfStatusesAreAllowed);
		velocityParams.put("minInc", minInc);
		velocityParams.put("maxInc", maxInc);
		velocityParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
	}

	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		// Common parameters go in first, and the keys specific to this condition are added on top
		// of them.
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		Collection<String> paramIds = params.keySet();
		StringBuffer issueTypesIds = new StringBuffer();
		StringBuffer statusIds = new StringBuffer();
		String minInc, maxInc;
		
		// Default values
		try { minInc = extractSingleParam(params, "minInc"); } catch (IllegalArgumentException e) {	minInc = "1"; }
		try { maxInc = extractSingleParam(params, "maxInc"); } catch (IllegalArgumentException e) { maxInc = "9999"; }
		// These flags come from checkboxes: a parameter that is present means "true" and an absent
		// one leaves "false", so saved descriptors always hold an explicit value.
		String restOfIssueTypesAreAllowed = "false"; 
		String restOfStatusesAreAllowed = "false";
		String restOfFieldValuesAreAllowed = "false";
			
		for(String element : paramIds) {
			// The pattern is a prefix match; for example, "issueType_3" contributes "3," to the
			// list.
			if(element.matches("^"+issueTypePrefix+".*"))
				issueTypesIds.append(element.substring(issueTypePrefix.length(), element.length())+",");
			else if(element.matches("^"+statusPrefix+".*"))
				statusIds.append(element.substring(statusPrefix.length(), element.length())+",");
			else if(element.equals("restOfIssueTypesAreAllowed"))
				restOfIssueTypesAreAllowed = "true";
			else if(element.equals("restOfStatusesAreAllowed"))
				restOfStatusesAreAllowed = "true";
			else if(element.equals("restOfFieldValuesAreAllowed"))
				restOfFieldValuesAreAllowed = "true";
		}
		
		String refinedIssueTypes = "", refinedStatus = "";
			
		// The trailing comma is removed, so "1,3," becomes "1,3"; with nothing selected the
		// argument is "", which stores an empty id list.
		if(issueTypesIds.length() > 0)
			refinedIssueTypes = issueTypesIds.substring(0, issueTypesIds.length()-1);
		if(statusIds.length() > 0)
			refinedStatus = statusIds.substring(0, statusIds.length()-1);
	
		refinedParams.put("issueTypes", refinedIssueTypes);
		refinedParams.put("statuses", refinedStatus);
		// Unlike minInc and maxInc, these arguments get no default here, so an
		// IllegalArgumentException from extractSingleParam reaches the caller.
		refinedParams.put("fieldContainingIssueKey", extractSingleParam(params, "fieldContainingIssueKey"));
		refinedParams.put("projectCondition", extractSingleParam(params, "projectCondition"));
		
		refinedParams.put("minInc", minInc);
		refinedParams.put("maxInc", maxInc);
		refinedParams.put("restOfIssueTypesAreAllowed", restOfIssueTypesAreAllowed);
		refinedParams.put("restOfStatusesAreAllowed", restOfStatusesAreAllowed);
		refinedParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
		refinedParams.put("expression", extractSingleParam(params, "expression"));
			
		return refinedParams;
	}
}
