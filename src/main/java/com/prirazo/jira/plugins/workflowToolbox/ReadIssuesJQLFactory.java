/*
 * Builds the configuration screens and the stored arguments for the post-function that reads
 * fields from issues selected by JQL or by an issue list. The constructor registers conditional
 * execution, run-as and advanced source as optional parameters with the shared factory base. The
 * edit screen combines the input parameters with the view parameters. The view rebuilds a display
 * form and a literal form of the query and checks the literal form with Jira's JQL parser, so a
 * parse error appears on screen instead of at transition time. getDescriptorParams stores the
 * selection mode and the normalized query together with the common parameters.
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

public class ReadIssuesJQLFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {
    private static Logger log = Logger.getLogger(ReadIssuesJQLFactory.class);
    
    public ReadIssuesJQLFactory(JqlQueryParser parser, PluginLicenseManager licenseManager) {
        super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS, OptionalParameter.ADVANCED_SOURCE }, licenseManager, true);
        this.parser = parser;
    }

    /**
     * Used only to validate the query while building the view; the parsed result is discarded.
     */
    private final JqlQueryParser parser;
	/**
	 * Shown as parseError when Jira's parser rejects the query with IllegalArgumentException
	 * instead of JqlParseException.
	 */
	private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";

    @Override
    protected String getSourceTypeDescription(String sourceType) {
        return "Field in selected issues";
    }

    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);

        WorkflowToolbox.addMathParserFields(velocityParams, 1);
        
        // Adding all generalized fields under a different name
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
    }

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input parameters are added first and view parameters second, so the view's value wins
        // for any key that both set.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        
        // A missing mode defaults to jql, the same default that ReadIssuesJQL applies at runtime.
        String issueSelectionMode = (String) descriptor.getArgs().get("issueSelectionMode");
        if (issueSelectionMode == null) {
            // default value
            issueSelectionMode = "jql";
        }

        String jqlQuery = (String) descriptor.getArgs().get("jqlQuery");
        // These start empty so the template always receives every key, even when a form is not
        // computed for the current mode.
        String parseError = "";
        String jqlQueryWithNames = "";
        String jqlQueryWithLiterals = "";
        
        // Only is generated for JQL version
        if (issueSelectionMode.equals("jql")) {
            // The normalization used when saving is applied again here. The query then yields a
            // form with field names for display and a form with literals that Jira's parser can
            // check.
            jqlQuery = StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery);
            // Query with field names for displaying
    		jqlQueryWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 4);
    		
    		// Query with literals for validating
    		jqlQueryWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 3);

    		// Queries for which avoidJQLParsingAtConfigurationTime returns true are not parsed.
    		// For all others, a parse failure becomes a localized message rather than an
    		// exception, so the view still renders.
    		if (! StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQuery)) {
				try {
					parser.parseQuery(jqlQueryWithLiterals);
				} catch (JqlParseException e) {
					I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
					JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
					parseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);
				} catch (IllegalArgumentException e) {
					parseError = IllegalArgumentParseError;
				}
			}
        } else {
    		// In issue-list mode only the display form is produced from the expression; parseError
    		// and jqlQueryWithLiterals remain empty.
    		jqlQueryWithNames = ParsingService.verifyExpressionWithoutHTML(
    					0, 0, 1, jqlQuery, 4, 3);
        }

        velocityParams.put("parseError", parseError);
        velocityParams.put("jqlQuery", jqlQuery);
        velocityParams.put("jqlQueryWithNames", jqlQueryWithNames);
        velocityParams.put("jqlQueryWithLiterals", jqlQueryWithLiterals);
        velocityParams.put("issueSelectionMode", issueSelectionMode);
    }

    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // Process The map
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        refinedParams.put("issueSelectionMode", extractSingleParam(params, "issueSelectionMode"));
        // The query is normalized before storage, so runtime receives text already in the form the
        // view validates.
        refinedParams.put("jqlQuery", StringToolbox.perfectJQLQueryInConfigurationTime(extractSingleParam(params, "jqlQuery")));

        return refinedParams;
    }
}
