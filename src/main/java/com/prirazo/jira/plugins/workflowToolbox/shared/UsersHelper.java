/*
 * Static helpers that turn Jira groups, project roles, user names and issue history into users or
 * user names for workflow features. Most lookups end in getActiveUsersFromProjectRole or
 * getUsersFromGroup(Group), which drop inactive accounts. extractUsers, chooseRandomUser and
 * getUserInRoleWithFewerAssignedIssues build on them to resolve mixed user lists and to pick one
 * user at random. Other methods read assignee changes from issue history, default users stored in
 * project descriptions or user properties, and locales. Every method uses the shared static
 * manager fields and keeps no other state between calls.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.i18n.JiraLocaleResolver;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.query.Query;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UsersHelper {
    
	private static final Logger log = Logger.getLogger(UsersHelper.class);
	
	/**
	 * The managers are looked up once, when the class is first initialized, and every static
	 * method then uses the same instances.
	 */
	private static final GroupManager groupManager = ComponentAccessor.getGroupManager();
	private static final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponent(ProjectRoleManager.class);
	private static final UserManager userManager = ComponentAccessor.getUserManager();
	private static final JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
	private static final SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
	private static final UserPropertyManager userPropertyManager = ComponentAccessor.getUserPropertyManager();
	private static final ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
	

	public static Set<ApplicationUser> getUsersInRoleWithId(Issue issue, String projectRoleId) {
		Set<ApplicationUser> output;
		// The id is trimmed and parsed as a long, so a non-numeric id throws
		// NumberFormatException. An unknown id falls through to an empty set. Members are returned
		// whether or not they are active.
		ProjectRole projectRole = projectRoleManager.getProjectRole(Long.parseLong(projectRoleId.trim()));
		if(projectRole!=null){
			ProjectRoleActors actors = projectRoleManager.getProjectRoleActors(projectRole, issue.getProjectObject());
			output = actors.getApplicationUsers();
		} else {
			output = new HashSet<ApplicationUser>();
		}
		return output;
	}
	
	// [project role functions]
	public static Set<ApplicationUser> getUsersInRole(Issue issue, ProjectRole selectedProjectRole) {
		// Unlike getUsersInRoleWithId, the role is not null-checked here, and inactive users are
		// kept.
		ProjectRoleActors actors = projectRoleManager.getProjectRoleActors(selectedProjectRole, issue.getProjectObject());
		return actors.getApplicationUsers();
	}
		
	// [group functions]
	public static ArrayList<ApplicationUser> getUsersFromGroup(String groupName) {
		ArrayList<ApplicationUser> output;
		// An unknown group name gives an empty list rather than null.
		Group group = groupManager.getGroup(groupName);
		if(group!=null) {
			output = getUsersFromGroup(group);
		} else {
			output = (new ArrayList<ApplicationUser>());
		}
		return output;
	}
	
	// only active members of the group are returned
	public static ArrayList<ApplicationUser> getUsersFromGroup(Group g) {
		ArrayList<ApplicationUser> output = new ArrayList<ApplicationUser>();
		Collection<ApplicationUser> candidates = JIRACompatibilityHelper.getUsersInGroup(groupManager, g);
		for(ApplicationUser u : candidates) {
			if(u.isActive()) {
				output.add(u);
			}
		}
		return output;
	}
	
	public static ArrayList<ApplicationUser> getUsersFromGroups(Collection<Group> groups) {
		ArrayList<ApplicationUser> output = new ArrayList<ApplicationUser>();
		
		// A null collection gives an empty list. A user in several groups is added once per group.
		if(groups!=null) {
			for(Group g : groups) {
				output.addAll(getUsersFromGroup(g));
			}
		}
		
		return output;
	}
	
	// [roles&groups]
	public static ArrayList<ApplicationUser> getActiveUsersFromProjectRole(ProjectRole role, Project project) {
		// Wraps the single role in a list so both overloads share one loop.
		ArrayList<ProjectRole> projectRoles = new ArrayList<ProjectRole>();
		projectRoles.add(role);
		return getActiveUsersFromProjectRole(projectRoles, project);
	}
	
	/**
	 * Users from all roles are concatenated, so a user holding several roles appears several
	 * times. Only active users are returned.
	 */
	public static ArrayList<ApplicationUser> getActiveUsersFromProjectRole(List<ProjectRole> roles, Project project) {
		ArrayList<ApplicationUser> output =  new ArrayList<ApplicationUser>();
		ProjectRoleActors projectRoleActors = null;
		for(ProjectRole r : roles) {
			projectRoleActors = projectRoleManager.getProjectRoleActors(r, project);
			for(ApplicationUser u : projectRoleActors.getApplicationUsers()) {
				if(u.isActive()) {
					output.add(u);
				}
			}
		}
		return output;
		
	}
		
	/**
	 * Extract list of users from a comma-separated string of
	 * usernames, groups and/or roles.
	 */
	public static List<ApplicationUser> extractUsers(String input, Project project) {
		ArrayList<ApplicationUser> output =  new ArrayList<ApplicationUser>();
		// Tokens are split on commas or semicolons, so "jdoe, devs; Developers" yields three
		// trimmed tokens.
		StringTokenizer st = new StringTokenizer(input, ",;");
		String token;
		ApplicationUser u;
		Group g;
		ProjectRole r;
		
		while(st.hasMoreTokens()) {
			token = st.nextToken().trim();
			// Each token is tried first as a user name, then as a group, then as a role name. The
			// first kind that resolves wins, and tokens that match nothing are skipped. A user
			// named directly is added even if inactive, while group and role members are filtered
			// to active users.
			u = userManager.getUserByName(token);
			if(u!=null) { 
				output.add(u);
			} else {
				g = groupManager.getGroup(token);
				if(g!=null) {
					output.addAll(getUsersFromGroup(g));
				} else {
					r = projectRoleManager.getProjectRole(token);
					if(r!=null) {
						output.addAll(getActiveUsersFromProjectRole(r, project));
					} 
				}
			}
		}
		
		// Users reached by more than one token are collapsed here through distinctElementsList.
		return ParserToolbox.distinctElementsList(output);
	}
	
	/**
	 * Returns null when the role has no active members other than the excluded user.
	 */
	public static ApplicationUser chooseRandomUser(ProjectRole projectRole, Project project, ApplicationUser excluded) {
		ApplicationUser output = null;
		// get list of assignable users
		Collection<ApplicationUser> candidates = getActiveUsersFromProjectRole(projectRole, project);
		// remove self user in case of assignable
		candidates.remove(excluded);
		// choose randomly
		int choosen = (int) Math.floor(candidates.size() * Math.random());
		int i = 0;
		for(ApplicationUser u : candidates) {
    		if(i==choosen) {
    			output = u;
    			break;
    		}                  			
    		i++;
    	} 
		return output;
	}
	
	public static ApplicationUser getUserInRoleWithFewerAssignedIssues(List<ProjectRole> selectedProjectRoles, 
			Project project, Issue issue, String subQuery, ApplicationUser actingUser) throws WorkflowException {
			
			ApplicationUser output = null;
			// Users holding several of the roles appear once per role. If such a user ties at the
			// minimum, they are added to the candidates more than once, which raises their chance
			// in the random pick.
			Collection<ApplicationUser> usersInRole = getActiveUsersFromProjectRole(selectedProjectRoles, project);
			
			// Any real count below this starting value replaces it, so the first user processed
			// always becomes the first candidate.
			int minNumberOfAssignedIssues = 2137483647;
			int numberOfAssignedIssues;
			Collection<ApplicationUser> candidates = new ArrayList<ApplicationUser>();
			
			Query query;
			
			String jqlQuery;
	    	for(ApplicationUser u : usersInRole) {
	    		// The user name is quoted in the JQL, and only unresolved issues assigned to that
	    		// user are counted.
	    		jqlQuery = "assignee = \"" + u.getName() + "\" and resolution is empty";
	    		if(!(subQuery==null || subQuery.trim().isEmpty())) {
	    			// The extra filter is wrapped in parentheses so an OR inside it cannot escape
	    			// the AND with the assignee and resolution conditions.
	    			jqlQuery += " and (" + subQuery.trim() + ")";
	    		}
	    		
	    		numberOfAssignedIssues = 2137483647;
				// Parse, search and argument failures are all rethrown as InvalidInputException
				// carrying the JQL text, so the workflow sees a WorkflowException.
				try {
					query = jqlQueryParser.parseQuery(jqlQuery);     	
			    	numberOfAssignedIssues = WorkflowToolbox.numberOfIssuesReturnedByJqlQuery(searchService, actingUser, query);
				} catch (JqlParseException e) {
					throw new InvalidInputException("INVALID JQL QUERY: \"" + jqlQuery + "\"");
				} catch (SearchException e) {
					throw new InvalidInputException("ERROR AT EXECUTING JQL QUERY : \"" + jqlQuery + "\"");
				} catch (IllegalArgumentException e) {
					throw new InvalidInputException("INVALID ARGUMENT ON JQL QUERY  \"" + jqlQuery + "\"");
				}
				// Keeps every user tied at the lowest count. With counts A=3, B=1, C=1, the
				// candidates become {A}, then {B}, then {B, C}.
				if(numberOfAssignedIssues<minNumberOfAssignedIssues) {
	    			minNumberOfAssignedIssues = numberOfAssignedIssues;
	    			candidates.clear();          			
	    			candidates.add(u);
	    		} else if(numberOfAssignedIssues==minNumberOfAssignedIssues) {
	    			candidates.add(u);
	    		}
	    	}
	    	
	    	log.debug("*** MINIMUM NUMBER OF ASSIGNED ISSUES: "+ minNumberOfAssignedIssues + " - ASSIGNABLE CANDIDATES: " + candidates);
	    	if(candidates.size()>0) {
	    		// choose randomly
	    		int choosen = (int) Math.floor(candidates.size() * Math.random());
	    		int i = 0;
	    		for(ApplicationUser u : candidates) {
		    		if(i==choosen) {
		    			output = u;
		    			break;
		    		}                  			
		    		i++;
		    	}  
	    	}
			
			return output;
	}
	
	public static ApplicationUser getResilientLoggedUser(Issue sesionIssue) {
		ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
		// The logged-in user is kept unless they are missing or in no group, and only when an
		// issue is supplied to fall back on.
		if (sesionIssue != null && (user == null || JIRACompatibilityHelper.getGroupNamesForUser(groupManager, user).size()==0)) {
			// fall back to the assignee, then to the reporter of the issue
			user = JIRACompatibilityHelper.getAssignee(sesionIssue);
			// The assignee is replaced by the reporter when there is no assignee or the assignee
			// is in no group. The reporter itself is returned without that check and may be null.
			if(user==null || groupManager.getGroupNamesForUser(user.getName()).size()==0) {
				user = JIRACompatibilityHelper.getReporter(sesionIssue);
			}						
		}
		return user;
	}
	
	public static ArrayList<ApplicationUser> getAllActiveUsers() {
		ArrayList<ApplicationUser> output =  new ArrayList<ApplicationUser>();
		
		// Builds the list with an insertion sort on display name, ignoring case. The result is
		// every active user in alphabetical order. This costs O(n²) comparisons.
		Collection<ApplicationUser> users = userManager.getAllApplicationUsers();
		int insertPosition;
		
		for (ApplicationUser u : users) {
			if (u.isActive()) {
				insertPosition = 0;
				// insertPosition ends at the index of the first entry whose name sorts after the
				// new one. Equal names therefore go after existing entries. Inserting Bob into
				// [Ann, Carl] stops at Carl and gives index 1.
				for(ApplicationUser o : output) {
					insertPosition ++;
					if(o.getDisplayName().compareToIgnoreCase(u.getDisplayName())>0) {
						insertPosition --;
						break;
					}
				}
        		output.add(insertPosition,u);
			}
		}
		return output;
	}
	
	public static String getUserProperty(String property, String userName) {
		String output = null;
		
		ApplicationUser user = userManager.getUserByName(userName);
		
		if (user != null) {
			PropertySet ofbizPs = userPropertyManager.getPropertySet(user);
			// User property
			output = ofbizPs.getString("jira.meta." + property);
		}
		
		// An unknown user and an unset property both come back as an empty string, never null.
		if(output==null) {
			output = "";
		}
		
		return output;
	}
	
	public static String getUserNameFromUserKey(String userKey) {
		ApplicationUser user = userManager.getUserByKey(userKey);
		
		// An unknown key gives an empty string rather than null.
		return user != null ? user.getName() : "";
	}
	
	public static String lastAssigneeInAnyProjectRole(Issue issue, List<ProjectRole> selectedProjectRoles) {
		String output = null;
		List<ChangeHistoryItem> history = changeHistoryManager.getAllChangeItems(issue);
		ApplicationUser oldAssignee;
		// Every assignee change is inspected, and each qualifying one overwrites output. The
		// result is the qualifying entry that comes last in the order getAllChangeItems returns.
		// It returns null when none qualifies.
		for(ChangeHistoryItem change : history) {
			if(change.getField().equals("assignee")) {
				try {
					// Takes the first key of the "from" side, the assignee before the change, and
					// looks it up as a user name. An empty map makes next() throw, and that change
					// is skipped.
					Map.Entry<String,String> entry = change.getFroms().entrySet().iterator().next();
					oldAssignee = userManager.getUserByName(entry.getKey());
				} catch (NoSuchElementException e) {
					oldAssignee = null;
				}	
				if(oldAssignee!=null) {
					if(userIsInAnyProjectRole(oldAssignee, selectedProjectRoles, issue.getProjectObject())) {
						output = oldAssignee.getName();
					}
				}
					
				
			}
		}
		return output;
	}
	
	public static String previousAssigneeInAnyProjectRole(Issue issue, List<ProjectRole> selectedProjectRoles) {
		String output = null;
		ApplicationUser currentAssignee = JIRACompatibilityHelper.getAssignee(issue);
		// Decides whether changes away from the current assignee must be ignored, so the result is
		// someone other than the current holder when that holder is already in one of the roles.
		boolean isCurrentUserInProjectRole = userIsInAnyProjectRole(currentAssignee, selectedProjectRoles, issue.getProjectObject());
		List<ChangeHistoryItem> history = changeHistoryManager.getAllChangeItems(issue);
		ApplicationUser oldAssignee;
		for(ChangeHistoryItem change : history) {
			if(change.getField().equals("assignee")) {
				try {
					Map.Entry<String,String> entry = change.getFroms().entrySet().iterator().next();
					oldAssignee = userManager.getUserByName(entry.getKey());
				} catch (NoSuchElementException e) {
					oldAssignee = null;
				}	
				if(oldAssignee!=null) {
					// The current assignee is excluded only when they hold one of the roles.
					// Otherwise any old assignee in a role qualifies.
					if(!isCurrentUserInProjectRole || !oldAssignee.equals(currentAssignee)) {
						if(userIsInAnyProjectRole(oldAssignee, selectedProjectRoles, issue.getProjectObject())) {
							output = oldAssignee.getName();
						}
					}
				}
					
				
			}
		}
		return output;
	}
	
	private static boolean userIsInAnyProjectRole(ApplicationUser user, List<ProjectRole> projectRoles, Project project) {
		boolean output = false;
    	// Stops at the first role the user holds in the project. An empty role list gives false.
    	for(ProjectRole p : projectRoles) {
    		if(projectRoleManager.isUserInProjectRole(user, p, project)) {
    			output = true;
        		break;
        	}
    	}
		return output;
	}
	
	public static ApplicationUser getDefaultUserForProjectRole(String roleName, Project project) {
		ApplicationUser user = null;
		
		ProjectRole role;
		// An IllegalArgumentException from the role lookup is treated the same as an unknown role,
		// and the method returns null.
		try {
			role = projectRoleManager.getProjectRole(roleName);
		} catch (java.lang.IllegalArgumentException e) {
			role = null;
		}
		if(role!=null) {
			String propertyName = role.getName();
			// The project description is searched first for a property named after the role, then
			// for "projectRole" followed by the role id.
			String propertyValue = WorkflowToolbox.getProjectPropertyValue(propertyName, project.getDescription());
			if(propertyValue==null) {
				propertyName = "projectRole" + role.getId();
				propertyValue = WorkflowToolbox.getProjectPropertyValue(propertyName, project.getDescription());
			}
			if(propertyValue!=null) {
				user = userManager.getUserByName(propertyValue);
				if(user!=null) {
					// A user named in the description is accepted only if active and actually in
					// the role. Otherwise the user-property search below runs.
					if(!user.isActive()||!projectRoleManager.isUserInProjectRole(user, role, project)) {
						user = null;
					}
				}
			}
			if(user==null) {
				// defaultUser based on user property
				Collection<ApplicationUser> allUsers = userManager.getAllApplicationUsers();
				String projectKey = project.getKey();
				String projectCategory = WorkflowToolbox.getProjectCategory(project);
				PropertySet ofbizPs;
				String userPropertyName = "jira.meta.projectRole" + role.getId();
				String userPropertyName2 = "jira.meta." + role.getName();
				// Scans all users for an active member of the role whose property
				// "jira.meta.projectRole<id>" or "jira.meta.<role name>" is a regex. The id form
				// is tested before the name form. The first user in iteration order whose property
				// matches wins.
				for(ApplicationUser u : allUsers) {
					if(projectRoleManager.isUserInProjectRole(u,role,project)) {
						if(u.isActive()) {
							ofbizPs = userPropertyManager.getPropertySet(u);
							propertyValue = ofbizPs.getString(userPropertyName);
							String propertyValue2 = ofbizPs.getString(userPropertyName2);
							if(propertyValue!=null) {
								// String.matches must match the whole key or category. "ABC|XYZ"
								// matches project key "ABC", but "AB" does not.
								if(projectKey.matches(propertyValue)||(projectCategory!=null&&projectCategory.matches(propertyValue))) {
									user = u;
									break;
								}
							}
							if(propertyValue2!=null) {
								if(projectKey.matches(propertyValue2)||(projectCategory!=null&&projectCategory.matches(propertyValue2))) {
									user = u;
									break;
								}
							}
						}
					}
				}
			}
		}
		return user;
		
	}
	
	public static Locale getLocale(String language) {
		Locale output = null;
		// Only the two keywords shown are recognised. Any other value returns null, and a null
		// language throws NullPointerException.
		if(language.equals("SERVER_LANG")) {
			output = getServersLocale();
		} else if(language.equals("USER_LANG")) {
			output = getCurrentUsersLocale();
		}
		return output;
	}
	
	public static Locale getServersLocale() {
		return ComponentAccessor.getLocaleManager().getLocale("-1");
	}
	
	public static Locale getCurrentUsersLocale(){
		// Resolves the locale from the authentication context, so the result depends on the user
		// of the current request.
		JiraLocaleResolver jiraLocaleResolver = new JiraLocaleResolver(ComponentAccessor.getLocaleManager(), ComponentAccessor.getJiraAuthenticationContext(),  ComponentAccessor.getUserManager());
		return jiraLocaleResolver.getLocale();
	}
	
	public static boolean isActive(String userName) {
		ApplicationUser user = userManager.getUserByName(userName);
		// Unknown user names count as inactive.
		return user!=null && user.isActive();
	}

}
