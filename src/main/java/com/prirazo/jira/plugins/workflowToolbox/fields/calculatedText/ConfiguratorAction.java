package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedText;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.IssueManager;
import com.prirazo.jira.plugins.workflowToolbox.fields.AbstractConfiguratorAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle User actions done in the view page for the Generic Parameter Configuration of the Text Expression Field.
 */
public class ConfiguratorAction extends AbstractConfiguratorAction {

	private static final Logger log = LoggerFactory.getLogger(ConfiguratorAction.class);

	private static final long serialVersionUID = -5715600248462819047L;

	/**
	 * These are filled by the setters from the submitted form before doUpdate runs.
	 */
	private String expression = "";
	private String parsingMode = "";


	public ConfiguratorAction(IssueManager issueManager, ReindexMessageManager reindexMessageManager, ManagedConfigurationItemService managedConfigurationItemService) {
		super(issueManager, reindexMessageManager, managedConfigurationItemService);
	}

	/**
	 * Called when a request is made to change (update) the value of field parameters.
	 *
	 * @return redirect URL
	 * @throws Exception propagated to UI to indicate that an unexpected error has occurred.
	 */
	public String doUpdate() throws Exception {
		// Both values are saved as submitted. The mode is not checked against basic or advanced
		// here.
		ExpressionConfigItemType.saveParsingMode(customFieldId, fieldConfigId, parsingMode);
		ExpressionConfigItemType.saveExpression(customFieldId, fieldConfigId, expression);

		// Back to custom field configuration page
		return getRedirectFieldConfiguration();
	}

	public String getExpression() {
		// The getter reloads the stored value and overwrites the field, so the edit form shows
		// what is stored. Calling it before doUpdate would replace the submitted expression with
		// the stored one.
		expression = ExpressionConfigItemType.loadExpression(customFieldId, fieldConfigId);
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getParsingMode() {
		// Same as getExpression: the stored mode overwrites any submitted value.
		parsingMode = ExpressionConfigItemType.loadParsingMode(customFieldId, fieldConfigId);
		return parsingMode;
	}
	public void setParsingMode(String parsingMode) {
		this.parsingMode = parsingMode;
	}
}
