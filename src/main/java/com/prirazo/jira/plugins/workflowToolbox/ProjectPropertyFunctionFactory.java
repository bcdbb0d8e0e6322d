/*
 * Builds the Velocity parameters for the input, edit and view pages of the project property post
 * function and converts submitted form values into its descriptor arguments. The input page gets
 * the math parser field lists, with the generic generalizedFields key pointed at the full list.
 * For view, a descriptor that stores a selected field id instead of a text expression has that id
 * turned into a "%{...}" expression, so both forms display the same way. The edit page combines
 * the input and view sets in that order.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProjectPropertyFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {
    private static Logger log = Logger.getLogger(ProjectPropertyFunctionFactory.class);

    public ProjectPropertyFunctionFactory(PluginLicenseManager licenseManager) {
        // Conditional execution is the only optional parameter enabled for this post function.
        super(new OptionalParameter[]{OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
    }
    
    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        // Adds the math parser field lists used below, including allGeneralizedFields.
        WorkflowToolbox.addMathParserFields(velocityParams, 1);
        
        // Remove difference between math parser fields and generalized fields
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
    }
    
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // View values come after input values so the saved configuration fills the edit form.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        
        String propertyName = (String) descriptor.getArgs().get("propertyName");
        // With no propertyName argument, the name is rebuilt from the id in selectedProperty as a
        // "%{id}" expression: an id string X becomes "%{X}".
        if (propertyName == null) {
            GeneralizedField selectedProperty = new GeneralizedField((String) descriptor.getArgs().get("selectedProperty"));

            propertyName = "%{" + selectedProperty.getIdAsString() + "}";
        }
        velocityParams.put("propertyName", propertyName);
        // The same expression with generalized field ids replaced by names, next to the raw form
        // kept for editing.
        velocityParams.put("propertyNameWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(propertyName, 4));
        
        String propertyValue = (String) descriptor.getArgs().get("propertyValue");
        // Same fallback as for the name: selectedSource becomes a "%{id}" expression when
        // propertyValue is absent.
        if (propertyValue == null) {
            GeneralizedField selectedSource = new GeneralizedField((String) descriptor.getArgs().get("selectedSource"));
            
            propertyValue = "%{" + selectedSource.getIdAsString() + "}";
        }
        velocityParams.put("propertyValue", propertyValue);
        velocityParams.put("propertyValueWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(propertyValue, 4));

        velocityParams.put("behaviour", (String) descriptor.getArgs().get("behaviour"));
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // This method writes no selectedProperty or selectedSource argument; execute and the view
        // read those only when propertyName or propertyValue is missing.
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("propertyName", extractSingleParam(params,"propertyName"));
        refinedParams.put("propertyValue", extractSingleParam(params,"propertyValue"));
        refinedParams.put("behaviour", extractSingleParam(params,"behaviour"));
        
        return refinedParams;
    }
}
