/*
 * Adds or removes watchers on the issue during a workflow transition. execute reads the operation
 * name from the arguments and collects the affected users from one of these sources: the current
 * watchers, a field value, a project role or a group. It then loops over them and calls the
 * compatibility helper to start or stop watching. Only "add field", "add role" and "add group"
 * start watching; "remove all", the remove operations and any unknown name take the stop-watching
 * path.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddRemoveWatcherFunction extends AbstractPostfunction implements FunctionProvider
{
	private final WatcherManager watcherManager;
	private final ProjectRoleManager projectRoleManager;
	private static Logger log = Logger.getLogger(AddRemoveWatcherFunction.class);
	
	public AddRemoveWatcherFunction(WatcherManager watcherManager, ProjectRoleManager projectRoleManager, PluginLicenseManager licenseManager)
	{
		super(licenseManager); 
		this.watcherManager = watcherManager;
		this.projectRoleManager = projectRoleManager;
	} 
	
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException 
	{
		// When initialize returns false, no watcher changes happen.
		if(this.initialize(transientVars, args, ps) == false)
		{
			return;
		}
		
		String operationToDo = (String)args.get("operationToDo");

		Collection<ApplicationUser> users = new ArrayList<ApplicationUser>();
		// "remove all" collects every current watcher of the issue and later stops watching for
		// each.
		if(operationToDo.equals("remove all") == true)
		{
			users = watcherManager.getWatchers(sesionIssue, Locale.US);
		}
		else if(operationToDo.equals("add field") == true || operationToDo.equals("remove field") == true)
		{
			String userGeneralizedFieldId = (String)args.get("selectedUserGeneralizedField");
			Object value = new GeneralizedField(userGeneralizedFieldId).getValue(sesionIssue, 3, sesionIssue, transientVars);
			
			// A field value may be a single user, a group, a collection mixing users and groups,
			// or a string. Each form becomes a user list; any other type leaves the list empty.
			if(value instanceof ApplicationUser)
			{
				users.add((ApplicationUser)value);
			}
			else if(value instanceof Group)
			{
				// A group replaces the list with its members, while collection elements are
				// appended one by one.
				users = UsersHelper.getUsersFromGroup((Group)value);
			}
			else if(value instanceof Collection<?>)
			{
				Collection<?> c = (Collection<?>)value;
				
				for(Object o: c)
				{
					if(o instanceof ApplicationUser)
					{
						users.add((ApplicationUser)o);
					}
					else if(o instanceof Group)
					{
						users.addAll(UsersHelper.getUsersFromGroup((Group)o));
					}
				}
			}
			else if(value instanceof String)
			{
				// A string value is turned into users by UsersHelper.extractUsers in the context
				// of the issue's project.
				users = UsersHelper.extractUsers((String)value, sesionIssue.getProjectObject());
			}
		}
		else if(operationToDo.equals("add role") == true || operationToDo.equals("remove role") == true)
		{
			String selectedProjectRoleId = (String)args.get("selectedProjectRole");
			// The stored role id is a string parsed with Long.valueOf, which throws
			// NumberFormatException for non-numeric text.
			ProjectRole selectedProjectRole = projectRoleManager.getProjectRole(Long.valueOf(selectedProjectRoleId));
			users = UsersHelper.getUsersInRole(sesionIssue, selectedProjectRole);
		}			
		else if(operationToDo.equals("add group") == true || operationToDo.equals("remove group") == true)
		{
			String groupName = (String)args.get("selectedGroup");
			users = UsersHelper.getUsersFromGroup(groupName);
		}
		else 
		{
			// An unknown operation is only logged; users stays empty, so the loop below does
			// nothing.
			log.error("Operation " + operationToDo + " in not a valid operation.");
		}
		
		for (ApplicationUser user: users) 
		{
			// Only the three add operations start watching; every other operation name stops
			// watching for the collected users.
			if(operationToDo.equals("add field") == true || operationToDo.equals("add role") == true || operationToDo.equals("add group") == true)
			{
				JIRACompatibilityHelper.startWatching(watcherManager, user, sesionIssue);
			}
			else
			{
				JIRACompatibilityHelper.stopWatching(watcherManager, user, sesionIssue);
			}
		}
	}
}
