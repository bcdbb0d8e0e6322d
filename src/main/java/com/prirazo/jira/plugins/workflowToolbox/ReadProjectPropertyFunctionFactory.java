/*
 * Builds the Velocity parameters for adding, editing and viewing a post-function that reads a
 * project property, and converts the submitted form into the arguments stored on its
 * FunctionDescriptor. getDescriptorParams saves projectKey, property and selectedTarget, and
 * getVelocityParamsForView reads them back. The edit page runs the input step first and then the
 * view step, so the form gets both the selectable field lists and the saved values.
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

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReadProjectPropertyFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

    private static Logger log = Logger.getLogger(ReadProjectPropertyFunctionFactory.class);
	
    public ReadProjectPropertyFunctionFactory(PluginLicenseManager licenseManager) {
        super(new OptionalParameter[]{OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
    }


    /**
     * The line that sets generalizedFields copies whatever value is under allGeneralizedFields
     * once the two calls above have run; if neither call set it, null is stored.
     */
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 1);
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        // The writable fields are passed as a read-only view, so the template cannot add or remove
        // entries through it.
        velocityParams.put("writableGeneralizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getWritableGeneralizedFieldObjects()));
    }

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        String projectKey = (String) descriptor.getArgs().get("projectKey");
        // Example: stored args {project: "ABC"} give projectKey "ABC". If neither key is stored,
        // the empty string is used so the calls below still get a non-null value, and the error is
        // logged.
        if(projectKey == null){
        	String project = (String) descriptor.getArgs().get("project");
        	if(project != null){
        		projectKey = project; // Falls back to the older "project" parameter
        	}else{
        		projectKey = "";
        		log.error("*** PARAMETER \"projectKey\" and \"project\" not found. Please, notify this error to JIRA Workflow Toolbox vendor.");
        	}
        }
        velocityParams.put("projectKey", projectKey);
        // The raw expression stays under projectKey for editing, while procesedProject holds a
        // copy with field ids replaced by names for display.
        velocityParams.put("procesedProject", ParsingService.replaceGeneralizedFieldIdsWithNames(projectKey, 4));
        
        String property = (String) descriptor.getArgs().get("property");
        velocityParams.put("property", property);
        velocityParams.put("procesedProperty", ParsingService.replaceGeneralizedFieldIdsWithNames(property, 4));
        velocityParams.put("selectedTarget", new GeneralizedField((String) descriptor.getArgs().get("selectedTarget")));
    }

    /**
     * Adds three arguments on top of the common ones. projectKey is always written under that name
     * and never as project.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("projectKey", extractSingleParam(params, "projectKey"));
        refinedParams.put("property", extractSingleParam(params, "property"));
        refinedParams.put("selectedTarget", extractSingleParam(params, "selectedTarget"));

        return refinedParams;
    }
}
