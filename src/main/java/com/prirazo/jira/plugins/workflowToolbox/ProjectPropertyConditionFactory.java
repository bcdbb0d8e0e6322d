/*
 * Builds the Velocity parameters for the input, edit and view pages of the project property
 * condition and converts submitted form values into its descriptor arguments. The edit page is
 * made of the input set followed by the view set. The arguments property, selectedOperator and
 * literalValue are stored by getDescriptorParams and read back by getVelocityParamsForView, and
 * the property and literal value are also shown with generalized field ids replaced by names.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProjectPropertyConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {

    public ProjectPropertyConditionFactory(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }
    
    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        // The generalized field list is offered unmodifiable, so templates can list the fields
        // without changing the collection.
        velocityParams.put("generalizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));
    }
    
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // View values are added after the input values so the saved configuration overrides input
        // defaults on the edit page.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        
        String property = (String) descriptor.getArgs().get("property");
        String literalValue = (String) descriptor.getArgs().get("literalValue");
        
        velocityParams.put("property", property);
        // The parsed_ keys hold the same expressions with generalized field ids replaced by names,
        // next to the raw values kept for editing.
        velocityParams.put("parsed_property", ParsingService.replaceGeneralizedFieldIdsWithNames(property, 4));
        velocityParams.put("selectedOperator", (String) descriptor.getArgs().get("selectedOperator"));
        velocityParams.put("literalValue", literalValue);
        velocityParams.put("parsed_literalValue", ParsingService.replaceGeneralizedFieldIdsWithNames(literalValue, 4));
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // Keys must match those read in getVelocityParamsForView and in
        // ProjectPropertyCondition.checkProjectProperty.
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("property", extractSingleParam(params,"property"));
        refinedParams.put("selectedOperator", extractSingleParam(params,"selectedOperator"));
        refinedParams.put("literalValue", extractSingleParam(params,"literalValue"));
        
        return refinedParams;
    }
}
