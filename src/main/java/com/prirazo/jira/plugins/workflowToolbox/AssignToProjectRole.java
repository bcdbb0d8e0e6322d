package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.PluginSettingsHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/** This postfunction modifies the assignee of the current issue, choosing a user
 * in the selected project role according to the configured type of assignment.
 * 
 */
public class AssignToProjectRole extends AbstractPostfunction implements FunctionProvider {
    private static Logger log = Logger.getLogger(AssignToProjectRole.class);

    private final ProjectRoleManager projectRoleManager;

    // Assignee field of the current issue
    private final GeneralizedField assignee = new GeneralizedField(GeneralizedFieldManager.ID_Assignee_user);

    /**
     * Creator
     *
     * @param projectRoleManager Manager for interacting with the JIRA project roles
     * @param searchService
     */
    public AssignToProjectRole(ProjectRoleManager projectRoleManager,
            SearchService searchService,
            PluginLicenseManager licenseManager) {
        super(licenseManager);
        this.projectRoleManager = projectRoleManager;
    }

    /** Receives the call of the post function for it to assign the issue to a user
     * in a project role.
     *
     * @see AbstractPostfunction
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // When initialize returns false, the issue is left untouched.
        if (!initialize(transientVars, args, ps))
            return;

        // Get the selected project role. There can be only one
        ProjectRole selectedProjectRole =
                projectRoleManager.getProjectRole(Long.valueOf((String) args.get("selectedProjectRole")));
        ArrayList<ProjectRole> projectRoles = new ArrayList<>();
        // UsersHelper takes a collection of roles, so the single role is wrapped in a list.
        projectRoles.add(selectedProjectRole);
        String typeOfAssignment = (String) args.get("typeOfAssignment");

        // Retrieve the assignee
        ApplicationUser currentAssignee = JIRACompatibilityHelper.getAssignee(sesionIssue);

        if (typeOfAssignment.equals("defaultUser")) {
            setToDefaultUserForProjectRole(transientVars, selectedProjectRole);
        } else if (typeOfAssignment.equals("defaultUserIfCurrentAssigneeNotInRole")) {
            // Test if the assignee is in the selected project role. If he is, he is not removed.
            // Otherwise, he is removed and the default user for the project role is chosen instead
            if (!projectRoleManager.isUserInProjectRole(currentAssignee, selectedProjectRole,
                    sesionIssue.getProjectObject())) {
                setToDefaultUserForProjectRole(transientVars, selectedProjectRole);
            }
        } else if (typeOfAssignment.equals("previousAssigned") ||
                typeOfAssignment.equals("previousAssignedOrDefaultUser")) {
            // Get the previous assigned (if there is any) for this role. The returned string can be null.
            String nextAssignee = UsersHelper.previousAssigneeInAnyProjectRole(sesionIssue,
                    projectRoles);

            // The previousAssigned types assign without checking whether the current assignee is
            // in the role. The lastAssigned types act only when that assignee is not in the role.
            if (nextAssignee != null) {
                assignee.setValue(sesionIssue, nextAssignee, sesionIssue, 3, transientVars);
            } else if (typeOfAssignment.equals("previousAssignedOrDefaultUser")) {
                setToDefaultUserForProjectRole(transientVars, selectedProjectRole);
            }
        } else if (typeOfAssignment.equals("lastAssigned") ||
                typeOfAssignment.equals("lastAssignedOrDefaultUser")) {
            // Change the assignee only if the current one is not in the role
            if (!projectRoleManager.isUserInProjectRole(currentAssignee, selectedProjectRole,
                    sesionIssue.getProjectObject())) {
                // Get the last one to be assigned to this role (if there is any). The returned string can be null.
                String nextAssignee = UsersHelper.lastAssigneeInAnyProjectRole(sesionIssue,
                        projectRoles);

                if (nextAssignee != null) {
                    assignee.setValue(sesionIssue, nextAssignee, sesionIssue, 3, transientVars);
                } else if (typeOfAssignment.equals("lastAssignedOrDefaultUser")) {
                    setToDefaultUserForProjectRole(transientVars, selectedProjectRole);
                }
            }
        } else if (typeOfAssignment.equals("randomUserIfCurrentAssigneeNotInRole")) {
            // Change the assignee only if current assignee does not belong to the role
            if (!projectRoleManager.isUserInProjectRole(currentAssignee, selectedProjectRole,
                    sesionIssue.getProjectObject())) {
                ApplicationUser nextUserInRole = UsersHelper.chooseRandomUser(selectedProjectRole,
                        sesionIssue.getProjectObject(), null);
                if (nextUserInRole != null) {
                    assignee.setValue(sesionIssue, nextUserInRole, sesionIssue,
                            3, transientVars);
                }
            }
        } else if (typeOfAssignment.equals("randomUserDifferentFromCurrentAssignee")) {
            // Get a user different from the current assignee
            ApplicationUser nextUserInRole = UsersHelper.chooseRandomUser(
                    selectedProjectRole, sesionIssue.getProjectObject(),
                    (ApplicationUser) assignee.getValue(sesionIssue, 3,
                            sesionIssue, transientVars));
            // The current assignee is passed as the user to exclude. A null result leaves the
            // assignee unchanged.
            if (nextUserInRole != null)
                assignee.setValue(sesionIssue, nextUserInRole, sesionIssue,
                        3, transientVars);
        } else if (typeOfAssignment.equals("userWithFewerAssignedIssues")
                || typeOfAssignment.equals(
                        "userWithFewerAssignedIssuesIfCurrentAssigneeNotInRole")) {

            // If the user already belongs to the role, nothing is done
            boolean userAlreadyBelongsToRole = typeOfAssignment.equals(
                    "userWithFewerAssignedIssuesIfCurrentAssigneeNotInRole")
                    && projectRoleManager.isUserInProjectRole(currentAssignee, selectedProjectRole,
                    sesionIssue.getProjectObject());
            if (!userAlreadyBelongsToRole) {
                // Get the user with fewer assigned issues. The assignee is left unchanged if no one is found
                ApplicationUser nextAssignee;
                ApplicationUser interpretationUser = runAs();

                String jqlQuery = (String) args.get("jqlQuery");
                // Without jqlQuery, null is passed on. Otherwise issue values are substituted
                // first, and the resulting query is checked before any search uses it.
                if (jqlQuery != null) {
                    jqlQuery = ParsingService.parseInBasicMode(
                            jqlQuery,
                            sesionIssue,
                            3,
                            sesionIssue,
                            transientVars);            
                    WorkflowToolbox.checkJQLQuery(jqlQuery);
                } 
                nextAssignee = UsersHelper.getUserInRoleWithFewerAssignedIssues(projectRoles,
                        sesionIssue.getProjectObject(), sesionIssue, jqlQuery, interpretationUser);

                if (nextAssignee != null) {
                    assignee.setValue(sesionIssue, nextAssignee, sesionIssue,
                            3, transientVars);
                }
            }
        } else if (typeOfAssignment.equals("roundRobin") ||
                typeOfAssignment.equals("roundRobinIfCurrentAssigneeNotInRole")) {
            // If the user already belongs to the role, nothing is done
            boolean userAlreadyBelongsToRole = typeOfAssignment.equals("roundRobinIfCurrentAssigneeNotInRole")
                    && projectRoleManager.isUserInProjectRole(currentAssignee, selectedProjectRole,
                    sesionIssue.getProjectObject());
            if (!userAlreadyBelongsToRole) {
                String groupName = (String) args.get("selectedGroup");
                String nextUserName = nextUserForProjectRoleByRoundRobin(transientVars, selectedProjectRole,
                        groupName, sesionIssue);
                if (nextUserName != null)
                    assignee.setValue(sesionIssue, nextUserName, sesionIssue,
                            3, transientVars);
            }
        } else {
            // Any value not matched above stops the transition with this error instead of leaving
            // the assignee silently unchanged.
            throw new WorkflowException("ERROR: \"" + typeOfAssignment +
                    "\" is an invalid value for parameter \"typeOfAssignment\".");
        }
    }

    /**
     * The default user is looked up by role name within the issue's project, then set through the
     * assignee field.
     */
    public void setToDefaultUserForProjectRole(Map transientVars, ProjectRole selectedProjectRole) {
        ApplicationUser user = UsersHelper.getDefaultUserForProjectRole(
                selectedProjectRole.getName(), sesionIssue.getProjectObject());
        // Use setValue to assign
        assignee.setValue(sesionIssue, user, sesionIssue, 3, transientVars);
    }

    /**
     * Returns the user in one of the project roles that is to receive the issue
     * according to the round-robin method. The selection is saved for persistence
     * according to the group and project role.
     *
     * @return the user to receive the issue; null if no active member of the group
     *         is in the project role.
     */
    public static String nextUserForProjectRoleByRoundRobin(Map transientVars,
            ProjectRole selectedProjectRole, String groupName, Issue issue) {
        String output = null;
        // The rotation follows the iteration order of usersNames. The saved name only makes sense
        // if that order is the same on each call.
        Collection<String> usersNames =
                ComponentAccessor.getGroupManager().getUserNamesInGroup(groupName);
        if (usersNames != null && !usersNames.isEmpty()) {
            String key = getKey(groupName, selectedProjectRole);

            // Retrieve the name of the last assigned user
            String lastUserNameInQueue = PluginSettingsHelper.getString(key);
            boolean found;

            // If there is a saved last assigned user, retrieve
            // the one that is next to it that is part of the project role
            if (lastUserNameInQueue != null && !lastUserNameInQueue.isEmpty()) {
                // If the saved name is no longer in the group, found never turns true. The choice
                // then falls to the first eligible member below.
                found = false;
                // This picks the first eligible name after the saved one. With group [ann, bob,
                // cid], saved bob and cid inactive, nothing is found here, and the loop below
                // wraps to ann.
                for (String userName : usersNames) {
                    if (userName.equals(lastUserNameInQueue)) {
                        found = true;
                    } else if (found) {
                        if (isActiveAndInRole(userName, selectedProjectRole, issue)) {
                            output = userName;
                            break;
                        }
                    }
                }
            }

            // If no assignee has been saved or already all the members have received
            // an issue, start again with the first eligible user
            if (output == null) {
                // This wrap-around can return the same user as last time when that user is the
                // only eligible member.
                for (String userName : usersNames) {
                    if (isActiveAndInRole(userName, selectedProjectRole, issue)) {
                        output = userName;
                        break;
                    }
                }
            }

            // If an assignee has been found, then save him/her in the 
            // database for round-robin
            if (output != null) {
                // The position is saved only when someone was chosen. Otherwise the previous saved
                // name stays for the next call.
                PluginSettingsHelper.save(key, output);
            }
        }
        return output;
    }

    /**
     * Test if the user is in the project role and is active.
     *
     * @param userName
     * @param role
     * @param issue
     */
    private static boolean isActiveAndInRole(String userName, ProjectRole role, Issue issue) {
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(userName);
        ProjectRoleManager roleManager =
                ComponentAccessor.getComponent(ProjectRoleManager.class);
        // Unknown names and inactive users are never chosen, even when they are still in the
        // group.
        return user != null && user.isActive() &&
                roleManager.isUserInProjectRole(user, role, issue.getProjectObject());
    }

    /**
     * Get the key of the persistence settings.
     */
    public static String getKey(String groupName, ProjectRole projectRole) {
        // A null or empty group name yields a null key.
        String output = null;
        if (groupName != null && !groupName.isEmpty()) {
            String projectId = "";
            if (projectRole != null) {
                projectId = projectRole.getId().toString();
            }
            // With group "devs" and role id 10002 the key is
            // "assign-to-project-role:round-robin:devs:role10002". A null role ends the key in
            // ":role". Each group and role pair keeps its own position.
            String key = NEXT_USER_ROUNDROBIN_KEY + ":" + groupName
                    + ":role" + projectId;
            output = key;
        }
        return output;
    }

    /**
     * Changing this prefix makes every saved round-robin position unreachable, so rotations
     * restart at the first eligible user.
     */
    private static final String NEXT_USER_ROUNDROBIN_KEY = "assign-to-project-role:round-robin";
}
