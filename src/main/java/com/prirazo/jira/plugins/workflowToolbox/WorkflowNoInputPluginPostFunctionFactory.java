/*
 * Post-function factory for functions that take no configuration: the input and edit screens get
 * nothing, the view screen gets only the base class's common parameters, and no arguments are
 * stored. The constructor passes only the license manager, unlike factories that also declare
 * optional parameters.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class WorkflowNoInputPluginPostFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory
{
    public WorkflowNoInputPluginPostFunctionFactory(PluginLicenseManager licenseManager)
    {
    	super(licenseManager); 
    }
 
    /**
     * Left empty, because this function has no settings to offer on the input screen.
     */
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
    }
    
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
    }
 
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
    {
    	FunctionDescriptor descriptor =(FunctionDescriptor) abstractDescriptor;
    	getCommonParamsForView(velocityParams, descriptor);
    }
    
    public Map<String, String> getDescriptorParams(Map<String, Object> params)
    {
        // Returns a fresh empty map, so the saved descriptor carries no arguments from this
        // factory.
        return new HashMap<String,String>();
    }
}
