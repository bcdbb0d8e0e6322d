package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedText;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.fields.JWTCalculatedField;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.LTool;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only text field whose value is computed from the configured expression on every read. The
 * default, update and create methods do nothing, so no value is persisted.
 */
public class CalculatedTextField extends CalculatedCFType<String, String> implements JWTCalculatedField  {

	private static final Logger log = LoggerFactory.getLogger(CalculatedTextField.class);

	private final PluginLicenseManager licenseManager;

	public CalculatedTextField(PluginLicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}

	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		final Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
		// With no issue there is no relevant config to look up, so the parent's parameters are
		// returned unchanged.
		if (issue == null) {
			return map;
		}
		// This can be null when no config applies. getStringValue treats a null config as no
		// value.
		final FieldConfig fieldConfig = field.getRelevantConfig(issue);
		map.put("customField", field);
		map.put("fieldConfig", fieldConfig);
		return map;
	}

	/**
	 * All the configuration items the expression based field support.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public List<FieldConfigItemType> getConfigurationItemTypes() {
		// The inherited "default" item is dropped because a calculated field has no default value,
		// and only the expression item is added. If no item has that key, remove(null) removes
		// nothing unless the list holds a null entry.
		final List<FieldConfigItemType> configurationItemTypes = super.getConfigurationItemTypes();

		// Remove unused parameters from ItemTypes
		FieldConfigItemType defaultItem = null;
		for (FieldConfigItemType item : configurationItemTypes) {
			if (item.getObjectKey().equals("default")) {
				defaultItem = item;
			}
		}
		configurationItemTypes.remove(defaultItem);

		// Add the parameters we want
		configurationItemTypes.add(new ExpressionConfigItemType(licenseManager));
		return configurationItemTypes;
	}

	/**
	 * Does nothing as this is a calculated field.
	 *
	 * @param fieldConfig The field configuration
	 * @param value The value to set as the default
	 */
	@Override
	public void setDefaultValue(FieldConfig fieldConfig, String value) {
	}

	/**
	 * Does nothing as this is a calculated field.
	 *
	 * @param customField the field to update
	 * @param issue the issue
	 * @param value the value to be updated
	 */
	@Override
	public void updateValue(CustomField customField, Issue issue, final String value) {
	}

	/**
	 * Does nothing as this is a calculated field.
	 *
	 * @param customField the field to create
	 * @param issue the issue
	 * @param value the value to be updated
	 */
	@Override
	public void createValue(CustomField customField, Issue issue, String value) {
	}

	/**
	 * Calculates a value
	 *
	 * @param customField the field to get the value from
	 * @param issue the issue
	 * @return the value calculated from the expression
	 */
	@Override
	public String getValueFromIssue(CustomField customField, Issue issue) {
		// Check license
		if (! LTool.check(licenseManager)) {
			// Without a valid license the field reads as empty and nothing is computed.
			return null;
		}

		return getStringValue(issue, customField);
	}

	/**
	 * Compute the value
	 * @return the calculated text, or null if it is empty
	 */
	@Override
	public String getStringValue(Issue sesionIssue, CustomField field) {
		// The result stays null for no config, a blank expression, an unknown mode or any
		// evaluation error.
		String output = null;

		final FieldConfig fieldConfig = field.getRelevantConfig(sesionIssue);
		if (fieldConfig != null) {
			// Get Parsing mode & Expression from the custom field's configuration
			String parsingMode = ExpressionConfigItemType.loadParsingMode(field.getIdAsLong(), fieldConfig.getId());
			String textToParse = ExpressionConfigItemType.loadExpression(field.getIdAsLong(), fieldConfig.getId());

			if (! textToParse.trim().isEmpty()) {
				// A fresh empty map is used for each evaluation, so no workflow transient
				// variables reach the expression here.
				Map<String, Object> transientVars = new HashMap<String, Object>();
				// Only "basic" and "advanced" are evaluated. Any other stored mode is logged and
				// yields null.
				if (parsingMode.equals(ExpressionConfigItemType.parsingModeBasic)) {
					// Parse text expression in basic mode
					output = ParsingService.parseInBasicMode(textToParse, sesionIssue, 1, sesionIssue, transientVars);
				} else if (parsingMode.equals(ExpressionConfigItemType.parsingModeAdvanced)) {
					// Initialize Advanced parser
					Parser parser = ParsingService.newParser(sesionIssue, textToParse, 1, sesionIssue, transientVars);

					// Compute output
					try {
						// Parse, lexical and workflow errors are logged and not rethrown. A bad
						// expression reads as null instead of propagating out of the getter.
						output = parser.getStringValue();
					} catch (ParseException e) {
						log.error("*** Parse error in Text expression (advanced parsing mode) for setting field '" + 
								field.getName() + "' : '" + textToParse + "' >>> " + e.getMessage(), e);
					} catch (TokenMgrError e) {
						log.error("*** Lexical error in Text expression (advanced parsing mode) for setting field '" + 
								field.getName() + "' : '" + textToParse + "' >>> " + e.getMessage(), e);
					} catch (WorkflowException e) {
						log.error("*** Error while calculating the value of field '" + field.getName() + 
								"' for issue '" + sesionIssue + "'.", e);
					}
				} else {
					log.error("*** INVALID PARSING MODE: \"" + parsingMode + "\"");
				}

				// Whitespace-only results become null, e.g. "  " gives null, so an empty value is
				// always null.
				if (output != null && output.trim().isEmpty()) output = null;
			}
		}

		return output;
	}

	/**
	 * Does nothing.
	 *
	 * @return null.
	 */
	@Override
	public String getSingularObjectFromString(String value) throws FieldValidationException {
		// String conversion is not supported, and both directions return null.
		return null;
	}

	/**
	 * Does nothing.
	 *
	 * @return null.
	 */
	@Override
	public String getStringFromSingularObject(String value) {
		return null;
	}
}
