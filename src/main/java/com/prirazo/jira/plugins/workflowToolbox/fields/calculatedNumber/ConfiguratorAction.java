/*
 * Web action behind the calculated-number field's configuration screens. Form submissions fill the
 * fields through the setters, and each do method saves the values and redirects back to the field
 * configuration. Each getter reloads the stored value into its field before returning it, so the
 * edit form always shows what is persisted. customFieldId and fieldConfigId come from
 * AbstractConfiguratorAction.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedNumber;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.IssueManager;
import com.prirazo.jira.plugins.workflowToolbox.fields.AbstractConfiguratorAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfiguratorAction extends AbstractConfiguratorAction {
	private static final Logger log = LoggerFactory.getLogger(ConfiguratorAction.class);
	
	private static final long serialVersionUID = 5475114978237535300L;

	/**
	 * expression starts as "" so that an update without a submitted expression stores an empty
	 * string instead of null.
	 */
	private String displayFormatType, numberFormat, durationType, expression = "",hideZeros, useTimeTrackingSettings;
		
	public ConfiguratorAction(IssueManager issueManager, ReindexMessageManager reindexMessageManager, ManagedConfigurationItemService managedConfigurationItemService) {
		super(issueManager, reindexMessageManager, managedConfigurationItemService);
	}
	
	///////////////// EXPRESSION /////////////////
	public String doUpdateExpression() throws Exception{
    	// The expression is saved as submitted; no parsing or validation happens before it is
    	// stored.
    	ExpressionConfigItemType.saveExpression(customFieldId, fieldConfigId, expression);  	
        return getRedirectFieldConfiguration();
	}
	
	public String getExpression() {
        expression = ExpressionConfigItemType.loadExpression(customFieldId, fieldConfigId);
        return expression;
    }
	
	public void setExpression(String expression) {
        this.expression = expression;
    }
	
	///////////////// DISPLAY /////////////////
	
	public String doUpdateDisplayFormat() throws Exception{
		// Only the setting that belongs to the chosen type is kept. For example, a "duration" type
		// clears numberFormat, while "plainNumber" clears durationType.
		if (displayFormatType.equals("plainNumber")){
			durationType = "";
		} else {
			numberFormat = "";
		}
		
		// All five display settings are written on every save, so a value not posted by the form
		// is overwritten with whatever the field holds.
		DisplayFormatConfigItemType.saveDisplayFormatType(customFieldId, fieldConfigId, displayFormatType);
		DisplayFormatConfigItemType.saveDisplayFormatDurationType(customFieldId, fieldConfigId, durationType);
		DisplayFormatConfigItemType.saveDisplayFormatHideZeros(customFieldId, fieldConfigId, hideZeros);
		DisplayFormatConfigItemType.saveDisplayNumberFormat(customFieldId, fieldConfigId, numberFormat);	
		DisplayFormatConfigItemType.saveDisplayFormatUseTimeTrackingSettings(customFieldId, fieldConfigId, useTimeTrackingSettings);
		
        return getRedirectFieldConfiguration();
	}
	
	public String getDisplayFormatType() {
		// Reading replaces any value set from the request with the stored one.
		displayFormatType = DisplayFormatConfigItemType.loadDisplayFormatType(customFieldId, fieldConfigId);
        return displayFormatType;
    }
	
	public void setDisplayFormatType(String displayFormatType) {
        this.displayFormatType = displayFormatType;
    }
	
	public String getUseTimeTrackingSettings() {
		useTimeTrackingSettings = DisplayFormatConfigItemType.loadDisplayFormatUseTimeTrackingSettings(customFieldId, fieldConfigId);
        return useTimeTrackingSettings;
    }
	
	public void setUseTimeTrackingSettings(String useTimeTrackingSettings) {
        this.useTimeTrackingSettings = useTimeTrackingSettings;
    }
	
	public String getHideZeros() {
		hideZeros = DisplayFormatConfigItemType.loadDisplayFormatHideZeros(customFieldId, fieldConfigId);
        return hideZeros;
    }
	
	public void setHideZeros(String hideZeros) {
        this.hideZeros = hideZeros;
    }
	
	public String getNumberFormat(){
		numberFormat = DisplayFormatConfigItemType.loadDisplayNumberFormat(customFieldId, fieldConfigId);
        return numberFormat;
	}
	
	public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }
	
	public String getDurationType(){
		// As with the other getters, the stored duration type overwrites the field before it is
		// returned.
		durationType = DisplayFormatConfigItemType.loadDisplayFormatDurationType(customFieldId, fieldConfigId);
        return durationType;
	}
	
	public void setDurationType(String durationType) {
        this.durationType = durationType;
    }

}
