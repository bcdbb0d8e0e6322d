/*
 * Serves as the shared base for custom-field configuration actions. It carries the field and
 * configuration ids that subclasses use to load and save settings, and builds the redirect back to
 * the field's configuration page. It also exposes field lists for the editing views, all read from
 * one map that the constructor fills; each list getter except getTimezones leaves out the field
 * being configured.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.web.action.admin.customfields.EditCustomFieldOptions;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.util.Collection;
import java.util.HashMap;

public class AbstractConfiguratorAction extends EditCustomFieldOptions {

	private static final long serialVersionUID = 7699910142558194883L;
	
	/**
	 * Both ids stay null until their setters run, and subclasses pass them on when loading and
	 * saving settings; a null customFieldId shows up as the text "null" in the redirect URL.
	 */
	protected Long customFieldId = null;
	protected Long fieldConfigId = null;

	/**
	 * Holds the field lists and timezones under fixed keys; after construction the only changes
	 * are the removals made by removeCurrentField.
	 */
	private HashMap<String, Object> velocityParams = new HashMap<String, Object>();
	
	public AbstractConfiguratorAction(IssueManager issueManager,
			ReindexMessageManager reindexMessageManager,
			ManagedConfigurationItemService managedConfigurationItemService) {
		super(issueManager, reindexMessageManager,
				managedConfigurationItemService);
		
		// Fills velocityParams before any getter can read it, since every getter below looks its
		// collection up by key in this map.
		WorkflowToolbox.addMathParserFields(velocityParams, 2);
	}
	
	/**
	 * The returned string is only a result name that picks the view for editing the expression; no
	 * state changes here.
	 */
	public String doExpressionEdit() throws Exception {
		return "inputExpression";
	}

	public String doDisplayFormatEdit() throws Exception {
		return "inputDisplayFormat";
	}

	/**
	 * For example, customFieldId 10100 redirects to
	 * ConfigureCustomField!default.jspa?customFieldId=10100.
	 */
	protected String getRedirectFieldConfiguration() {
		return getRedirect("ConfigureCustomField!default.jspa?customFieldId="
				+ customFieldId);
	}
	
	public Long getCustomFieldId() {
		return customFieldId;
	}

	public void setCustomFieldId(Long customFieldId) {
		this.customFieldId = customFieldId;
	}

	public Long getFieldConfigId() {
		return fieldConfigId;
	}

	public void setFieldConfigId(Long fieldConfigId) {
		this.fieldConfigId = fieldConfigId;
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getAllNumberGeneralizedFields() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("allNumberGeneralizedFields"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getSelectGeneralizedFields() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("selectGeneralizedFields"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getCascadingGeneralizedFields() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("cascadingGeneralizedFields"));
	}

	/**
	 * Unlike the other getters, the timezone list is returned as stored, with nothing removed.
	 */
	@SuppressWarnings("unchecked")
	public Collection<?> getTimezones() {
		return (Collection<String>) velocityParams.get("timezones");
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getAllGeneralizedFields() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("allGeneralizedFields"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getFieldsWithHistory() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("fieldsWithHistory"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getNumericFieldsWithHistory() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("numericFieldsWithHistory"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getCascadingFieldsWithHistory() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("cascadingFieldsWithHistory"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getFieldsSupportingHasChanged() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("fieldsSupportingHasChanged"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getCascadingFieldsSupportingHasChanged() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("cascadingFieldsSupportingHasChanged"));
	}

	@SuppressWarnings("unchecked")
	public Collection<?> getFieldSupportingSetInTransition() {
		return removeCurrentField((Collection<GeneralizedField>) velocityParams.get("fieldSupportingSetInTransition"));
	}

	/**
	 * Removes the element equal to a GeneralizedField built from customFieldId, so the list
	 * offered in the view leaves out the field being configured. The removal acts on the
	 * collection held in velocityParams and that same object is returned, so a later call finds
	 * the field already gone.
	 */
	private Collection<?> removeCurrentField(Collection<?> fields) {
		fields.remove(new GeneralizedField(customFieldId));
		return fields;
	}
}
