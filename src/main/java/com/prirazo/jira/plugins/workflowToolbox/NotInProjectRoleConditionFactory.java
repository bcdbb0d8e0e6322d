/*
 * Supplies the configuration screens of the not-in-project-role condition and saves its single
 * argument. The input screen lists every project role from ProjectRoleManager for selection. The
 * view screen turns the stored role id back into a ProjectRole. The edit screen runs input and
 * then view, so both the list and the current choice are available. The saved argument is the
 * selected role id, stored under selectedProjectRole.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NotInProjectRoleConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory{
	private final ProjectRoleManager projectRoleManager;
	
	public NotInProjectRoleConditionFactory(ProjectRoleManager projectRoleManager, PluginLicenseManager licenseManager){
		super(licenseManager);
		this.projectRoleManager = projectRoleManager;
	}
	
	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		getCommonParamsForInput(velocityParams);
		// The roles are wrapped in an unmodifiable view, so the template cannot change the
		// collection through it.
		velocityParams.put("projectRoles", Collections.unmodifiableCollection(projectRoleManager.getProjectRoles()));
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
		
		String selectedProjectRoleId = (String) descriptor.getArgs().get("selectedProjectRole");
		// The stored id is parsed with Long.valueOf, so the argument must be numeric. The template
		// receives the ProjectRole object rather than the raw id.
		velocityParams.put("selectedProjectRole", projectRoleManager.getProjectRole(Long.valueOf(selectedProjectRoleId)));
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		refinedParams.put("selectedProjectRole", extractSingleParam(params, "selectedProjectRole"));
		return refinedParams;
	}
	
}
