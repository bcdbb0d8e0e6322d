/*
 * Stores, loads and displays the two per-configuration parameters of the calculated text field:
 * the text expression and its parsing mode. Each value is saved and read through the inherited
 * parameter helpers, keyed by custom field ID, field config ID and a parameter key. The
 * configurator action writes both with the static save methods. The field's value computation
 * reads them back with the static load methods. getViewHtml loads both values, turns the
 * expression into display form according to the mode, HTML-escapes it, and appends a license
 * warning when the license check fails.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedText;

import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.fields.AbstractConfigItemType;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.LTool;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config item for the Expression Field
 */
public class ExpressionConfigItemType extends AbstractConfigItemType {

	/**
	 * This key is both the stored parameter key for the expression and part of the edit action
	 * name built in getConfigAction.
	 */
	private static final String expressionKey = "expression";
	private static final String expressionDescription = "Text Expression";
	
	/**
	 * The stored value is expected to be parsingModeBasic or parsingModeAdvanced; any other value
	 * reaches the error branch in getViewHtml.
	 */
	private static final String parsingModeKey = "parsingMode";
	public static final String parsingModeBasic = "basic";
	public static final String parsingModeAdvanced = "advanced";
	
	private static final Logger log = LoggerFactory.getLogger(ExpressionConfigItemType.class);

	private final PluginLicenseManager licenseManager;

	public ExpressionConfigItemType(PluginLicenseManager licenseManager) {
		super(expressionKey, expressionDescription);
		this.licenseManager = licenseManager;
	}

	@Override
	public String getObjectKey() {
		return getPropKey();
	}

	public String getViewHtml(FieldConfig config, FieldLayoutItem fieldLayoutItem) {
		// Load parameter from database
		String parsingMode = loadParsingMode(config.getCustomField().getIdAsLong(), config.getId());
		String expression = loadExpression(config.getCustomField().getIdAsLong(), config.getId());
		
		String output = "";
		
		// With no stored expression the loader returns the empty string, so an unconfigured field
		// shows the warning below.
		if (expression != null && ! expression.isEmpty()) {
			String parsedExpression = "";
			// Convert field IDs in Expression to field names
			if (parsingMode.equals(parsingModeAdvanced)) {
				parsedExpression = ParsingService.verifyExpressionWithoutHTML(expression, 3, 1);	
			} else if (parsingMode.equals(parsingModeBasic)) {
				parsedExpression = ParsingService.replaceGeneralizedFieldIdsWithNames(expression, 4);
			} else {
				// For an unknown mode parsedExpression stays empty, so an empty code block and the
				// raw mode name are still rendered.
				log.error("*** UNEXPECTED ERROR: Invalid parsing mode ("+parsingMode+") for field '" + config.getCustomField().getName() 
						+ "'. Please, notify the issue at " + "https://helpdesk.example/servicedesk/customer/portal/2");
			}	
			
			// Display in formatted way.
			output += "<p><code>" + StringEscapeUtils.escapeHtml4(parsedExpression) + "</code></p>";
			output += "<p>Parsed in <strong>" + StringEscapeUtils.escapeHtml4(parsingMode) + "</strong> mode.</p>";
		} else {
			// Otherwise, display a warning
			output += "<p style='color:red;'> WARNING: Text Expression not yet initialized. </p>";
		}

		// Show license warning
		if (! LTool.check(licenseManager)) {
			// The license warning is appended whether or not an expression is configured.
			output += "<p>" + LTool.getViewLicenseWarning(licenseManager) + "</p>";
		}

		return output;
	}

	@Override
	public String getConfigAction() {
		return "CalculatedTextConfig!" + expressionKey + "Edit.jspa";
	}

	/**
	 * Load Expression
	 */
	public static String loadExpression(Long customFieldId, Long fieldConfigId) {
		return loadStringParameter(customFieldId, fieldConfigId, expressionKey, "");
	}
	/**
	 * Save Expression
	 */
	public static void saveExpression(Long customFieldId, Long fieldConfigId, String expression) {
		saveParameter(customFieldId, fieldConfigId, expressionKey, expression);
	}

	/**
	 * Load Parsing Mode
	 */
	public static String loadParsingMode(Long customFieldId, Long fieldConfigId) {
		// When no mode has been saved, the expression is treated as basic mode.
		return loadStringParameter(customFieldId, fieldConfigId, parsingModeKey, "basic");
	}
	/**
	 * Save Parsing Mode
	 */
	public static void saveParsingMode(Long customFieldId, Long fieldConfigId, String parsingMode) {
		saveParameter(customFieldId, fieldConfigId, parsingModeKey, parsingMode);
	}

}
