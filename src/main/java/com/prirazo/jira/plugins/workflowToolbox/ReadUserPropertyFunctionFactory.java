/*
 * Builds the Velocity parameters for adding, editing and viewing the read-user-property
 * post-function, and converts the submitted form into its stored arguments. getDescriptorParams
 * saves three keys; ReadUserPropertyFunction.execute reads them, and getVelocityParamsForView
 * shows them back. The edit page runs the input step and then the view step, so it gets both the
 * selectable lists and the saved values.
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

public class ReadUserPropertyFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

    private static Logger log = Logger.getLogger(ReadUserPropertyFunctionFactory.class);

    public ReadUserPropertyFunctionFactory(PluginLicenseManager licenseManager) {
        super(new OptionalParameter[]{OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
    }


    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 1);
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        // The user selector list comes from getGeneralizedFieldObjects(5) merged with the
        // ephemeral string fields. The merged result replaces the local list before it is wrapped
        // read-only.
        Collection<GeneralizedField> allUserGeneralizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects(5);
        allUserGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(allUserGeneralizedFields, GeneralizedFieldManager.getEphemeralStringFields());
        velocityParams.put("allUserGeneralizedFields", Collections.unmodifiableCollection(allUserGeneralizedFields));
        velocityParams.put("writableGeneralizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getWritableGeneralizedFieldObjects()));
    }

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        // Casts without a check, so a descriptor of another subtype throws ClassCastException.
        FunctionDescriptor descriptor= (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        String property = (String) descriptor.getArgs().get("property");
        velocityParams.put("property", property);
        // The name-substituted copy is stored under propertyWithNames, not procesedProperty as in
        // the project-property factory, so templates must use this key.
        velocityParams.put("propertyWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(property, 4));
        velocityParams.put("selectedTarget", new GeneralizedField((String) descriptor.getArgs().get("selectedTarget")));
        // Both field arguments are rebuilt as GeneralizedField objects from their stored strings,
        // the same way execute builds them.
        velocityParams.put("selectedUserGeneralizedField", new GeneralizedField((String) descriptor.getArgs().get("selectedUserGeneralizedField")));

    }

    /**
     * Renaming any of these three keys needs the same change in ReadUserPropertyFunction.execute
     * and in the view step, which read them by name.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("property", extractSingleParam(params, "property"));
        refinedParams.put("selectedTarget", extractSingleParam(params, "selectedTarget"));
        refinedParams.put("selectedUserGeneralizedField", extractSingleParam(params, "selectedUserGeneralizedField"));
        return refinedParams;
    }
}
