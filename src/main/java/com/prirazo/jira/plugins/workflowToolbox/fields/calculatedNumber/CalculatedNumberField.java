/*
 * A read-only calculated custom field whose Double value is computed from a stored math expression
 * each time it is read. getValueFromIssue checks the license and finds the issue's relevant
 * configuration. getValue then evaluates the expression with the plugin's Parser, and the result
 * is either hidden when it is zero or optionally adjusted for work time. getStringValue turns that
 * value into text, as a duration (the value is taken as milliseconds) or as a number with an
 * optional DecimalFormat pattern. getVelocityParameters hands the formatted text to the view
 * template, and getConfigurationItemTypes swaps the default-value item for expression and
 * display-format items.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedNumber;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.fields.JWTCalculatedField;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.LTool;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.WorkflowException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatedNumberField extends CalculatedCFType <Double, Double> implements JWTCalculatedField {

	private static final Logger log = LoggerFactory.getLogger(CalculatedNumberField.class);
	
	private final PluginLicenseManager licenseManager;
	private final JiraDurationUtils.DurationFormatter durationFormatter;
	
	public CalculatedNumberField(PluginLicenseManager licenseManager){
		super();
		this.licenseManager = licenseManager;
		// The formatter is built once per field-type instance with 24-hour days and 7-day weeks.
		// Its I18n helper is taken from the authentication context at construction time.
		this.durationFormatter = new JiraDurationUtils.PrettyDurationFormatter(24, 7, ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
	}

	@Override
	public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
		final Map<String, Object> map = super.getVelocityParameters(issue, field, fieldLayoutItem);
		// With no issue, for example when the template is rendered without an issue, only the base
		// parameters are returned and nothing is calculated.
		if (issue == null)
		{
			return map;
		}
		
		map.put("customField", field);
		
		FieldConfig fieldConfig = field.getRelevantConfig(issue);
		map.put("fieldConfig", fieldConfig);
		
		// The template receives the same text getStringValue produces, so the view and other
		// string consumers match.
		String formatedValue = getStringValue(issue, field);
		map.put("formatedValue", formatedValue);
		
		return map;
	}
	@Override
	public String getStringValue(Issue issue, CustomField field) {

		String output = null;
		Long fieldId = field.getIdAsLong();
		// Without a relevant config for the issue there is no value.
		FieldConfig fieldConfig = field.getRelevantConfig(issue);
		if (fieldConfig == null) {
			return output;
		}
		Long fieldConfigId = fieldConfig.getId();
		Locale currentUsersLocale = UsersHelper.getCurrentUsersLocale();
		
		// This goes through the license check, hide-zeros and time-tracking handling, not the raw
		// expression result.
		Double value = getValueFromIssue(field, issue);
		
		if (value != null)
		{
			String formatType = DisplayFormatConfigItemType.loadDisplayFormatType(fieldId, fieldConfigId);
			if (formatType.equals("duration")){
				String durationType = DisplayFormatConfigItemType.loadDisplayFormatDurationType(fieldId, fieldConfigId);
				// longValue truncates and the division drops the remainder; for example 90500.7
				// becomes 90500 and then 90 seconds.
				Long seconds = value.longValue() / 1000; //so a value of 1000 is really 1 second.
				// Any duration type other than "long", including an empty one, uses the short
				// format.
				if (durationType.equals("long")){
					output = durationFormatter.format(seconds, currentUsersLocale);
				} else {
					output = durationFormatter.shortFormat(seconds, currentUsersLocale);
				}
			}  else {
				////// Number //////
				String numberFormat = DisplayFormatConfigItemType.loadDisplayNumberFormat(fieldId, fieldConfigId);
				
				DecimalFormat formatter;
				
				// A blank or missing pattern falls back to the user's locale format. An invalid
				// pattern, which makes the DecimalFormat constructor throw IllegalArgumentException,
				// falls back the same way.
				if (numberFormat != null && !numberFormat.trim().isEmpty()){
					try {
						formatter = new DecimalFormat(numberFormat);
					} catch (IllegalArgumentException e) {
						log.warn("Invalid number format '" + numberFormat + "' for field '" + field.getName() + "': " + e.getMessage());
						formatter = (DecimalFormat) NumberFormat.getNumberInstance(currentUsersLocale);
					}
				} else {
					formatter = (DecimalFormat) NumberFormat.getNumberInstance(currentUsersLocale);
				}
				
				// For example, the pattern "#,##0.00" turns 1234.5 into "1,234.50".
				output = formatter.format(value);
			}
		}				
		return output;
	}
	
	@Override
	public List<FieldConfigItemType> getConfigurationItemTypes()
	{
		List<FieldConfigItemType> configurationItemTypes = super.getConfigurationItemTypes();
		FieldConfigItemType defaultItem = null;
		// The loop keeps the last item whose key is "default". When none matches, remove(null)
		// only takes out a null entry, so a list without one is unchanged.
		for (FieldConfigItemType item: configurationItemTypes){
			if (item.getObjectKey().equals("default")){
				defaultItem = item;
			}
		}
		
		// The default-value item is dropped because the value is always computed, never entered.
		configurationItemTypes.remove(defaultItem);
		
		configurationItemTypes.add(new ExpressionConfigItemType(licenseManager));
		configurationItemTypes.add(new DisplayFormatConfigItemType());

		return configurationItemTypes;
	}
	//impl
	@Override
	public Double getSingularObjectFromString(String string) throws FieldValidationException {
		// The field has no string form of its own; display text comes from getStringValue.
		return null;
	}

	@Override
	public String getStringFromSingularObject(Double numberType) {
		return null;
	}

	@Override
	public Double getValueFromIssue(CustomField field, Issue sesionIssue) {
		
		Double output = null;

		// Without a valid license the field has no value, so getStringValue returns null as well.
		if (!LTool.check(licenseManager)){
			return output;
		}
			
		FieldConfig fieldConfig = field.getRelevantConfig(sesionIssue);
		if (fieldConfig != null)
		{
			Long configId = fieldConfig.getId();
			Long fieldId = field.getIdAsLong();
			
			output = getValue(field, sesionIssue);
			
			// Hide-zeros compares with 0.0, so both 0.0 and -0.0 become null when the setting is
			// "true".
			if (output != null && output.doubleValue() == 0.0 && DisplayFormatConfigItemType.loadDisplayFormatHideZeros(fieldId, configId).equals("true")) {
				output = null;
			} else {
				// The time-tracking adjustment is applied only when the value was not hidden.
				String useTimeTrackingSettings = DisplayFormatConfigItemType.loadDisplayFormatUseTimeTrackingSettings(fieldId, configId);
				if (useTimeTrackingSettings.equals("true")){
					output = WorkflowToolbox.adjustForWorkTime(output);
				}
			}
		}
		
		return output;
	}
	
	private Double getValue(CustomField field, Issue sesionIssue){
		Double output = null;
		
		FieldConfig fieldConfig = field.getRelevantConfig(sesionIssue);
		if (fieldConfig != null)
		{
			String expression = ExpressionConfigItemType.loadExpression(field.getIdAsLong(), fieldConfig.getId());
			
			// Trimming makes an expression of only spaces count as empty, so no parser is created
			// and the value stays null.
			if (!expression.trim().isEmpty())
			{
				// A fresh empty map is passed because no workflow transition supplies transient
				// variables here.
				Map<String, Object> transientVars = new HashMap<String, Object>();
				
				Parser parser = ParsingService.newParser(sesionIssue, expression, 1, sesionIssue, transientVars);
				
				try
				{
					// Parse, lexical and workflow errors are logged and leave the value null. Any
					// other exception propagates to the caller.
					output = parser.getMathValue();
				}
				catch (ParseException e)
				{
					log.error("*** Parse error in Math/Numeric expression for setting field '" + field.getName() + "' : '" + expression + "' >>> " + e.getMessage(), e);
				}
				catch (TokenMgrError e)
				{
					log.error("*** Lexical error in Math/Numeric expression for setting field '" + field.getName() + "' : '" + expression + "' >>> " + e.getMessage(), e);
				}
				catch (WorkflowException e)
				{
					log.error("*** Error while calculating the value of field '" + field.getName() + "' for issue '" + sesionIssue + "'.", e);
				}
			}
		}
		
		return output;	
	}	
}
