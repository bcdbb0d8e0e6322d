/*
 * Computes a date-time custom field value from a stored expression and shows it in a configured
 * display format. getValueFromIssue checks the license, loads the expression saved for the field's
 * relevant configuration, evaluates it with the toolbox parser and turns the numeric result into a
 * Timestamp. getStringValue then formats that Timestamp through formatDateValue, using the saved
 * format type and custom pattern. getConfigurationItemTypes swaps the default-value item for the
 * items that edit the expression and display format, and getVelocityParameters hands the formatted
 * text to the view.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedDateTime;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.DateField;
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
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.opensymphony.workflow.WorkflowException;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatedDateTimeField extends
		CalculatedCFType<Timestamp, Timestamp> implements DateField, JWTCalculatedField {

	private static final Logger log = LoggerFactory
			.getLogger(CalculatedDateTimeField.class);

	/**
	 * Base formatter for the style-based formats; formatDateValue sets a style and the user's
	 * locale on it for each call.
	 */
	private final DateTimeFormatter dateTimeFormatter;
	private final PluginLicenseManager licenseManager;

	public CalculatedDateTimeField(DateTimeFormatter datePickerFormatter,
			PluginLicenseManager licenseManager) {
		this.dateTimeFormatter = datePickerFormatter;
		
		this.licenseManager = licenseManager;
	}

	@Override
	public Map<String, Object> getVelocityParameters(Issue issue,
			CustomField field, FieldLayoutItem fieldLayoutItem) {
		Map<String, Object> map = super.getVelocityParameters(issue, field,
				fieldLayoutItem);
		// With no issue there is nothing to calculate, so the parent's parameters are returned
		// unchanged.
		if (issue == null) {
			return map;
		}
		FieldConfig fieldConfig = field.getRelevantConfig(issue);
		map.put("customField", field);
		map.put("fieldConfig", fieldConfig);
		
		String stringValue = getStringValue(issue, field);
		// The view gets the already formatted text under the key "formatedValue"; it is null when
		// there is no value or formatting fails.
		map.put("formatedValue", stringValue);
		
		return map;
	}

	@Override
	public List<FieldConfigItemType> getConfigurationItemTypes() {
		List<FieldConfigItemType> configurationItemTypes = super
				.getConfigurationItemTypes();
		FieldConfigItemType defaultItem = null;
		// Keeps the last item whose object key is "default"; if none matches, defaultItem stays
		// null and remove(null) leaves the list unchanged.
		for (FieldConfigItemType item : configurationItemTypes) {
			if (item.getObjectKey().equals("default")) {
				defaultItem = item;
			}
		}
		configurationItemTypes.remove(defaultItem);
		// The expression item needs the license manager; the display-format item does not.
		configurationItemTypes.add(new ExpressionConfigItemType(
				licenseManager));
		configurationItemTypes.add(new DisplayFormatConfigItemType());
		return configurationItemTypes;
	}

	@Override
	public Timestamp getSingularObjectFromString(String value)
			throws FieldValidationException {
		// Values are only calculated and are never entered as text, so both string conversions
		// return null.
		return null;
	}

	@Override
	public String getStringFromSingularObject(Timestamp value) {
		return null;
	}

	@Override
	public Timestamp getValueFromIssue(CustomField field, Issue sesionIssue) {
		//Check the license for this field.
		if(!LTool.check(licenseManager)) {
			return null;
		}
		Timestamp output = null;

		FieldConfig fieldConfig = field.getRelevantConfig(sesionIssue);
		if (fieldConfig != null) {
			String expression = ExpressionConfigItemType.loadExpression(
					field.getIdAsLong(), fieldConfig.getId());

			// A blank or whitespace-only expression yields null without running the parser.
			if (!expression.trim().isEmpty()) {
				Map<String, Object> transientVars = new HashMap<String, Object>();
				Parser parser = ParsingService.newParser(sesionIssue,
						expression, 1,
						sesionIssue, transientVars);
				try {
					Double value = parser.getMathValue();
					if (value != null) {
						// The parser's number is taken as milliseconds since the epoch and
						// truncated toward zero. For example, 86400000.9 becomes Timestamp
						// 86400000, which is 1970-01-02 00:00 UTC.
						output = new Timestamp(value.longValue());
					} else {
						output = null;
					}
				} catch (ParseException e) {
					log.error(
							"*** Parse error in Date/Time expression for setting field '"
									+ field.getName() + "' : '" + expression
									+ "' >>> " + e.getMessage(), e);
				} catch (TokenMgrError e) {
					log.error(
							"*** Lexical error in Date/Time expression for setting field '"
									+ field.getName() + "' : '" + expression
									+ "' >>> " + e.getMessage(), e);
				} catch (WorkflowException e) {
					log.error("*** Error while calculating the value of field '"
							+ field.getName() + "' for issue '" + sesionIssue
							+ "'.", e);
				}

			}
		}

		return output;
	}

	@Override
	public String getStringValue(Issue issue, CustomField field) {
		String output = null;
		Long fieldId = field.getIdAsLong();
		// Without a relevant config for the issue there is no value. The config is read before
		// the value is computed.
		FieldConfig fieldConfig = field.getRelevantConfig(issue);
		if (fieldConfig == null) {
			return output;
		}
		Long fieldConfigId = fieldConfig.getId();

		// getValueFromIssue looks up the relevant configuration again and returns null on a failed
		// license or a blank expression; output then stays null.
		Timestamp value = getValueFromIssue(field, issue);
		if (value != null) {
			String formatType = DisplayFormatConfigItemType
					.loadDisplayFormatType(fieldId, fieldConfigId);
			String customFormat = DisplayFormatConfigItemType
					.loadDisplayFormatCustomFormat(fieldId, fieldConfigId);

			try {
				output = formatDateValue(value, formatType, customFormat, dateTimeFormatter);
			} catch (IllegalArgumentException e) {
				log.error("*** Error in Calculated Date-Time Field '"
						+ field.getName()
						+ "': Custom date-time format pattern '" + customFormat
						+ "' is not valid.", e);
			}
		}

		return output;
	}

	/**
	 * Formats a Date value as a string.
	 * @param value - The value to format.
	 * @param formatType - The format type (a date-time style or custom).
	 * @param customFormat - The custom format, if format type is set to "custom".
	 * @param dateTimeFormatter - The date format that the field uses by default.
	 * @return - The formatted string date.
	 * @throws IllegalArgumentException
	 */
	public static String formatDateValue(Timestamp value,
			String formatType, String customFormat,
			DateTimeFormatter dateTimeFormatter) throws IllegalArgumentException {
		String output = null;
		
		if (value != null) {
			// A null custom format gives null output even for a style-based type, so a non-custom
			// type still needs a non-null custom format to produce text.
			if (customFormat != null) {
				Locale currentUsersLocale = UsersHelper
						.getCurrentUsersLocale();

				// Only the exact text "custom" selects the user pattern, e.g. "dd/MM/yyyy" in the
				// user's locale; any other type is passed to getDateTimeStyle.
				if (formatType.equals("custom")) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							customFormat, currentUsersLocale);
					output = dateFormat.format(value);
				} else {
					output = dateTimeFormatter
							.withStyle(
									getDateTimeStyle(formatType))
							.withLocale(currentUsersLocale).format(value);
				}
			}
		}
		return output;
	}

	/**
	 * Maps a style id to its DateTimeStyle, or null if unknown.
	 */
	private static DateTimeStyle getDateTimeStyle(String styleId) {
		DateTimeStyle output;

		// Matching is exact and case-sensitive: "date" maps to null, while "DATE" maps to
		// DateTimeStyle.DATE.
		if (styleId.equals("COMPLETE")) {
			output = DateTimeStyle.COMPLETE;
		} else if (styleId.equals("DATE")) {
			output = DateTimeStyle.DATE;
		} else if (styleId.equals("DATE_PICKER")) {
			output = DateTimeStyle.DATE_PICKER;
		} else if (styleId.equals("DATE_TIME_PICKER")) {
			output = DateTimeStyle.DATE_TIME_PICKER;
		} else if (styleId.equals("ISO_8601_DATE")) {
			output = DateTimeStyle.ISO_8601_DATE;
		} else if (styleId.equals("ISO_8601_DATE_TIME")) {
			output = DateTimeStyle.ISO_8601_DATE_TIME;
		} else if (styleId.equals("RELATIVE")) {
			output = DateTimeStyle.RELATIVE;
		} else if (styleId.equals("RELATIVE_ALWAYS_WITH_TIME")) {
			output = DateTimeStyle.RELATIVE_ALWAYS_WITH_TIME;
		} else if (styleId.equals("RELATIVE_WITHOUT_TIME")) {
			output = DateTimeStyle.RELATIVE_WITHOUT_TIME;
		} else if (styleId.equals("RELATIVE_WITH_TIME_ONLY")) {
			output = DateTimeStyle.RELATIVE_WITH_TIME_ONLY;
		} else if (styleId.equals("RSS_RFC822_DATE_TIME")) {
			output = DateTimeStyle.RSS_RFC822_DATE_TIME;
		} else if (styleId.equals("TIME")) {
			output = DateTimeStyle.TIME;
		} else {
			output = null;
		}
		return output;
	}
}
