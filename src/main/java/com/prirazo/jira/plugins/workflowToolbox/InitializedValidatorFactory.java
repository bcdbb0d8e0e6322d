/*
 * Builds the Velocity parameters and stored descriptor arguments for the field validator,
 * mirroring the condition factory but reading from a ValidatorDescriptor. getDescriptorParams
 * turns the submitted form into the selectedCustomField and selectedCondition strings.
 * InitializedValidator reads these at run time, and the view and edit paths show them again.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public class InitializedValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory {

	public InitializedValidatorFactory(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Edit combines the blank-form parameters with the saved selection taken from the
		// descriptor.
		getVelocityParamsForInput(velocityParams);
	    getVelocityParamsForView(velocityParams, descriptor);
	}
	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
        // The stored field id is wrapped in a GeneralizedField so the template receives a field
        // object rather than the raw string.
        velocityParams.put("selectedCustomField", new GeneralizedField((String) descriptor.getArgs().get("selectedCustomField")));
        velocityParams.put("selectedCondition", descriptor.getArgs().get("selectedCondition"));
	}
	
	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        // extractSingleParam picks one value per key from the submitted form map; the key names
        // must match those read in validate and in the view step.
        refinedParams.put("selectedCustomField", extractSingleParam(params, "selectedCustomField"));
        refinedParams.put("selectedCondition", extractSingleParam(params, "selectedCondition"));

        return refinedParams;
    }

	/*
	 * Please, refer to the file 'InitializedValidator.java'. All the condition logic is located there
	 * (same logic used for both, conditions and validators).
	 */
}
