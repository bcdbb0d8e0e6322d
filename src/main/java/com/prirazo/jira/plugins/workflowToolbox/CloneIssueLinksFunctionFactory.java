/*
 * Configuration factory for the clone-links post-function. Run-as is its only option, so each
 * screen and the stored args hold just the common params that the base factory methods provide.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloneIssueLinksFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

    private static Logger log = Logger.getLogger(CloneIssueLinksFunctionFactory.class);

    public CloneIssueLinksFunctionFactory(PluginLicenseManager licenseManager) {

        // Run-as is the only optional parameter; it matches the runAs() call in
        // CloneIssueLinksFunction.
        super(new OptionalParameter[]{OptionalParameter.RUN_AS}, licenseManager);
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // The edit step runs input and then view, so the stored run-as setting is added to the
        // same map as the input fields.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {

       // The cast holds because this factory configures a post-function, whose descriptor is a
       // FunctionDescriptor.
       final FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
       getCommonParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings("rawtypes")
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {

        // Create a map and add the fields 
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        // No function-specific keys are added; the map holds only the common descriptor params.
        return refinedParams;
    }
}
