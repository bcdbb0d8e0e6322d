/*
 * Backs the edit screens for a calculated date-time field's expression and display format. Setters
 * hold the submitted values. The update actions save those values for the current field and
 * configuration, then redirect back to the configuration page. The getters reload the stored
 * values on each call, overwriting whatever a setter put in the same field.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedDateTime;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.IssueManager;
import com.prirazo.jira.plugins.workflowToolbox.fields.AbstractConfiguratorAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguratorAction extends AbstractConfiguratorAction {

	private static final long serialVersionUID = 5475114978237535300L;

	private static final Logger log = LoggerFactory
			.getLogger(ConfiguratorAction.class);

	/**
	 * Starts empty, so a request that never calls setExpression passes the empty string to
	 * saveExpression.
	 */
	private String expression = "";
	private String customFormat;
	private String displayFormatType;

	public ConfiguratorAction(IssueManager issueManager,
			ReindexMessageManager reindexMessageManager,
			ManagedConfigurationItemService managedConfigurationItemService) {
		super(issueManager, reindexMessageManager,
				managedConfigurationItemService);
	}

	public String doUpdateExpression() throws Exception {
		ExpressionConfigItemType.saveExpression(customFieldId, fieldConfigId,
				expression);
		return getRedirectFieldConfiguration();
	}

	public String getExpression() {
		// Reads from storage on every call, replacing any value given to setExpression.
		expression = ExpressionConfigItemType.loadExpression(customFieldId,
				fieldConfigId);
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String doUpdateDisplayFormat() throws Exception {
		// Any type other than "custom" clears the pattern, so no earlier pattern is saved
		// alongside a style type.
		if (!displayFormatType.equals("custom")) {
			customFormat = "";
		}
		DisplayFormatConfigItemType.saveDisplayFormatType(customFieldId,
				fieldConfigId, displayFormatType);
		DisplayFormatConfigItemType.saveDisplayFormatCustomFormat(
				customFieldId, fieldConfigId, customFormat);

		return getRedirectFieldConfiguration();
	}

	public String getDisplayFormatType() {
		displayFormatType = DisplayFormatConfigItemType.loadDisplayFormatType(
				customFieldId, fieldConfigId);
		return displayFormatType;
	}

	public void setDisplayFormatType(String displayFormatType) {
		this.displayFormatType = displayFormatType;
	}

	public String getCustomFormat() {
		customFormat = DisplayFormatConfigItemType
				.loadDisplayFormatCustomFormat(customFieldId, fieldConfigId);
		return customFormat;
	}

	public void setCustomFormat(String customFormat) {
		this.customFormat = customFormat;
	}

}
