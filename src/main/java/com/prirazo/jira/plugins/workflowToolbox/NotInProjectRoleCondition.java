/*
 * Workflow condition that passes when the user performing the transition is not a member of a
 * configured project role in the issue's project. After the shared initialize step, it resolves
 * the role from its stored id, the caller by user name from the workflow context, and the project
 * from sesionIssue. It then negates the role manager's membership check.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class NotInProjectRoleCondition extends AbstractCondition implements Condition {
	private static Logger log = Logger.getLogger(NotInProjectRoleCondition.class);
	
	private final ProjectRoleManager projectRoleManager;
	private final UserManager userManager;
	
	public NotInProjectRoleCondition(ProjectRoleManager projectRoleManager, UserManager userManager, PluginLicenseManager licenseManager){
		super(licenseManager);
		this.projectRoleManager = projectRoleManager;
		this.userManager = userManager;
	}
	
	@Override
	public boolean passesCondition(Map transientVars, Map args,
	        PropertySet ps) throws WorkflowException {
		// Initialize and test license
		if (initialize(transientVars, args, ps) == false){return false;}
		
		String selectedProjectRoleId = (String) args.get("selectedProjectRole");
		// The selectedProjectRole argument must hold a numeric role id string, because
		// Long.valueOf throws on null or non-numeric text.
		ProjectRole selectedProjectRole = projectRoleManager.getProjectRole(Long.valueOf(selectedProjectRoleId));
		
		// The workflow context supplies the caller's user name, which UserManager turns into an
		// ApplicationUser.
		String currentUserId = ((WorkflowContext) transientVars.get("context")).getCaller();		
		ApplicationUser currentUser = userManager.getUserByName(currentUserId);
		
		Project project = sesionIssue.getProjectObject();
		
		return !(projectRoleManager.isUserInProjectRole(currentUser, selectedProjectRole, project));
	}

}
