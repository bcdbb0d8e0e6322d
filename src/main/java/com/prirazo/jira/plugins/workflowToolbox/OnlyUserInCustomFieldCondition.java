/*
 * Condition that checks whether the user running the transition appears in a chosen issue field.
 * passesCondition runs the shared initialize step and then delegates to the static userInField,
 * which takes the issue and transient variables as arguments. For user and group field types, the
 * field value is expanded to a list of users and matched by exact name. Any other field type is
 * compared as text.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Passes when the current user is among the users held in the selected field.
 */
public class OnlyUserInCustomFieldCondition extends AbstractCondition implements Condition {
	private static Logger log = Logger.getLogger(OnlyUserInCustomFieldCondition.class);
	
	public OnlyUserInCustomFieldCondition(PluginLicenseManager licenseManager){
		super(licenseManager);
	}
	
	@Override
	public boolean passesCondition(Map transientVars, Map args,
	        PropertySet ps) throws WorkflowException {
		// Initialize and test license
		if (initialize(transientVars, args, ps) == false){return false;}
		
		return userInField(args, sesionIssue, transientVars);
	}
	
	public static boolean userInField(Map args, Issue issue, Map<String, Object> transientVars){
		boolean output = false;
		
		GeneralizedField userField = new GeneralizedField((String) args.get("selectedUserCustomField"));
		
		// The current user's name is read through the same generalized-field lookup as the
		// selected field, using the current-user field id.
		String currentUserName = new GeneralizedField(GeneralizedFieldManager.ID_Current_user).getStringValue(issue, 1, issue, transientVars);
		
		// User and group picker field types
		if(userField.getType() == GeneralizedFieldManager.TYPE_User || userField.getType() == GeneralizedFieldManager.TYPE_MultiUser 
				|| userField.getType() == GeneralizedFieldManager.TYPE_Group || userField.getType() == GeneralizedFieldManager.TYPE_MultiGroup){
			Object input = userField.getValue(issue, 1, issue, transientVars);
			Collection<ApplicationUser> users = new ArrayList<ApplicationUser>();
			
			if(input instanceof ApplicationUser){
				users.add((ApplicationUser) input);
			}else if(input instanceof Group){
				Group group = (Group) input;
				// This replaces the empty list with the group's users rather than adding to it.
				users = UsersHelper.getUsersFromGroup(group);
			}else if(input instanceof Collection<?>){
				Collection<?> c = (Collection<?>) input;
				// Mixed collections are flattened: each group contributes its members, each user
				// contributes itself, and any other element is skipped.
				for(Object o : c){
					if(o instanceof Group){
						Group g = (Group) o;						
						users.addAll(UsersHelper.getUsersFromGroup(g));
					}else if(o instanceof ApplicationUser){
						ApplicationUser u = (ApplicationUser) o;
						users.add(u);
					}
				}
			}
			
			for(ApplicationUser u : users){
				// Matching here is exact and case sensitive. A null or unsupported field value
				// leaves users empty, so the result stays false.
				if(u.getName().equals(currentUserName)){
					output = true;
					break;
				}
			}
		}else{
			String userName = userField.getStringValue(issue, 1, issue, transientVars);
			if(userName != null){
				// If the exact match fails, this falls back to a case-insensitive match with the
				// field value trimmed. For example, field value " JSmith " and current user
				// "jsmith" fail the first test but pass the second. The current user's name is not
				// trimmed.
				output = userName.equals(currentUserName) || userName.trim().toLowerCase().equals(currentUserName.toLowerCase());
			}
		}
		
		return output;
	}
	
}
