/*
 * Builds the configuration screens of the link-creating post-function and turns submitted form
 * values into the string arguments that IssueLinkCreatorFunction reads at transition time.
 * getDescriptorParams flattens the form, splitting the combined link type choice such as
 * "inward_10" into separate inward and outward id arguments. Inputs unused by the chosen mode are
 * stored as "0" or empty. getVelocityParamsForView reads those arguments back, applies the same
 * defaults as the post-function, rebuilds direction and link type, and parses stored JQL to report
 * errors. The edit screen combines the input choice lists with these view values.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IssueLinkCreatorFunctionFactory extends AbstractPostfunctionFactory
											 implements WorkflowPluginFunctionFactory {
	/**
	 * Values stored under "operation"; they match the literals that IssueLinkCreatorFunction
	 * compares against when choosing how to pair issues.
	 */
	static final String OPERATION_ALL_TO_ALL = "all_to_all";
	static final String OPERATION_ONE_TO_ONE = "one_to_one";
	private static Logger log = Logger.getLogger(IssueLinkCreatorFunctionFactory.class);
	private final IssueLinkTypeManager issueLinkTypeManager;
    private final JqlQueryParser parser;
    /**
     * Shown instead of a localized parser message when parseQuery throws IllegalArgumentException
     * rather than JqlParseException.
     */
    private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";
	
	public IssueLinkCreatorFunctionFactory(IssueLinkTypeManager issueLinkTypeManager, JqlQueryParser parser, PluginLicenseManager licenseManager) {
		// Registers the shared conditional-execution and run-as options with the base class
		// alongside the license manager.
		super(new OptionalParameter[]{
			OptionalParameter.CONDITIONAL_EXECUTION,
			OptionalParameter.RUN_AS
		}, licenseManager);
		this.issueLinkTypeManager = issueLinkTypeManager;
        this.parser = parser;
	}
	
	// GETTING INPUTS
	
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {		
		getCommonParamsForInput(velocityParams);
		// Adds parser field data for the input screen before this function's own choice lists are
		// put into the same map.
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
		
		// The full field list prepared by the common step is exposed again under the key
		// generalizedFields.
		velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
		// Both choice lists are wrapped read-only before reaching the template.
		velocityParams.put("issueLinkTypes", Collections.unmodifiableCollection(issueLinkTypeManager.getIssueLinkTypes()));
		velocityParams.put("stringGeneralizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralPurposeTextGeneralizedFieldsAndSelection(null)));
	}

	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Input lists are added first and the stored configuration is then written into the same
		// map, so the edit screen gets both the available choices and the current selection.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
		
		String operation = (String)descriptor.getArgs().get("operation");
		// Same default as in execute, so configurations saved without this key are shown the way
		// they run.
		if (operation == null) {
			operation = "all_to_all";
		}
        String selectedInwardIssueLinkTypeId = (String)descriptor.getArgs().get("selectedInwardIssueLinkTypeId");
        String selectedOutwardIssueLinkTypeId = (String)descriptor.getArgs().get("selectedOutwardIssueLinkTypeId");
        Long selectedIssueLinkTypeId;
        String direction;
        // getDescriptorParams leaves the unused direction empty, so a non-empty inward id means
        // inward and otherwise the outward id is used. Example: stored inward "10" and outward ""
        // give link type 10 with direction inward.
        if ( !selectedInwardIssueLinkTypeId.equals("")) {
        	selectedIssueLinkTypeId = Long.valueOf(selectedInwardIssueLinkTypeId);
        	direction = "inward";
		} else {
        	selectedIssueLinkTypeId = Long.valueOf(selectedOutwardIssueLinkTypeId);
        	direction = "outward";
        }
        IssueLinkType selectedIssueLinkType = issueLinkTypeManager.getIssueLinkType(selectedIssueLinkTypeId);
        String typeOfInput = (String)descriptor.getArgs().get("typeOfInput");
		if (typeOfInput == null) {
			typeOfInput = "field";
		}
        // Defaults for the mode not in use: "0" for the field id and empty strings for the query
        // renderings and parse error, so the template gets every key whichever mode is stored.
        String idFieldContainingIssueKey = "0";
        String jqlQuery = "";
        String jqlQueryWithLiterals = "";
    	String jqlQueryWithNames = "";
    	String parseError = "";
        if (typeOfInput.equals("field")) {
			idFieldContainingIssueKey = (String)descriptor.getArgs().get("fieldContainingIssueKey");
        } else if (typeOfInput.equals("jql")) {
        	jqlQuery = (String)descriptor.getArgs().get("jqlQuery");
        	if(jqlQuery != null) {
        		// The query is normalised before the two renderings are derived; only the literal
        		// rendering is handed to the parser, while the other is put into the map for
        		// display.
        		jqlQuery = StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery);
        		jqlQueryWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 3);
        		jqlQueryWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 4);
        		// Queries flagged by this helper are not parsed here, so their parse error stays
        		// empty.
        		if( !StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQuery)) {
            		try{
                        parser.parseQuery(jqlQueryWithLiterals);
                    } catch (final JqlParseException e) {
                        final I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                        final JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
                        parseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);
                    } catch (IllegalArgumentException e) {
                    	parseError = IllegalArgumentParseError;
                    }
            	}
        	}else{ 
        		// A JQL mode with no stored query is shown as an empty query.
        		jqlQuery = "";
        	}
        }

        String typeOfInputForReferenceEnd = (String)descriptor.getArgs().get("typeOfInputForReferenceEnd");
		if (typeOfInputForReferenceEnd == null) {
			typeOfInputForReferenceEnd = "currentIssue";
		}
        
		String idFieldForReferenceEnd = "0";
		String jqlQueryForReferenceEnd = "";
		String jqlQueryForReferenceEndWithLiterals="";
		String jqlQueryForReferenceEndWithNames="";
		String jqlQueryForReferenceParseError = "";
    	// Mirrors the opposite-end handling above; the current-issue mode needs no extra values
    	// and keeps the defaults.
    	if (typeOfInputForReferenceEnd.equals("issuesInField")) {
			idFieldForReferenceEnd = (String)descriptor.getArgs().get("fieldForReferenceEnd");
        } else if (typeOfInputForReferenceEnd.equals("issuesJQLSelected")) {
        	jqlQueryForReferenceEnd = (String)descriptor.getArgs().get("jqlQueryForReferenceEnd");
        	if(jqlQueryForReferenceEnd != null) {
        		jqlQueryForReferenceEnd = StringToolbox.perfectJQLQueryInConfigurationTime(jqlQueryForReferenceEnd);
        		jqlQueryForReferenceEndWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQueryForReferenceEnd, 3);
        		jqlQueryForReferenceEndWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQueryForReferenceEnd, 4);
        		if( !StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQueryForReferenceEnd)) {
            		try{
            			parser.parseQuery(jqlQueryForReferenceEndWithLiterals);
                    } catch (final JqlParseException e) {
                        final I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                        final JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
                        jqlQueryForReferenceParseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);
                    } catch (IllegalArgumentException e) {
                    	jqlQueryForReferenceParseError = IllegalArgumentParseError;
                    }
            	}
        	}else{ 
        		jqlQueryForReferenceEnd = "";
        	}
        }
        
		// Every key is set on each call, including those for unused modes, which carry the
		// defaults above.
		velocityParams.put("operation", operation);
		velocityParams.put("direction", direction);
        velocityParams.put("selectedIssueLinkType", selectedIssueLinkType);
        velocityParams.put("typeOfInput", typeOfInput);
        // The field id is wrapped so the template receives a GeneralizedField, built from "0" when
        // no field is used.
        velocityParams.put("fieldContainingIssueKey", new GeneralizedField(idFieldContainingIssueKey));
        velocityParams.put("jqlQuery", jqlQuery);
        velocityParams.put("jqlQueryWithLiterals", jqlQueryWithLiterals);
        velocityParams.put("jqlQueryWithNames", jqlQueryWithNames);
        velocityParams.put("parseError", parseError);
        velocityParams.put("typeOfInputForReferenceEnd", typeOfInputForReferenceEnd);
        velocityParams.put("fieldForReferenceEnd", new GeneralizedField(idFieldForReferenceEnd));
        velocityParams.put("jqlQueryForReferenceEnd", jqlQueryForReferenceEnd);
        velocityParams.put("jqlQueryForReferenceEndWithLiterals", jqlQueryForReferenceEndWithLiterals);
        velocityParams.put("jqlQueryForReferenceEndWithNames", jqlQueryForReferenceEndWithNames);
        velocityParams.put("jqlQueryForReferenceParseError", jqlQueryForReferenceParseError);
	}
	
	/**
	 * Converts the submitted form into descriptor arguments. extractSingleParam is not guarded for
	 * operation, selectedIssueLinkType, typeOfInput or typeOfInputForReferenceEnd, so a missing
	 * one propagates its IllegalArgumentException. The field and query inputs are guarded and fall
	 * back to defaults.
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {		
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		String operation = extractSingleParam(params, "operation");
        String issueLinkTypeId = extractSingleParam(params, "selectedIssueLinkType");
        String selectedInwardIssueLinkTypeId = "";
        String selectedOutwardIssueLinkTypeId = "";
        // The combined choice carries both direction and id: "outward_42" gives outward id "42"
        // and inward "". Any other value leaves both ids empty and is only logged.
        if (issueLinkTypeId.matches("inward_[0-9]+")) {
			selectedInwardIssueLinkTypeId = issueLinkTypeId.replaceFirst("inward_", "");
		} else if (issueLinkTypeId.matches("outward_[0-9]+")) {
			selectedOutwardIssueLinkTypeId = issueLinkTypeId.replaceFirst("outward_", "");
		} else {
			log.error("Invalid selected issuelinktype " + issueLinkTypeId);
		}
        String typeOfInput = extractSingleParam(params, "typeOfInput");
        String fieldContainingIssueKey;
        String jqlQuery;
        // Any value other than "field" is handled as JQL mode here; only the input of the chosen
        // mode is kept and the other is reset.
        if (typeOfInput.equals("field")) {
        	try{	fieldContainingIssueKey = extractSingleParam(params, "fieldContainingIssueKey"); } 
			catch (IllegalArgumentException e) { 
				fieldContainingIssueKey = "0";
				log.debug("Parameter \"selectedGeneralizedField\" not initialized.");
			}
			jqlQuery = "";
        } else {
        	// The query is trimmed before storage; a missing one becomes an empty query.
        	try{ jqlQuery = extractSingleParam(params, "jqlQuery").trim(); }
			catch (IllegalArgumentException e) { 
				jqlQuery = "";
				log.debug("Parameter \"textToBeParsed\" not initialized.");
			}
			fieldContainingIssueKey = "0";
        }
        
        String typeOfInputForReferenceEnd = extractSingleParam(params, "typeOfInputForReferenceEnd");
        String fieldForReferenceEnd = "0";
        String jqlQueryForReferenceEnd = "";
		// Written first with defaults; the puts near the end overwrite these keys with the values
		// the branches below extract.
		refinedParams.put("typeOfInputForReferenceEnd", typeOfInputForReferenceEnd);
		refinedParams.put("fieldForReferenceEnd", fieldForReferenceEnd);
		refinedParams.put("jqlQueryForReferenceEnd", jqlQueryForReferenceEnd);
		// When a guarded extraction fails, the default "0" field id or empty query remains.
		if (typeOfInputForReferenceEnd.equals("issuesInField")) {
        	try{	fieldForReferenceEnd = extractSingleParam(params, "fieldForReferenceEnd"); } 
			catch (IllegalArgumentException e) { 
				log.debug("Parameter \"fieldForReferenceEnd\" not initialized.");
			}
		} else if (typeOfInputForReferenceEnd.equals("issuesJQLSelected")) {
			try{ jqlQueryForReferenceEnd = extractSingleParam(params, "jqlQueryForReferenceEnd"); }
			catch (IllegalArgumentException e) { 
				log.debug("Parameter \"jqlQueryForReferenceEnd\" not initialized.");
			}
		}
        
		refinedParams.put("operation", operation);
		refinedParams.put("selectedInwardIssueLinkTypeId", selectedInwardIssueLinkTypeId);
		refinedParams.put("selectedOutwardIssueLinkTypeId", selectedOutwardIssueLinkTypeId);
		// typeOfInput is read from the form again here rather than reused from the variable above.
		refinedParams.put("typeOfInput", extractSingleParam(params, "typeOfInput"));
		refinedParams.put("fieldContainingIssueKey", fieldContainingIssueKey);
		// Both stored queries pass through the same normalising helper that the view applies
		// before it parses them.
		refinedParams.put("jqlQuery", StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery));
		refinedParams.put("typeOfInputForReferenceEnd", typeOfInputForReferenceEnd);
		refinedParams.put("fieldForReferenceEnd", fieldForReferenceEnd);
		refinedParams.put("jqlQueryForReferenceEnd", StringToolbox.perfectJQLQueryInConfigurationTime(jqlQueryForReferenceEnd));
		
		return refinedParams;
	}	
}
