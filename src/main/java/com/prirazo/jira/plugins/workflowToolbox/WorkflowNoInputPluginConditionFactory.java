/*
 * Condition factory for conditions that take no configuration: the input and edit screens get no
 * parameters and nothing is stored, while the view screen still receives the base class's common
 * parameters for the saved descriptor.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class WorkflowNoInputPluginConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory
{
    public WorkflowNoInputPluginConditionFactory(PluginLicenseManager licenseManager)
    {
    	super(licenseManager);
    }
 
    /**
     * No parameters are added, since there is nothing to choose.
     */
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
    }

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
    {
    	ConditionDescriptor descriptor =(ConditionDescriptor) abstractDescriptor;
    	getCommonParamsForView(velocityParams,descriptor);
    }
 
    public Map<String, String> getDescriptorParams(Map<String, Object> params)
    {
        // An empty map means the descriptor is saved with no arguments from this factory, not even
        // common ones.
        return new HashMap<String,String>();
    }
}
