package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedNumber;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.prirazo.jira.plugins.workflowToolbox.fields.AbstractConfigItemType;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config item for the Display Format of the Calculated Number Field. Every stored key is built
 * from parameterKey, e.g. "displayFormat" + "FormatType" gives "displayFormatFormatType", so
 * renaming it stops values already saved under the old keys from being found.
 */
public class DisplayFormatConfigItemType extends AbstractConfigItemType {

	private static final String parameterKey = "displayFormat";
	private static final String parameterDescription = "Display Format";

	// Display Format Type
	private static final String formatTypeKey = parameterKey + "FormatType";
	/**
	 * Format types are stored as plain strings and compared with equals in getViewHtml. A stored
	 * value that no longer matches one of these literals is shown as an error.
	 */
	public static final String formatTypePlainNumber = "plainNumber";
	public static final String formatTypeDuration = "duration";

	/**
	 * The loader falls back to the literal "long", which must stay equal to durationTypeLong.
	 */
	private static final String durationTypeKey = parameterKey + "DurationType";
	public static final String durationTypeLong = "long";
	public static final String durationTypeShort = "short";

	/**
	 * Stored as the text "true" or "false", not as a boolean. getViewHtml reacts only to the exact
	 * text "true".
	 */
	private static final String hideZerosKey = parameterKey + "HideZeros";

	private static final String useTimeTrackingSettingsKey = parameterKey + "UseTimeTrackingSettings";

	/**
	 * An empty or blank stored format means the default number format is used.
	 */
	private static final String numberFormatKey = parameterKey + "NumberFormat";

	private static final Logger log = LoggerFactory.getLogger(DisplayFormatConfigItemType.class);

	public DisplayFormatConfigItemType() {
		super(parameterKey, parameterDescription);
	}

	@Override
	public String getObjectKey() {
		return getPropKey();
	}

	/**
	 * Builds the summary shown under the field details. Unrecognised format or duration types
	 * produce a red error paragraph instead of an exception. Every stored value is HTML-escaped
	 * before it is embedded.
	 */
	public String getViewHtml(FieldConfig config, FieldLayoutItem fieldLayoutItem) {
		// Load parameter from database
		Long fieldId = config.getCustomField().getIdAsLong();
		Long configId = config.getId();

		//=========================================================
		// Display format type
		String displayFormaType = loadDisplayFormatType(fieldId, configId);

		// Display the results in a human readable format 
		String output = "";

		// Hide zeros
		String hideZeros = loadDisplayFormatHideZeros(fieldId, configId);

		// Plain number is also the result when nothing is stored, through the loader default.
		if (displayFormaType.equals(formatTypePlainNumber)) {
			// Number Format
			String numberFormat = loadDisplayNumberFormat(fieldId, configId);

			// Display results
			if (numberFormat == null || numberFormat.trim().isEmpty()) {
				// A null or whitespace-only format counts as unset.
				output += "<p><strong>Number</strong> with default number format.</p>";
			} else {
				// The format text comes from configuration, so it is escaped before being embedded
				// in HTML.
				output += "<p><strong>Number</strong> with the following format: <strong><code>" + StringEscapeUtils.escapeHtml4(numberFormat) + "</code></strong>.</p>";
			}
		} else if (displayFormaType.equals(formatTypeDuration)) {
			// Duration Type
			String durationType = loadDisplayFormatDurationType(fieldId, configId);

			// Use Time Tracking settings
			String useTimeTrackingSettings = loadDisplayFormatUseTimeTrackingSettings(fieldId, configId);

			// Display results
			if (durationType.equals(durationTypeLong)) {
				output += "<p><strong>Duration</strong> with <strong>long</strong> format.</p>";
			} else if (durationType.equals(durationTypeShort))  {
				output += "<p><strong>Duration</strong> with <strong>short</strong> format.</p>";
			} else {
				output += "<p style='color:red;'> ERROR: Unexpected value ('" + StringEscapeUtils.escapeHtml4(durationType) + "') for DurationType. Please, notify the issue at " + "https://helpdesk.example/servicedesk/customer/portal/2" + "</p>";
			}

			// Add the time tracking settings if requested
			if (useTimeTrackingSettings.equals("true")) {
				// Hours per day and days per week are read from the global time tracking settings
				// on each render. The summary therefore follows changes there without resaving
				// this field.
				TimeTrackingConfiguration tTConfig = ComponentAccessor.getComponent(TimeTrackingConfiguration.class);
				String baseUrl = WorkflowToolbox.getJIRABaseURL();
				output += "<p><a href=\"" + StringEscapeUtils.escapeHtml4(baseUrl) + "/secure/admin/TimeTrackingAdmin!default.jspa\" target=\"_blank\">Time tracking settings</a> will be used: " 
						+ "<ul>"
						+ "<li>Work day: <b>" + tTConfig.getHoursPerDay() + "</b> hours</li>"
						+ "<li>Work week: <b>" + tTConfig.getDaysPerWeek() + "</b> days</li>"
						+ "</ul></p>";
			}
		} else {
			// Any stored type other than plainNumber or duration ends up here. The value is
			// escaped before display.
			output += "<p style='color:red;'> ERROR: Unexpected value ('" + StringEscapeUtils.escapeHtml4(displayFormaType) + "') for DisplayFormatType. Please, notify the issue at " + "https://helpdesk.example/servicedesk/customer/portal/2" + "</p>";
		}

		// Show that the field will be uninitialized when calculated value is zero (value will be set to null)
		if (hideZeros.equals("true")) {
			// This note applies to both format types, so it is appended after the type-specific
			// text.
			output += "<p>Field will be considered as <strong>uninitialized</strong> (i.e. will return <code>null</code>) when calculated value is <strong>zero</strong>.</p>";
		}

		return output;
	}
	
	@Override
	public String getConfigAction() {
		// Resolves to "CalculatedNumberConfig!displayFormatEdit.jspa".
		return "CalculatedNumberConfig!" + parameterKey + "Edit.jspa";
	}
	
	/**
	 * Load Display Format Type
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @return Stored Display Format
	 */
	public static String loadDisplayFormatType(Long customFieldId, Long fieldConfigId) {
		// Defaults to plain number when no format type is stored.
		return loadStringParameter(customFieldId, fieldConfigId, formatTypeKey, formatTypePlainNumber);
	}

	/**
	 * Save Display Format Type
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @param formatType
	 *            Format Type to save
	 */
	public static void saveDisplayFormatType(Long customFieldId, Long fieldConfigId, String formatType) {
		// Any string is stored as given. Values other than the two type constants later show as an
		// error in the view.
		saveParameter(customFieldId, fieldConfigId, formatTypeKey, formatType);
	}


	/**
	 * Load Hide Zeros
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @return Stored Hide Zeros
	 */
	public static String loadDisplayFormatHideZeros(Long customFieldId, Long fieldConfigId) {
		// The "false" default keeps zeros visible unless hiding is enabled.
		return loadStringParameter(customFieldId, fieldConfigId, hideZerosKey, "false");
	}

	/**
	 * Save Hide Zeros
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @param hideZeros
	 *            Hide Zeros value to save
	 */
	public static void saveDisplayFormatHideZeros(Long customFieldId, Long fieldConfigId, String hideZeros) {
		saveParameter(customFieldId, fieldConfigId, hideZerosKey, hideZeros);
	}

	/**
	 * Load Use Time Tracking Settings
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @return Stored Use Time Tracking Settings
	 */
	public static String loadDisplayFormatUseTimeTrackingSettings(Long customFieldId, Long fieldConfigId) {
		return loadStringParameter(customFieldId, fieldConfigId, useTimeTrackingSettingsKey, "false");
	}

	/**
	 * Save Use Time Tracking Settings
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @param useTimeTrackingSettings
	 *            Use Time Tracking Settings value to save
	 */
	public static void saveDisplayFormatUseTimeTrackingSettings(Long customFieldId, Long fieldConfigId, String useTimeTrackingSettings) {
		saveParameter(customFieldId, fieldConfigId, useTimeTrackingSettingsKey, useTimeTrackingSettings);
	}

	/**
	 * Load Number Format
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @return Stored Number Format
	 */
	public static String loadDisplayNumberFormat(Long customFieldId, Long fieldConfigId) {
		// The empty default is treated by the view as the default number format.
		return loadStringParameter(customFieldId, fieldConfigId, numberFormatKey, "");
	}

	/**
	 * Save Number Format
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @param numberFormat
	 *            Number Format to save
	 */
	public static void saveDisplayNumberFormat(Long customFieldId, Long fieldConfigId, String numberFormat) {
		saveParameter(customFieldId, fieldConfigId, numberFormatKey, numberFormat);
	}


	/**
	 * Load Duration Type
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @return Stored Duration Type
	 */
	public static String loadDisplayFormatDurationType(Long customFieldId, Long fieldConfigId) {
		// The "long" default is the same text as durationTypeLong.
		return loadStringParameter(customFieldId, fieldConfigId, durationTypeKey, "long");
	}

	/**
	 * Save Duration Type
	 * 
	 * @param customFieldId
	 *            custom field's ID
	 * @param fieldConfigId
	 *            field config's ID
	 * @param durationType
	 *            Duration Format to save
	 */
	public static void saveDisplayFormatDurationType(Long customFieldId, Long fieldConfigId, String durationType) {
		saveParameter(customFieldId, fieldConfigId, durationTypeKey, durationType);
	}

}
