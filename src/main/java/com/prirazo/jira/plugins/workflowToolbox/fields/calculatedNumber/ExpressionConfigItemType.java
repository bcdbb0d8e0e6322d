package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedNumber;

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
 * Config item for Expression in Calculated Number Field
 */
public class ExpressionConfigItemType extends AbstractConfigItemType {

	/**
	 * expressionKey is both the stored parameter name and part of the edit action name.
	 */
	public static final String expressionKey = "expression";
	public static final String expressionDescription = "Math/Numeric Expression";
	
	private static final Logger log = LoggerFactory.getLogger(ExpressionConfigItemType.class);

	private final PluginLicenseManager licenseManager;
	
	/**
	 * licenseManager is used only to decide whether the view adds a license warning.
	 */
	public ExpressionConfigItemType(PluginLicenseManager licenseManager) {
		super(expressionKey, expressionDescription);
		this.licenseManager = licenseManager;
	}

	/**
	 * The unique key for this Configuration Item Type.
	 *
	 * @return Unique value identifying this configuration type.
	 */
	@Override
	public String getObjectKey() {
		return getPropKey();
	}

	/**
	 * The HTML to display and configure the field for this config item, under View Custom Field Details.
	 *
	 * @param config - the field configuration
	 * @return HTML for displaying the configuration of this field
	 */
	public String getViewHtml(FieldConfig config, FieldLayoutItem fieldLayoutItem) {
		// Load parameter from database
		String expression = loadExpression(config.getCustomField().getIdAsLong(), config.getId());
		
		// An empty expression shows a warning instead of being passed to the parser.
		String output = "";
		
		// Show Expression
		if (expression != null && ! expression.isEmpty()) {
			// Verify the expression and get its display form.
			String parsedExpression = ParsingService.verifyExpressionWithoutHTML(expression, 2, 1);
			
			// Display in formatted way.
			output += "<p><code>" + StringEscapeUtils.escapeHtml4(parsedExpression) + "</code></p>";
		} else {
			// Otherwise, display a warning
			output += "<p style='color:red;'> WARNING: Math/Numeric Expression not yet initialized. </p>";
		}
		
		// Show license warning
		if (! LTool.check(licenseManager)) {
			// The warning is appended after the expression, so the configured expression stays
			// visible without a valid license.
			output += "<p>" + LTool.getViewLicenseWarning(licenseManager) + "</p>";
		}
		
		return output;
	}
	
	@Override
	public String getConfigAction() {
		// Resolves to "CalculatedNumberConfig!expressionEdit.jspa".
		return "CalculatedNumberConfig!" + expressionKey + "Edit.jspa";
	}

	/**
	 * Load Expression
	 * 
	 * @param customFieldId - custom field's ID
	 * @param fieldConfigId - field config's ID
	 * @return Stored Expression
	 */
	public static String loadExpression(Long customFieldId, Long fieldConfigId) {
		// Defaults to an empty expression, which the view reports as not yet initialized.
		return loadStringParameter(customFieldId, fieldConfigId, expressionKey, "");
	}

	/**
	 * Save Expression
	 * 
	 * @param customFieldId - custom field's ID
	 * @param fieldConfigId - field config's ID
	 * @param expression - Expression to save
	 */
	public static void saveExpression(Long customFieldId, Long fieldConfigId, String expression) {
		saveParameter(customFieldId, fieldConfigId, expressionKey, expression);
	}

}
