/*
 * Builds the workflow designer parameters and stored descriptor arguments for the JQL validator,
 * mirroring the condition factory but working on validator descriptors. The input step lists the
 * generalized fields, and the edit step runs input and then view. The view step normalizes the
 * stored query and tries to parse its literal form, keeping any localized error for display, and
 * prepares named versions of the query and expression. getDescriptorParams saves the submitted
 * query in normalized form together with the condition mode and an optional expression.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link WorkflowPluginValidatorFactory} implementation of JQLValidatorFactory.
 */
public class JQLValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory {

	/**
	 * Only used for the debug message when the expression parameter is missing.
	 */
	private static Logger log = Logger.getLogger(JQLValidatorFactory.class);
	/**
	 * Used only to check query syntax when the designer page is shown.
	 */
	private final JqlQueryParser parser;

	/**
	 * Replaces the parser message when parsing fails with IllegalArgumentException.
	 */
	private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";

	public JQLValidatorFactory(JqlQueryParser parser, PluginLicenseManager licenseManager) {
		// Run-as is the only optional parameter the validator offers.
		super(new OptionalParameter[] { OptionalParameter.RUN_AS }, licenseManager);

		this.parser = parser;
	}

	// Called on "Input Parameters" workflow designer life cycle
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		// Unlike the condition factory, no "generalizedFields" alias is added here.
		getCommonParamsForInput(velocityParams);

		// Add generalizedField list into velocity parameters
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
	}

	// Called on "Edit Parameters" workflow designer life cycle
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		getVelocityParamsForInput(velocityParams);
		// Runs after input so stored values win over any defaults with the same key.
		getVelocityParamsForView(velocityParams, abstractDescriptor);
	}

	// Called on "View" workflow designer life cycle
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// Assumes the descriptor belongs to a validator; any other descriptor type fails on this
		// cast.
		ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);

		String jqlQuery = (String) descriptor.getArgs().get("jqlQuery");
		final String condition = (String) descriptor.getArgs().get("condition");
		final String expression = (String) descriptor.getArgs().get("expression");

		// jqlQuery is passed to editfunction properly transformed
		jqlQuery = StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery);
		// jqlQueryWithLiterals is the version that gets parsed
		String jqlQueryWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 3);
		// jqlQueryWithNames is the version that is displayed
		String jqlQueryWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 4);

		// An empty value tells the page there is nothing to report.
		String parseError = "";
		// Parsing is skipped entirely for queries the helper marks as not parseable at
		// configuration time.
		if (!StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQuery)) {
			try {

				// Parsing the jqlQuery. If the query is wrong, exception is
				// added to parseError variable
				parser.parseQuery(jqlQueryWithLiterals);

			} catch (JqlParseException e) {
				I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
				JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
				// Localized for the user viewing the designer page.
				parseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);
			} catch (IllegalArgumentException e) {
				parseError = this.IllegalArgumentParseError;
			}
		}

		// Do stuff for boolean expression
		String expressionWithNames = ParsingService
				.verifyExpressionWithoutHTML(expression, 1, 2);

		// Attach velocityParams
		velocityParams.put("parseError", parseError);
		velocityParams.put("jqlQuery", jqlQuery);
		velocityParams.put("jqlQueryWithNames", jqlQueryWithNames);
		velocityParams.put("jqlQueryWithLiterals", jqlQueryWithLiterals);
		velocityParams.put("condition", condition);
		velocityParams.put("expression", expression);
		velocityParams.put("expressionWithNames", expressionWithNames);
	}

	// Retrieves the submitted form values from the "params" map and builds
	// the descriptor parameters from them.
	@SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		// Common parameters come first so optional settings such as run-as are kept.
		final HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

		String expression;
		try {
			// A missing expression becomes empty; the jqlQuery and condition lookups below are not
			// guarded, so their absence propagates.
			expression = extractSingleParam(params, "expression");
		} catch (IllegalArgumentException e) {
			expression = "";
			log.debug("Parameter \"expression\" not initialized.");
		}
		final String jqlQuery = extractSingleParam(params, "jqlQuery");

		// Saved normalized so it matches what the view step shows.
		refinedParams.put("jqlQuery", StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery));
		refinedParams.put("condition", extractSingleParam(params, "condition"));
		refinedParams.put("expression", expression);

		return refinedParams;
	}

}
