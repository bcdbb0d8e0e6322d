package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Factory for the condition that checks if the current logged in user is included in the selected custom field.
 */
public class IfUserInCustomFieldConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {
	public IfUserInCustomFieldConditionFactory(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	/**
	 * Generates parameters for the velocity template shown to the administrator
	 * when adding the plugin.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams){
		// Common params first, then the field list the administrator picks the user field from.
		getCommonParamsForInput(velocityParams);
		
		//Field types offered in addition to the general purpose text and selection fields
		ArrayList<Integer> additionalFieldTypes = new ArrayList<Integer>();
		additionalFieldTypes.add(Integer.valueOf(5));
		additionalFieldTypes.add(Integer.valueOf(18));
		additionalFieldTypes.add(Integer.valueOf(19));
		additionalFieldTypes.add(Integer.valueOf(20));
		// The manager combines the general purpose text and selection fields with the extra types
		// listed above.
		ArrayList<GeneralizedField> generalizedFields = GeneralizedFieldManager.getGeneralPurposeTextGeneralizedFieldsAndSelection(additionalFieldTypes);
		velocityParams.put("generalizedFields", Collections.unmodifiableCollection(generalizedFields));
	}//End of getVelocityParamsForInput
	
	/**
	 * Used when editing an existing condition: combines the input parameters with the saved ones.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Input first, view second: saved values overwrite any key both steps set.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}//End of getVelocityParamsForEdit
	
	/**
	 * Used when viewing an existing condition: loads the saved parameters.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// Assumes a condition descriptor; any other type throws ClassCastException.
		ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		
		//We retrieve the parameters from the descriptor...
		String selectedCustomFieldId = (String) descriptor.getArgs().get("selectedUserCustomField");
		
		//..and write the values and data we will display at the condition's list
		//and that will be used when viewing/editing the newly created condition.
		velocityParams.put("selectedUserCustomField", new GeneralizedField(selectedCustomFieldId));
	}//End of getVlocityParamsForView
	
	/**
	 * Saves config params once the administrator has entered them.
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		//Init section
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		
		//Descriptor output parameters...
		refinedParams.put("selectedUserCustomField", extractSingleParam(params, "selectedUserCustomField"));
		
		// No fallback applies: if selectedUserCustomField is missing, the extractSingleParam
		// exception propagates. The regexp factories catch it and store "0" instead. The saved id
		// is not checked against the offered types.
		return refinedParams;
	}//End of getDescriptorParams
}//End of class
