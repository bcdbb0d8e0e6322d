/*
 * Builds the workflow designer parameters and the stored descriptor arguments for the JQL
 * condition. The input step lists the generalized fields, and the edit step runs input and then
 * view. The view step reads the stored arguments and normalizes the query. From that it derives a
 * literal form that is parsed only to report syntax errors and a named form for display, plus a
 * display form of the boolean expression. getDescriptorParams turns submitted form values into the
 * arguments saved with the workflow, normalizing the query the same way.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link WorkflowPluginConditionFactory} implementation of JQLConditionFactory.
 */
public class JQLConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {

	/**
	 * Only used for the debug message when no expression is submitted.
	 */
	private static Logger log = Logger.getLogger(JQLConditionFactory.class);

	/**
	 * Used solely to check query syntax at configuration time; nothing is searched here.
	 */
	private final JqlQueryParser parser;

	/**
	 * Shown instead of a parser message when parsing throws IllegalArgumentException.
	 */
	private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";

	public JQLConditionFactory(JqlQueryParser parser, PluginLicenseManager licenseManager) {
		// Declares run-as as the only optional parameter this condition offers.
		super(new OptionalParameter[] { OptionalParameter.RUN_AS }, licenseManager);

		this.parser = parser;
	}

	/**
	 * Called on "Input Parameters" workflow designer life cycle
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		getCommonParamsForInput(velocityParams);

		// Add generalizedField list into velocity parameters
		WorkflowToolbox.addMathParserFields(velocityParams, 1);

		// Exposes whatever the previous calls stored under "allGeneralizedFields" under the
		// "generalizedFields" key as well.
		velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));

	}

	/**
	 * Called on "Edit Parameters" workflow designer life cycle
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// Input parameters go in first so the view step can overwrite any shared keys with the
		// stored values.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, abstractDescriptor);
	}

	/**
	 * Called on "View" workflow designer life cycle
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// The cast assumes this factory is only given condition descriptors.
		ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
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

		// Empty means no error; this is what the page gets when parsing is skipped or succeeds.
		String parseError = "";
		// Some queries are not parsed at configuration time, so they never produce a parse error
		// here.
		if (!StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQuery)) {
			try {

				// Parsing the jqlQuery. If the query is wrong, exception is
				// added to parseError variable
				parser.parseQuery(jqlQueryWithLiterals);

			} catch (JqlParseException e) {
				I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
				JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
				// The message is localized with the current user's i18n helper.
				parseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);
			} catch (IllegalArgumentException e) {
				parseError = this.IllegalArgumentParseError;
			}
		}

		// Do stuff for boolean expression
		String expressionWithNames = ParsingService.verifyExpressionWithoutHTML(expression, 1, 1);

		// Attach velocityParams
		velocityParams.put("parseError", parseError);
		velocityParams.put("jqlQuery", jqlQuery);
		velocityParams.put("jqlQueryWithNames", jqlQueryWithNames);
		velocityParams.put("jqlQueryWithLiterals", jqlQueryWithLiterals);
		velocityParams.put("condition", condition);
		velocityParams.put("expression", expression);
		velocityParams.put("expressionWithNames", expressionWithNames);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		// Starts from the common parameters so the optional run-as setting is saved alongside the
		// JQL arguments.
		final HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

		String expression;
		try {
			// The expression is optional: a missing value is stored as empty, while missing
			// jqlQuery or condition values let the exception propagate.
			expression = extractSingleParam(params, "expression");
		} catch (IllegalArgumentException e) {
			expression = "";
			log.debug("Parameter \"expression\" not initialized.");
		}
		final String jqlQuery = extractSingleParam(params, "jqlQuery");

		// Stored in the same normalized form the view step produces, so reopening the editor shows
		// what was saved.
		refinedParams.put("jqlQuery", StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery));
		refinedParams.put("condition", extractSingleParam(params, "condition"));
		refinedParams.put("expression", expression);

		return refinedParams;
	}

}
