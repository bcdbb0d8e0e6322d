/*
 * Configures the set-user-property post-function. The input page lists the fields offered as the
 * target user. The view page shows the stored property name and value text with field ids replaced
 * by names, and getDescriptorParams saves the three form values as typed. The edit page runs the
 * input step and then the view step on one map, so stored values are added after the option lists.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SetUserPropertyFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory { // For user properties editing
    private static Logger log = Logger.getLogger(SetUserPropertyFunctionFactory.class);
    
    public SetUserPropertyFunctionFactory(PluginLicenseManager licenseManager) {
        // Conditional execution is the only optional parameter declared; the license manager goes
        // to the base factory.
        super(new OptionalParameter[] {OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 1);
        // Copies allGeneralizedFields, which the earlier calls in this method are expected to have
        // put, under the key the template reads.
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        
        Collection<GeneralizedField> allUserGeneralizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects(5);
        // The target-user choices are the fields from the first list merged with the ephemeral
        // string fields.
        allUserGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(allUserGeneralizedFields, GeneralizedFieldManager.getEphemeralStringFields());
        velocityParams.put("allUserGeneralizedFields", Collections.unmodifiableCollection(allUserGeneralizedFields)); 
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Option lists go in first and stored values second, on the same map, so for any key both
        // set, the stored value wins.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor asbtractDescriptor) {
        FunctionDescriptor descriptor = (FunctionDescriptor)asbtractDescriptor;

        getCommonParamsForView(velocityParams, descriptor);
        
        String property = (String) descriptor.getArgs().get("property");
        velocityParams.put("property", property);
        // The stored text keeps field ids, and the WithNames versions shown on the view page
        // replace those ids with names; the property name and the value text are handled the same
        // way.
        velocityParams.put("propertyWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(property, 4));
        String texToParse = (String)descriptor.getArgs().get("textToParse"); 
        velocityParams.put("textToParse", texToParse);
        velocityParams.put("textToParseWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(texToParse, 4));
        // Wrapped in a GeneralizedField so the template can show the stored field id as a field.
        velocityParams.put("selectedUserGeneralizedField", new GeneralizedField((String)descriptor.getArgs().get("selectedUserGeneralizedField")));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // Process The map digging out the values the user entered into the form
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        
        // Saved exactly as typed, and parsing happens only when the post-function runs, so field
        // references are resolved against the issue being transitioned. None of the three reads is
        // wrapped in a try, so a missing value is not caught here.
        refinedParams.put("property", extractSingleParam(params, "property"));
        refinedParams.put("textToParse", extractSingleParam(params, "textToParse"));
        refinedParams.put("selectedUserGeneralizedField", extractSingleParam(params, "selectedUserGeneralizedField"));
            
        return refinedParams;
    }
}
