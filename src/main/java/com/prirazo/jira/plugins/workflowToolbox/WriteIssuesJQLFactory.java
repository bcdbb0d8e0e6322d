/*
 * Supplies the configuration screens and stored arguments for the JQL or issue-list writing
 * post-function. Input screens get the common fields plus the formula and generalized-field lists,
 * and edit screens combine input and view data. The view step re-reads the stored arguments and
 * prepares the query in a literal form and a readable form. In JQL mode it also checks the literal
 * form with the JQL parser so that a localized error can be shown. On save, the selection mode and
 * a refined JQL string are written to the descriptor alongside the common parameters.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WriteIssuesJQLFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory { 
	private static Logger log = Logger.getLogger(WriteIssuesJQLFactory.class);
	private final JqlQueryParser parser;
	/**
	 * Shown instead of a parser message when parsing throws IllegalArgumentException.
	 */
	private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";	
	
	public WriteIssuesJQLFactory(JqlQueryParser parser, PluginLicenseManager licenseManager){
		super(new OptionalParameter[]{ OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS, 
				OptionalParameter.ADVANCED_SOURCE, OptionalParameter.ENABLE_EMAIL_NOTIFICATION}, licenseManager, true);
		this.parser = parser;
	}
	
	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		getCommonParamsForInput(velocityParams);
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
		// Must run after getCommonParamsForInput, which fills allGeneralizedFields; if that key is
		// absent, generalizedFields is set to null.
		velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields")); //this assumes that getCommonParams has been called
	}
	
	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Input data is filled first and view data second, so values taken from the stored
		// descriptor are added on top of the input lists.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}
	
	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
		String issueSelectionMode = (String)descriptor.getArgs().get("issueSelectionMode");
		// Descriptors saved without a selection mode are shown as JQL, matching the default used
		// at run time.
		if (issueSelectionMode == null) issueSelectionMode = "jql";
		String jqlQuery = (String)descriptor.getArgs().get("jqlQuery");	
		// Each of these stays empty unless its branch below sets it, so the template always
		// receives all three keys.
		String parseError = ""; String jqlQueryWithNames = ""; String jqlQueryWithLiterals = "";
		if (issueSelectionMode.equals("jql")) { // JQL AS SELECTION MODE
		    jqlQuery = StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery);
			// Only the literal version is parsed; the version with names is built with a different
			// mode argument and is used only for display.
			jqlQueryWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 3); //WE TRANSFORM GENERALIZED FIELDS TO LITERALS TO CHECK IF THE JQL IS CORRECT
			jqlQueryWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 4);	
			// When this check returns true the parse is skipped and parseError stays empty.
			if (!StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQuery)) {	
				try {
					parser.parseQuery(jqlQueryWithLiterals);
				} catch (JqlParseException e) {	      
					final I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
					final JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
					// Localized through the current user's I18nHelper so the view shows the
					// parser's message in that user's language.
					parseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper); 
				} catch (IllegalArgumentException e) {
					parseError = IllegalArgumentParseError;
				}			
			}
		} else { //LOOKS FOR ERRORS IN THE ISSUE LIST EXPRESSION
	   		// In expression mode no JQL parsing happens here; the value returned by the
	   		// verification is shown as the readable form, and jqlQueryWithLiterals stays empty.
	   		jqlQueryWithNames = ParsingService.verifyExpressionWithoutHTML(0, 0, 1, jqlQuery, 4, 3);
		} 
		velocityParams.put("parseError", parseError);
		velocityParams.put("jqlQuery", jqlQuery);
		velocityParams.put("jqlQueryWithNames", jqlQueryWithNames);
		velocityParams.put("jqlQueryWithLiterals", jqlQueryWithLiterals);
		velocityParams.put("issueSelectionMode", issueSelectionMode);
	}
	
	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String,String> refinedParams = getCommonDescriptorParams(params);
		refinedParams.put("issueSelectionMode", extractSingleParam(params,"issueSelectionMode"));
		// The query is refined when it is saved, and the view step refines the stored value once
		// more before it is displayed.
		refinedParams.put("jqlQuery",  StringToolbox.perfectJQLQueryInConfigurationTime(extractSingleParam(params,"jqlQuery"))); // WE PERFECT THE JQL ALREADY AT THIS TIME
		return refinedParams;
	}
}
