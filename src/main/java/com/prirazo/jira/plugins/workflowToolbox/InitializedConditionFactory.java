/*
 * Builds the Velocity parameters and stored descriptor arguments for a workflow condition that
 * tests a selected field against a selected condition value. Form input flows through
 * getDescriptorParams into two string arguments, selectedCustomField and selectedCondition. The
 * view and edit paths later read these back from the ConditionDescriptor. Edit reuses both the
 * input and view builders, so the form shows the field list together with the current selection.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class InitializedConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {

	public InitializedConditionFactory(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        // The field list is wrapped read-only so the template cannot change the collection handed
        // out by GeneralizedFieldManager.
        velocityParams.put("generalizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));
	}

	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Input parameters come first and the view step then adds the saved selection, so the edit
		// form has the choices and the stored values in one map.
		getVelocityParamsForInput(velocityParams);
	    getVelocityParamsForView(velocityParams, descriptor);
	}

	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
	    // The cast holds only when the descriptor is a condition; its arguments are the strings
	    // written earlier by getDescriptorParams.
	    ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        velocityParams.put("selectedCustomField", new GeneralizedField((String) descriptor.getArgs().get("selectedCustomField")));
        velocityParams.put("selectedCondition", descriptor.getArgs().get("selectedCondition"));
	}
	
	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        refinedParams.put("selectedCustomField", extractSingleParam(params, "selectedCustomField"));
        refinedParams.put("selectedCondition", extractSingleParam(params, "selectedCondition"));

        return refinedParams;
    }

    /*
	 * Please, refer to the file 'InitializedCondition.java'. All the condition logic is located there
	 * (same logic used for both, conditions and validators).
	 */
}
