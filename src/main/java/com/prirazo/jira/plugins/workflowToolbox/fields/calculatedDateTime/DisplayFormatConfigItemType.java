/*
 * Shows, on a calculated date-time field's configuration page, which display format is stored, and
 * reads and writes that format per custom field and field configuration. The format type and the
 * custom pattern are kept as two separate parameters through the base class's load and save
 * helpers. getViewHtml loads both and turns the type into a readable label, or shows the raw
 * pattern when the type is the custom one. It then formats the current time with
 * CalculatedDateTimeField.formatDateValue so the page also shows a live example.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedDateTime;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.prirazo.jira.plugins.workflowToolbox.fields.AbstractConfigItemType;

import java.sql.Timestamp;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisplayFormatConfigItemType extends AbstractConfigItemType {
	private static final String parameterKey = "displayFormat";
	private static final String parameterDescription = "Display Format";
	/**
	 * Storage key for the chosen format type, kept apart from parameterKey, which only identifies
	 * the configuration item.
	 */
	private static final String formatTypeKey = "displayFormatFormatType";
	
	public static final String formatCOMPLETE = "COMPLETE";
	public static final String formatDATE = "DATE";
	public static final String formatDATE_PICKER = "DATE_PICKER";
	public static final String formatDATE_TIME_PICKER = "DATE_TIME_PICKER";
	public static final String formatISO_8601_DATE = "ISO_8601_DATE";
	public static final String formatISO_8601_DATE_TIME = "ISO_8601_DATE_TIME";
	public static final String formatRELATIVE = "RELATIVE";
	public static final String formatRELATIVE_ALWAYS_WITH_TIME = "RELATIVE_ALWAYS_WITH_TIME";
	public static final String formatRELATIVE_WITHOUT_TIME = "RELATIVE_WITHOUT_TIME";
	public static final String formatRELATIVE_WITH_TIME_ONLY = "RELATIVE_WITH_TIME_ONLY";
	public static final String formatRSS_RFC822_DATE_TIME = "RSS_RFC822_DATE_TIME";
	public static final String formatTIME = "TIME";
	/**
	 * Selecting this value makes formatting use the user pattern stored under customFormatKey
	 * instead of one of the named formats above.
	 */
	public static final String formatCustom = "custom"; //this is not a pre-defined option 

	private static final String customFormatKey = "displayFormatCustomFormat";
	
	private static final Logger log = LoggerFactory.getLogger(DisplayFormatConfigItemType.class);
	
	public DisplayFormatConfigItemType() {
		super(parameterKey, parameterDescription);
	}
	
	@Override
	public String getObjectKey() {
		return getPropKey();
	}

	public String getViewHtml(FieldConfig config, FieldLayoutItem fieldLayoutItem) {
		Long fieldId = config.getCustomField().getIdAsLong();
		Long configId = config.getId();
		DateTimeFormatter dateTimeFormatter = ComponentAccessor.getComponent(DateTimeFormatter.class);
		// The example is always rendered from the current moment, so it changes each time the page
		// is viewed.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// When nothing is stored this falls back to DATE_TIME_PICKER, which is the default passed
		// by loadDisplayFormatType.
		String displayFormaType = loadDisplayFormatType(fieldId, configId);
		String output = "";
		String customFormat = loadDisplayFormatCustomFormat(fieldId, configId);
		// Replacing null with an empty string keeps the word "null" out of the HTML and gives
		// formatDateValue a string to work with.
		if (customFormat == null){
			customFormat = "";
		}
		
		if (displayFormaType.equals(formatCustom)){
			// The pattern is user input, so it is HTML-escaped before being put inside the markup.
			output += "<p>Custom <strong>" + StringEscapeUtils.escapeHtml4(customFormat) + "</strong> format</p>";
		} else {
			String formatName;
			if (displayFormaType.equals(formatCOMPLETE)){
				formatName = "Complete (Date & Time)";
			} else if (displayFormaType.equals(formatDATE)){
				formatName = "Date";
			} else if (displayFormaType.equals(formatDATE_PICKER)){
				formatName = "Date Picker";
			} else if (displayFormaType.equals(formatDATE_TIME_PICKER)){
				formatName = "Date Time Picker";
			} else if (displayFormaType.equals(formatISO_8601_DATE)){
				formatName = "ISO 8601 Date";
			} else if (displayFormaType.equals(formatISO_8601_DATE_TIME)){
				formatName = "ISO 8601 Date Time";
			} else if (displayFormaType.equals(formatRELATIVE)){
				formatName = "Relative";
			} else if (displayFormaType.equals(formatRELATIVE_ALWAYS_WITH_TIME)){
				formatName = "Relative always with time";
			} else if (displayFormaType.equals(formatRELATIVE_WITHOUT_TIME)){
				formatName = "Relative always without time";
			} else if (displayFormaType.equals(formatRELATIVE_WITH_TIME_ONLY)){
				formatName = "Relative with time only";
			} else if (displayFormaType.equals(formatRSS_RFC822_DATE_TIME)){
				formatName = "RSS RFC822 Date Time";
			} else if (displayFormaType.equals(formatTIME)){
				formatName = "Time";
			} else {
				// An unknown stored type ends the method early, so no example is attempted for a
				// value formatDateValue might not accept.
				output += "<p style='color:red;'> ERROR: Unexpected value ('" + StringEscapeUtils.escapeHtml4(displayFormaType) + "') for DisplayFormatType. Please, notify the issue at " + "https://vendor.example/servicedesk/customer/portal/2" + "</p>";
				return output;
			}
			
			
			output += "<p>Format: <strong>" + formatName + "</strong></p>";
		}
		// An IllegalArgumentException from formatting, such as a malformed custom pattern would
		// raise, becomes an inline error instead of breaking the configuration page.
		try {
			String formatExample = CalculatedDateTimeField.formatDateValue(now, displayFormaType, customFormat, dateTimeFormatter);
			
			// The formatted example is escaped as well, because a custom pattern can put arbitrary
			// characters into it.
			output += "<p>Example: <code>" + StringEscapeUtils.escapeHtml4(formatExample) + "</code>.";
			
		} catch (IllegalArgumentException e){
			output += "<p style='color:red;'>ERROR: Invalid format pattern.</p>";
		}
		
		return output;
	}

	@Override
	public String getConfigAction() {
		return "CalculatedDateTimeConfig!displayFormatEdit.jspa";
	}
	
	public static String loadDisplayFormatType(Long customFieldId, Long fieldConfigId){
		// DATE_TIME_PICKER is the value returned for a configuration that has never been saved.
		return loadStringParameter(customFieldId, fieldConfigId, formatTypeKey, formatDATE_TIME_PICKER);
	}
	
	/**
	 * The value is stored exactly as given; nothing here checks it against the format constants.
	 */
	public static void saveDisplayFormatType(Long customFieldId, Long fieldConfigId, String formatType){
		saveParameter(customFieldId, fieldConfigId, formatTypeKey, formatType);
	}

	public static String loadDisplayFormatCustomFormat(Long customFieldId, Long fieldConfigId) {
		// Defaults to an empty string, so callers get "" rather than a missing value when no
		// pattern was saved.
		return loadStringParameter(customFieldId, fieldConfigId, customFormatKey, "");
	}

	public static void saveDisplayFormatCustomFormat(Long customFieldId, Long fieldConfigId,	String customFormat) {
		saveParameter(customFieldId, fieldConfigId, customFormatKey, customFormat);
	}
	
	
}
