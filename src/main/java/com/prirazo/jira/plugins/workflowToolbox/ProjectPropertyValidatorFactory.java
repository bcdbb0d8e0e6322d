/*
 * Supplies the Velocity parameters for the input, edit and view pages of the project property
 * validator and converts submitted form values into its descriptor arguments. The edit page is the
 * input set followed by the view set. The arguments property, selectedOperator and literalValue
 * are written and read under matching keys, and the property and literal value are also shown with
 * generalized field ids replaced by names.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public class ProjectPropertyValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory {

    public ProjectPropertyValidatorFactory(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }
    
    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Only the common input parameters are set; unlike the condition factory, no
        // generalizedFields list is added.
        getCommonParamsForInput(velocityParams);
    }
    
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input parameters first, then view parameters, so saved values override input defaults.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        
        String property = (String) descriptor.getArgs().get("property");
        String literalValue = (String) descriptor.getArgs().get("literalValue");
        
        velocityParams.put("property", property);
        // The parsed_ keys hold the expressions with generalized field ids replaced by names; the
        // raw values stay available for editing.
        velocityParams.put("parsed_property", ParsingService.replaceGeneralizedFieldIdsWithNames(property, 4));
        velocityParams.put("selectedOperator", (String) descriptor.getArgs().get("selectedOperator"));
        velocityParams.put("literalValue", literalValue);
        velocityParams.put("parsed_literalValue", ParsingService.replaceGeneralizedFieldIdsWithNames(literalValue, 4));
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // Keys must match those read in getVelocityParamsForView and in
        // ProjectPropertyCondition.checkProjectProperty, which the validator calls.
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("property", extractSingleParam(params,"property"));
        refinedParams.put("selectedOperator", extractSingleParam(params,"selectedOperator"));
        refinedParams.put("literalValue", extractSingleParam(params,"literalValue"));
        
        return refinedParams;
    }
}
