package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import standin.InMemoryIssue;
import standin.JiraHost;
import standin.Values;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The users-in-field-in-roles condition on a group picker field: the members of the group are checked.
 */
public class UserInFieldInRolConditionTest {

    @Test
    public void theMembersOfTheGroupInTheFieldMustAllBeDevelopers() throws Exception {
        JiraHost host = new JiraHost();
        Values.User ann = host.jira.addUser("ann", "Ann Archer", "ann@example.com");
        Values.User bob = host.jira.addUser("bob", "Bob Baker", "bob@example.com");
        host.jira.setLoggedInUser(ann);
        Project project = host.jira.addProject("PRJ", "Project", ann);
        IssueType task = host.jira.addIssueType("Task", false);
        Values.Role developers = host.jira.addRole("Developers");
        host.jira.addRoleActor(developers, project, ann);
        CustomField team = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker", "Team");
        Map<String, Object> form = new HashMap<String, Object>();
        form.put(String.valueOf(developers.getId()), new String[] {"on"});
        form.put("condition", new String[] {"is"});
        form.put("selectedUserGeneralizedField", new String[] {String.valueOf(team.getIdAsLong())});
        host.addWorkflow("Roles", project, "Open", "Start", "In Progress",
                host.descriptor("user-in-field-in-rol-condition", host.configure("user-in-field-in-rol-condition", form)));
        InMemoryIssue byDevelopers = host.jira.addIssue(project, task, "Fix login");
        byDevelopers.setCustomFieldValue(team, host.jira.addGroup("core", ann));
        host.jira.save(byDevelopers);
        InMemoryIssue byOthers = host.jira.addIssue(project, task, "Fix logout");
        byOthers.setCustomFieldValue(team, host.jira.addGroup("guests", ann, bob));
        host.jira.save(byOthers);

        assertTrue(host.transition(ann, byDevelopers, 11).isValid());
        assertFalse(host.transition(ann, byOthers, 11).isValid());
    }
}
