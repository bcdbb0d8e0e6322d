/*
 * Checks the users held in a configured generalized field against a set of project roles in the
 * issue's project, and reports whether the configured relation holds. The static check is shared:
 * the condition calls it after AbstractCondition initialization, and UserInFieldInRolValidator
 * calls it with a different mode. User and multi-user values are read directly and group values
 * are expanded into their members. Nulls are dropped, and each remaining user is then tested
 * against the comma-separated role ids under one of eight condition names.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UserInFieldInRolCondition extends AbstractCondition implements Condition {
	
	private static Logger log = Logger.getLogger(UserInFieldInRolCondition.class);
	
	public UserInFieldInRolCondition(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	@Override
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		
		if (! initialize(transientVars, args, ps)) {
			// A failed initialization makes the condition fail.
			return false;
		}
				
		return usersInFieldInNotInProjectRole(transientVars, args, sesionIssue, 1);
	}
	
	
	/**
	 * Returns true when the relation named by the "condition" argument holds, and that argument
	 * must not be null. Conditions without the "one " prefix fail as soon as one user breaks them.
	 * "one " conditions pass only when some user matches. An empty field passes unless
	 * fieldMustBeInitialized is "true". mode is handed unchanged to GeneralizedField.getValue.
	 */
	public static boolean usersInFieldInNotInProjectRole(Map transientVars, Map args, Issue issue, int mode) {
		
		ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
		
	  	String condition = (String)args.get("condition");
	  	String fieldMustBeInitialized = (String)args.get("fieldMustBeInitialized");
	  	// When the flag was never saved, it defaults to "true" only for "is". So an empty field
	  	// fails "is" and passes any other condition.
	  	if(fieldMustBeInitialized == null) {
	  		if(condition.equals("is")) {
	  			fieldMustBeInitialized = "true";
	  		}
	  		else {
	  			fieldMustBeInitialized = "false";
	  		}
	  	}

	  	GeneralizedField gf = new GeneralizedField((String)args.get("selectedUserGeneralizedField"));
        
        Collection<ApplicationUser> users = null;  
        // A single-user field is wrapped in a one-element list. An unset field therefore gives
        // [null], which the null removal below turns into an empty list.
        if(gf.getType() == GeneralizedFieldManager.TYPE_User) {
    		users = new ArrayList<ApplicationUser>(1);
   			users.add((ApplicationUser)gf.getValue(issue, mode, issue, transientVars));
    	}
    	else if(gf.getType() == GeneralizedFieldManager.TYPE_MultiUser) {
    		users = (Collection<ApplicationUser>)gf.getValue(issue, mode, issue, transientVars);
    	}
    	else if(gf.getType() == GeneralizedFieldManager.TYPE_Group) {
    		// For these two types the field value is a group (19) or a collection of groups (20),
    		// which is expanded into the groups' members.
    		users = UsersHelper.getUsersFromGroup((com.atlassian.crowd.embedded.api.Group)gf.getValue(issue, mode, issue, transientVars));
    	}
    	else if(gf.getType() == GeneralizedFieldManager.TYPE_MultiGroup) {
    		users = UsersHelper.getUsersFromGroups((Collection<com.atlassian.crowd.embedded.api.Group>)gf.getValue(issue, mode, issue, transientVars));
    	}
    	else {
    		log.error("*** GENERALIZED FIELD "+gf.getName()+" IS NOT OF TYPE \"User\" OR \"MultiUser\".");
    	}
            	       	
    	if(users != null) {
    		// After this step the list holds no nulls. A field of an unsupported type leaves users
    		// null, and it is then replaced by an empty list, so both cases fall into the
    		// empty-field rule at the end.
    		users.removeAll(Collections.singleton(null));
    	}
    	else {
    		users = new ArrayList<ApplicationUser>();
    	}
    	                           
        boolean output = true;
        
    	if(users != null && users.size()>0) {
    		// When the multi-role argument is absent, the single stored role id is used as a
    		// one-item list.
    		String selectedProjectRolesCommaSeparatedIds = (String)args.get("selectedProjectRolesCommaSeparatedIds");
    		if(selectedProjectRolesCommaSeparatedIds == null) {
    			selectedProjectRolesCommaSeparatedIds = (String)args.get("selectedProjectRole");
    		}  	

    		Project project = issue.getProjectObject();
    		boolean stopByUserFound = false;
    		
    		Iterator<ApplicationUser> itu = users.iterator();
    		// The loop ends at the first decisive user: for plain conditions stopByUserFound marks
    		// a failure already recorded in output, and for "one " conditions it marks success.
    		while(itu.hasNext() && !stopByUserFound) {
    			ApplicationUser u = (ApplicationUser)itu.next();
    			
    			// A new tokenizer is needed for every user because each one is used up by the loop
    			// over role ids. An empty id string yields no tokens, so under "is" every user
    			// counts as having no role and the check fails.
    			StringTokenizer pt = new StringTokenizer(selectedProjectRolesCommaSeparatedIds,",");
    			// "is", "isn't", "isn't in all" and "is in all" fail on the first non-matching user;
    			// the "one ..." variants pass as soon as one matching user is found
        	    if (condition.equals("is") || condition.equals("isn't in all")) {
        	    	boolean hasAtLeastOneRole = false;
        	    	while (pt.hasMoreTokens() && !hasAtLeastOneRole) {
        	    		String projectRoleId = pt.nextToken();
        	    	    ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(projectRoleId));
        	            if(!projectRoleManager.isUserInProjectRole(u, projectRole, project)) {
        	                hasAtLeastOneRole = false;
        	            }
        	            else {
        	            	hasAtLeastOneRole = true;
        	            }  	           
        	    	}    	    			    
        		    if((!hasAtLeastOneRole && condition.equals("is"))
        			|| (hasAtLeastOneRole && condition.equals("isn't in all"))) {
        		    	output = false;
        		    	stopByUserFound = true;
        			}
        		}
        		else if (condition.equals("isn't") || condition.equals("is in all")) {
        			// Example with roles "3,7" and a user only in role 3: the loop stops on 7 with
        			// hasAllTheRoles false. So "isn't" continues with the next user, and "is in
        			// all" fails at once.
        			boolean hasAllTheRoles = true;
        	    	while (pt.hasMoreTokens() && hasAllTheRoles) {
        	    		String projectRoleId = pt.nextToken();
        	    	    ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(projectRoleId));
        	    	    hasAllTheRoles = projectRoleManager.isUserInProjectRole(u, projectRole, project);
        		    }
        		    if((hasAllTheRoles && condition.equals("isn't"))
        		    || (!hasAllTheRoles && condition.equals("is in all"))) {
        		    	output = false;
        		    	stopByUserFound = true;
        			}
        		}
        		else if (condition.equals("one is") || condition.equals("one isn't in all")) {
               		// The loop stops at the first role the user holds. "one is" succeeds for a
               		// user with any listed role, and "one isn't in all" succeeds for a user with
               		// none of them.
               		boolean hasAtLeastOneRole = false;
        	    	while (pt.hasMoreTokens() && !hasAtLeastOneRole) {
        	    		String projectRoleId = pt.nextToken();
        	    	    ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(projectRoleId));
        	    	    hasAtLeastOneRole = projectRoleManager.isUserInProjectRole(u, projectRole, project);
        	    	}
        		    if((!hasAtLeastOneRole && condition.equals("one isn't in all"))		    	
           		    || (hasAtLeastOneRole && condition.equals("one is"))) {
           		    	stopByUserFound = true;
           			}
        		}
        		else if (condition.equals("one isn't") || condition.equals("one is in all")) {
               		// The loop stops at the first role the user lacks. "one is in all" succeeds
               		// for a user holding every listed role, and "one isn't" succeeds for a user
               		// missing at least one.
               		boolean hasAllTheRoles = true;
        	    	while (pt.hasMoreTokens() && hasAllTheRoles) {
        	    		String projectRoleId = pt.nextToken();
        	    	    ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(projectRoleId));
        	    	    hasAllTheRoles = projectRoleManager.isUserInProjectRole(u, projectRole, project);
        		    }
           		    if((hasAllTheRoles && condition.equals("one is in all"))		    	
              		|| (!hasAllTheRoles && condition.equals("one isn't"))) {
              			stopByUserFound = true;
              	    }            		    
        		}
        	}
        	// Under the "one ..." conditions, the field passes only when such a user was found.
        	if (condition.startsWith("one ")) output = stopByUserFound;
        	
    	}
    	else {
    		
    		// With no users, only the flag decides the result. This also holds for "one "
    		// conditions, which otherwise pass on an empty field.
    		if(fieldMustBeInitialized.equals("true")) {
    			output = false;
    		}
    	}
    	       
    	return output;
    }
}
