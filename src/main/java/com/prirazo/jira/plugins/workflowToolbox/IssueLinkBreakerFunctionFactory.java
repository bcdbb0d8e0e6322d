/*
 * Supplies the configuration screens and stored arguments for a workflow post-function that picks
 * issue links by inward or outward link type, issue type and status, with an optional same-project
 * flag, a reference end and an optional opposite-end filter, each end given as the current issue,
 * a field or a JQL query. getDescriptorParams turns the submitted form into flat string arguments,
 * mostly comma-separated id lists and "true"/"false" flags. getVelocityParamsForView reads those
 * arguments back, splits the lists, resolves them to objects and checks the stored JQL. The edit
 * screen calls the input step first and the view step second, so it gets both the full option
 * lists and the current selections.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class IssueLinkBreakerFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory
{
	/**
	 * Form checkboxes are named with these prefixes followed by an id, for example "status_3".
	 * getDescriptorParams strips the prefix by its length, so each constant must agree with the
	 * literal pattern it tests against.
	 */
	public static final String statusPrefix = "status_";
	public static final String issueTypePrefix = "issueType_";
	public static final String inwardLinkPrefix = "inward_";
	public static final String outwardLinkPrefix = "outward_";
    private static Logger log = Logger.getLogger(IssueLinkBreakerFunctionFactory.class);
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final JqlQueryParser parser;
    /**
     * Shown as the parse error when the JQL parser throws IllegalArgumentException rather than a
     * JqlParseException.
     */
    private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";
    
    public IssueLinkBreakerFunctionFactory(IssueLinkTypeManager issueLinkTypeManager, JqlQueryParser parser,
    		PluginLicenseManager licenseManager)
    {
    	// Declares conditional execution and run-as as the optional settings this function
    	// supports and hands the license manager to the shared base.
    	super(new OptionalParameter[] {OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS}, licenseManager);
    	this.issueLinkTypeManager = issueLinkTypeManager;
    	this.parser = parser;
    }

	/**
	 * Fills the option lists the input form offers: every link type, issue type and status, plus
	 * the generalized fields. Each collection is wrapped read-only before the template gets it.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) 
	{
		getCommonParamsForInput(velocityParams);
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
		velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
		velocityParams.put("stringGeneralizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects(1)));
		velocityParams.put("issueLinkTypes", Collections.unmodifiableCollection(this.issueLinkTypeManager.getIssueLinkTypes()));
		velocityParams.put("issueTypes", Collections.unmodifiableCollection(this.constantsManager.getAllIssueTypeObjects()));
		velocityParams.put("statuses", Collections.unmodifiableCollection(this.constantsManager.getStatusObjects()));
		
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Input runs first so the view step can add the saved selections on top of the full option
		// lists in the same map.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// Rebuilds the template values from the stored descriptor arguments that
		// getDescriptorParams wrote, turning id lists back into objects and JQL into display forms
		// with any parse error.
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		Collection<Long> selectedInwardLinkTypesIds = this.getSelectedLinkTypesIds(descriptor, "inwardIssueLinkTypes");
		Collection<Long> selectedOutwardLinkTypesIds = this.getSelectedLinkTypesIds(descriptor, "outwardIssueLinkTypes");
		Collection<String> selectedIssueTypesIds = this.getSelectedIssueTypesIds(descriptor);
		Collection<String> selectedStatusesIds = this.getSelectedStatusesIds(descriptor);
		String typeOfInputForReferenceEnd = (String) descriptor.getArgs().get("typeOfInputForReferenceEnd");
		// Arguments saved without a reference end type fall back to the current issue, so neither
		// the field nor the JQL branch runs.
		if (typeOfInputForReferenceEnd == null)
			typeOfInputForReferenceEnd = "currentIssue";
		// Placeholder field id and empty query strings keep the template values defined whichever
		// input type is chosen.
		String idFieldForReferenceEnd = "0";
		String jqlQueryForReferenceEnd = "";
		String jqlQueryForReferenceEndWithLiterals = "";
		String jqlQueryForReferenceEndWithNames = "";
		String jqlQueryForReferenceParseError = "";
		if (typeOfInputForReferenceEnd.equals("issuesInField"))
		{
			idFieldForReferenceEnd =  (String) descriptor.getArgs().get("fieldForReferenceEnd");
		}
		else if (typeOfInputForReferenceEnd.equals("issuesJQLSelected"))
		{
			jqlQueryForReferenceEnd = (String) descriptor.getArgs().get("jqlQueryForReferenceEnd");
			if (jqlQueryForReferenceEnd != null) 
			{
				// The stored query is passed through the same configuration-time clean-up that
				// getDescriptorParams used when saving, and then rendered twice: one copy is
				// parsed and the other is only put into the template.
				jqlQueryForReferenceEnd = StringToolbox.perfectJQLQueryInConfigurationTime(jqlQueryForReferenceEnd);
				jqlQueryForReferenceEndWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQueryForReferenceEnd, 3);
				jqlQueryForReferenceEndWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQueryForReferenceEnd, 4);
				// Some queries are marked to skip parsing at configuration time; then the error
				// string stays empty.
				if (!StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQueryForReferenceEnd))
				{
	    			try{
	    				// Only a syntax check, and the parsed query is thrown away. A
	    				// JqlParseException becomes a message in the current user's language,
	    				// while IllegalArgumentException maps to the fixed message, so a bad query
	    				// still renders with an error instead of breaking the page.
	    				parser.parseQuery(jqlQueryForReferenceEndWithLiterals);
	    			}
	    			catch(JqlParseException e)
	    			{
	    				I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
	    				JqlParseErrorMessage jqlParseErrorMessage =	e.getParseErrorMessage();
	    				jqlQueryForReferenceParseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);			
	    			}
	    			catch(IllegalArgumentException e)
	    			{
	    				jqlQueryForReferenceParseError = IllegalArgumentParseError;
	    			}
				}
			}
			else
				jqlQueryForReferenceEnd = ""; 
		}
		
		// No default here: the opposite end type may be null, or "" when filtering was off at save
		// time. Both match neither branch, so the placeholder values below are kept.
		String typeOfInputForOppositeEnd = (String) descriptor.getArgs().get("typeOfInputForOppositeEnd");
		String idFieldForOppositeEnd = "0";
		String jqlQueryForOppositeEnd = "";
		String jqlQueryForOppositeEndWithLiterals = "";
		String jqlQueryForOppositeEndWithNames = "";
		String jqlQueryForOppositeParseError = "";
		if (typeOfInputForOppositeEnd != null)
		{
			if (typeOfInputForOppositeEnd.equals("issuesInField"))
			{
				idFieldForOppositeEnd =  (String) descriptor.getArgs().get("fieldForOppositeEnd");
	
			}
			else if (typeOfInputForOppositeEnd.equals("issuesJQLSelected"))
			{
				jqlQueryForOppositeEnd = (String) descriptor.getArgs().get("jqlQueryForOppositeEnd");
				if (jqlQueryForOppositeEnd != null) 
				{
					jqlQueryForOppositeEnd = StringToolbox.perfectJQLQueryInConfigurationTime(jqlQueryForOppositeEnd);
					jqlQueryForOppositeEndWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQueryForOppositeEnd, 3);
					jqlQueryForOppositeEndWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQueryForOppositeEnd, 4);
					if (!StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQueryForOppositeEnd))
					{
		    			try{
		    				parser.parseQuery(jqlQueryForOppositeEndWithLiterals);
		    			}
		    			catch(JqlParseException e)
		    			{
		    				I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
		    				JqlParseErrorMessage jqlParseErrorMessage =	e.getParseErrorMessage();
		    				jqlQueryForOppositeParseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);			
		    			}
		    			catch(IllegalArgumentException e)
		    			{
		    				jqlQueryForOppositeParseError = IllegalArgumentParseError;
		    			}
					}
				}
				else
					jqlQueryForOppositeEnd = ""; 
			}
		}
		// Ids are resolved one by one in their stored order, so the template lists selections in
		// the order the ids were saved.
		List<IssueLinkType> selectedInwardIssueLinkTypes = new LinkedList<IssueLinkType>();
		List<IssueLinkType> selectedOutwardIssueLinkTypes = new LinkedList<IssueLinkType>();
		List<IssueType> selectedIssueTypes = new LinkedList<IssueType>();
		List<Status> selectedStatuses= new LinkedList<Status>(); 

		for (Long issueLinkTypeId: selectedInwardLinkTypesIds)
			selectedInwardIssueLinkTypes.add(this.issueLinkTypeManager.getIssueLinkType(issueLinkTypeId));
		
		for (Long issueLinkTypeId: selectedOutwardLinkTypesIds)
			selectedOutwardIssueLinkTypes.add(this.issueLinkTypeManager.getIssueLinkType(issueLinkTypeId));
		
		for (String issueTypeId: selectedIssueTypesIds)
			selectedIssueTypes.add(this.constantsManager.getIssueTypeObject(issueTypeId));
		
		for (String statusId: selectedStatusesIds)
			selectedStatuses.add(this.constantsManager.getStatusObject(statusId));

		velocityParams.put("typeOfInputForReferenceEnd", typeOfInputForReferenceEnd);
		velocityParams.put("fieldForReferenceEnd", new GeneralizedField(idFieldForReferenceEnd));
		velocityParams.put("jqlQueryForReferenceEnd", jqlQueryForReferenceEnd);
		velocityParams.put("jqlQueryForReferenceEndWithLiterals", jqlQueryForReferenceEndWithLiterals);
		velocityParams.put("jqlQueryForReferenceEndWithNames", jqlQueryForReferenceEndWithNames);
		velocityParams.put("jqlQueryForReferenceParseError", jqlQueryForReferenceParseError);
		velocityParams.put("selectedIssueTypes", Collections.unmodifiableCollection(selectedIssueTypes));
		velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
		velocityParams.put("selectedInwardIssueLinkTypes", Collections.unmodifiableCollection(selectedInwardIssueLinkTypes));
		velocityParams.put("selectedOutwardIssueLinkTypes", Collections.unmodifiableCollection(selectedOutwardIssueLinkTypes));
		// The flags are passed through as the stored "true"/"false" strings, not converted to
		// booleans.
		velocityParams.put("sameProject", (String) descriptor.getArgs().get("sameProject"));
		velocityParams.put("enableOppositeEndFiltering", (String) descriptor.getArgs().get("enableOppositeEndFiltering"));
		velocityParams.put("typeOfInputForOppositeEnd", typeOfInputForOppositeEnd);
		velocityParams.put("fieldForOppositeEnd", new GeneralizedField(idFieldForOppositeEnd));
		velocityParams.put("jqlQueryForOppositeEnd", jqlQueryForOppositeEnd);
		velocityParams.put("jqlQueryForOppositeEndWithLiterals", jqlQueryForOppositeEndWithLiterals);
		velocityParams.put("jqlQueryForOppositeEndWithNames", jqlQueryForOppositeEndWithNames);
		velocityParams.put("jqlQueryForOppositeParseError", jqlQueryForOppositeParseError);

		
	}


	/**
	 * Splits a comma-separated argument such as "10000,10001" into [10000, 10001]. An empty string
	 * gives an empty collection, and a token that is not a whole number makes Long.valueOf throw
	 * NumberFormatException.
	 */
	private Collection<Long> getSelectedLinkTypesIds(FunctionDescriptor descriptor, String param)
	{
		Collection<Long> selectedIssueLinkTypesIds = new LinkedList<Long>();
		String issueLinkTypes = (String) descriptor.getArgs().get(param);	
		StringTokenizer st = new StringTokenizer(issueLinkTypes,",");
		while(st.hasMoreTokens())
			selectedIssueLinkTypesIds.add(Long.valueOf(st.nextToken()));
		return selectedIssueLinkTypesIds;
	}
	
	/**
	 * Same split as for link types, but issue type ids stay strings because the constants manager
	 * looks them up by string.
	 */
	private Collection<String> getSelectedIssueTypesIds(FunctionDescriptor descriptor)
	{
		Collection<String> selectedIssueTypesIds = new LinkedList<String>();
		String issueTypes = (String) descriptor.getArgs().get("issueTypes");	
		StringTokenizer st = new StringTokenizer(issueTypes,",");
		while(st.hasMoreTokens())
			selectedIssueTypesIds.add(st.nextToken());
		return selectedIssueTypesIds;
	}
	
	/**
	 * Splits the stored status list the same way; ids stay strings for getStatusObject.
	 */
	private Collection<String> getSelectedStatusesIds(FunctionDescriptor descriptor)
	{
		Collection<String> selectedStatusesIds = new LinkedList<String>();
		String statuses = (String) descriptor.getArgs().get("statuses");	
		StringTokenizer st = new StringTokenizer(statuses,",");
		while(st.hasMoreTokens())
			selectedStatusesIds.add(st.nextToken());
		return selectedStatusesIds;
	}
	
	/**
	 * Converts the submitted form map into the string arguments stored on the descriptor, starting
	 * from the common arguments the base class extracts.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) 
	{

		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

		// Checkbox flags start as "false" and become "true" only if their key is present in the
		// submitted map.
		String sameProject = "false";
		String enableOppositeEndFiltering = "false";
		
		// The reference end type is read without a guard, so any exception from extracting it
		// propagates. Only the dependent field and query reads below are caught.
		String typeOfInputForReferenceEnd = this.extractSingleParam(params, "typeOfInputForReferenceEnd");
		String fieldForReferenceEnd = "0";
		String jqlQueryForReferenceEnd = "";
		if (typeOfInputForReferenceEnd.equals("issuesInField"))
		{	
			// If extracting the field throws IllegalArgumentException, the "0" placeholder is kept
			// and only a debug message is logged.
			try
			{
				fieldForReferenceEnd = this.extractSingleParam(params, "fieldForReferenceEnd");
			}
			catch (IllegalArgumentException e)
			{
				log.debug("Parameter \"fieldForReferenceEnd\" not initialized.");
			}
		}
		else if (typeOfInputForReferenceEnd.equals("issuesJQLSelected"))
		{
			try
			{
				jqlQueryForReferenceEnd = this.extractSingleParam(params, "jqlQueryForReferenceEnd");
			}
			catch (IllegalArgumentException e)
			{
				log.debug("Parameter \"jqlQueryForReferenceEnd\" not initialized.");
			}
			
		}
		Collection<String> paramIds = params.keySet();

		StringBuffer issueTypesIds = new StringBuffer();
		StringBuffer inwardIssueLinkTypesIds = new StringBuffer();
		StringBuffer outwardIssueLinkTypesIds = new StringBuffer();
		StringBuffer statusIds = new StringBuffer();
		// Every key in the form map is sorted by prefix into the id lists. For example, keys
		// "inward_10000" and "inward_10001" add "10000," and "10001,", in whatever order the map's
		// key set yields them.
		for (String element: paramIds)
		{
			
			if (element.matches("^inward_.*"))
			{
				inwardIssueLinkTypesIds.append(element.substring(inwardLinkPrefix.length(), element.length()) + ",");
			}
			else if (element.matches("^outward_.*"))
			{
				outwardIssueLinkTypesIds.append(element.substring(outwardLinkPrefix.length(), element.length()) + ",");
			}
			else if (element.matches("^issueType_.*"))
			{
				issueTypesIds.append(element.substring(issueTypePrefix.length(), element.length()) + ",");
			}
			else if (element.matches("^status_.*"))
			{
				statusIds.append(element.substring(statusPrefix.length(), element.length()) + ",");
			}
			else if (element.equals("sameProject"))
				sameProject = "true";
			else if (element.equals("enableOppositeEndFiltering"))
				enableOppositeEndFiltering = "true";
		}
		
		String inwardRefinedIssueLinkTypes = "";
		String outwardRefinedIssueLinkTypes = "";
		String refinedIssueTypes = "";
		String refinedStatus = ""; 
		
		
		// Drops the trailing comma: "10000,10001," becomes "10000,10001". An empty buffer stays
		// "", which the view step reads back as no selection.
		if (inwardIssueLinkTypesIds.length() > 0)
			inwardRefinedIssueLinkTypes = inwardIssueLinkTypesIds.substring(0, inwardIssueLinkTypesIds.length() - 1);
		if (outwardIssueLinkTypesIds.length() > 0)
			outwardRefinedIssueLinkTypes = outwardIssueLinkTypesIds.substring(0, outwardIssueLinkTypesIds.length() - 1);
		
		if (issueTypesIds.length() > 0)
			refinedIssueTypes = issueTypesIds.substring(0, issueTypesIds.length() - 1);
		if (statusIds.length() > 0)
			refinedStatus = statusIds.substring(0, statusIds.length() - 1);
		
		
		String typeOfInputForOppositeEnd = "";
		String fieldForOppositeEnd = "0";
		String jqlQueryForOppositeEnd = "";
		// Opposite-end inputs are read only when filtering is enabled; otherwise the type stays ""
		// and the field and query keep their placeholders, which the view step then leaves alone.
		if (enableOppositeEndFiltering.equals("true"))
		{
			typeOfInputForOppositeEnd = this.extractSingleParam(params, "typeOfInputForOppositeEnd");
			if (typeOfInputForOppositeEnd.equals("issuesInField"))
			{	
				try
				{
					fieldForOppositeEnd = this.extractSingleParam(params, "fieldForOppositeEnd");
				}
				catch (IllegalArgumentException e)
				{
					log.debug("Parameter \"fieldForOppositeEnd\" not initialized.");
				}
			}
			else if (typeOfInputForOppositeEnd.equals("issuesJQLSelected"))
			{
				try
				{
					jqlQueryForOppositeEnd = this.extractSingleParam(params, "jqlQueryForOppositeEnd");
				}
				catch (IllegalArgumentException e)
				{
					log.debug("Parameter \"jqlQueryForOppositeEnd\" not initialized.");
				}
				
			}
		}
		
		refinedParams.put("typeOfInputForReferenceEnd", typeOfInputForReferenceEnd);
		refinedParams.put("fieldForReferenceEnd", fieldForReferenceEnd);
		// Both queries get the same configuration-time clean-up before storage that the view step
		// repeats when reading them back.
		refinedParams.put("jqlQueryForReferenceEnd", StringToolbox.perfectJQLQueryInConfigurationTime(jqlQueryForReferenceEnd));
		refinedParams.put("inwardIssueLinkTypes", inwardRefinedIssueLinkTypes);
		refinedParams.put("outwardIssueLinkTypes", outwardRefinedIssueLinkTypes);
		refinedParams.put("issueTypes",refinedIssueTypes);
		refinedParams.put("statuses", refinedStatus);
		refinedParams.put("sameProject", sameProject);
		refinedParams.put("enableOppositeEndFiltering", enableOppositeEndFiltering);
		refinedParams.put("typeOfInputForOppositeEnd", typeOfInputForOppositeEnd);
		refinedParams.put("fieldForOppositeEnd", fieldForOppositeEnd);
		refinedParams.put("jqlQueryForOppositeEnd",StringToolbox.perfectJQLQueryInConfigurationTime(jqlQueryForOppositeEnd));
		
		return refinedParams;
	}
	

}
