/*
 * Supplies the configuration screens for the description-copying post-function and turns their
 * form into stored arguments. The input screen gets the full list of generalized fields, the view
 * screen gets the saved field (wrapped as a GeneralizedField) and the saved operation, and the
 * edit screen gets both. getDescriptorParams saves the two choices under "selectedCustomField" and
 * "selectedOperation", the same keys CopyToIssueDescriptionFunction reads when it runs.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CopyToIssueDescriptionFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

    public CopyToIssueDescriptionFunctionFactory(PluginLicenseManager licenseManager) {
        // Constructor
        super(licenseManager);
    }

    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);

        // Insert lists of generalized fields in the parameters map
        velocityParams.put("customFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));
    }

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Edit fills the selectable list first and then adds the saved selections into the same
        // map, so the form shows both the choices and what is currently chosen.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings("unchecked")
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        // The stored argument is a plain field id; wrapping it gives the template a field object
        // instead of the raw id.
        velocityParams.put("selectedCustomField", new GeneralizedField((String)descriptor.getArgs().get("selectedCustomField")));
        velocityParams.put("selectedOperation", descriptor.getArgs().get("selectedOperation"));
    }

    @SuppressWarnings("rawtypes")
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        // Create a map and add all the form parameters that are common to every post-function
        HashMap<String, String> refinedParams = getCommonDescriptorParams(formParams);

        // Renaming either key here needs the same change in execute, which reads them back from
        // args.
        refinedParams.put("selectedCustomField", extractSingleParam(formParams, "selectedCustomField"));
        refinedParams.put("selectedOperation", extractSingleParam(formParams, "selectedOperation"));

        return refinedParams;
    }

}
