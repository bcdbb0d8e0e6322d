/*
 * Configures the move-issues post-function. It declares which optional parameters the shared
 * factory handles and fills the Velocity maps for the add, edit and view screens using only the
 * common helpers. The edit screen runs the input builder and then the view builder. The descriptor
 * arguments are just the common ones; no function-specific keys are added.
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

public class MoveIssuesFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory{
	private static Logger log = Logger.getLogger(MoveIssuesFactory.class);
	
	public MoveIssuesFactory(PluginLicenseManager licenseManager){
		// Declares conditional execution and run-as as the optional parameters of this
		// post-function; the superclass receives them together with the license manager.
		super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS }, licenseManager);
	}
	
	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		getCommonParamsForInput(velocityParams);
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		return refinedParams;
	}

}
