/*
 * Checks the user-in-field-in-role condition on two kinds of user-bearing custom field. setUp
 * gives each test a host where ann is the only Developers actor in the project. field() then adds
 * a field and a workflow whose transition 11 carries the condition, and each test moves one issue
 * that should pass and one that should not. Under "is" every user the field yields must hold the
 * role, while under "one is" a single such user is enough.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import standin.InMemoryIssue;
import standin.JiraHost;
import standin.JobTestSupport;
import standin.Values;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The users-in-field-in-roles condition, configured through its form: on a group picker field the members of the
 * group are checked; under "one is" one user in the role is enough.
 */
public class UserInFieldInRolConditionTest {

    private JiraHost host;
    private Values.User ann;
    private Values.User bob;
    private Project project;
    private IssueType task;
    private Values.Role developers;

    @Before
    public void setUp() throws Exception {
        host = new JiraHost();
        ann = host.jira.addUser("ann", "Ann Archer", "ann@example.com");
        bob = host.jira.addUser("bob", "Bob Baker", "bob@example.com");
        host.jira.setLoggedInUser(ann);
        project = host.jira.addProject("PRJ", "Project", ann);
        task = host.jira.addIssueType("Task", false);
        developers = host.jira.addRole("Developers");
        // Ann is the only Developers actor, so bob appearing in a field is what makes the
        // condition fail.
        host.jira.addRoleActor(developers, project, ann);
    }

    /** A workflow whose transition needs the users in a new field of the type to satisfy the condition for Developers. */
    private CustomField field(String type, String condition) {
        // The type is the last segment of a system custom field type key, such as "grouppicker" or
        // "multiuserpicker"; every field is named "Team", so field is called once per test.
        CustomField field = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:" + type, "Team");
        // The pair made of the role id and "on" ticks Developers in the form, and the field is
        // chosen by its numeric id.
        JobTestSupport.workflow(host, project, "user-in-field-in-rol-condition", JobTestSupport.configure(host, "user-in-field-in-rol-condition",
                String.valueOf(developers.getId()), "on", "condition", condition, "selectedUserGeneralizedField", String.valueOf(field.getIdAsLong())));
        return field;
    }

    private InMemoryIssue issue(String summary, CustomField field, Object value) {
        return JobTestSupport.issue(host, project, task, summary, field, value);
    }

    @Test
    public void theMembersOfTheGroupInTheFieldMustAllBeDevelopers() throws Exception {
        CustomField team = field("grouppicker", "is");
        // "core" has ann as its only member, so every member is a developer.
        InMemoryIssue byDevelopers = issue("Fix login", team, host.jira.addGroup("core", ann));
        // "guests" also holds bob, who has no role, so under "is" the whole group fails.
        InMemoryIssue byOthers = issue("Fix logout", team, host.jira.addGroup("guests", ann, bob));

        assertTrue(host.transition(ann, byDevelopers, 11).isValid());
        assertFalse(host.transition(ann, byOthers, 11).isValid());
    }

    @Test
    public void underOneIsOneDeveloperAmongTheUsersIsNeeded() throws Exception {
        CustomField team = field("multiuserpicker", "one is");
        // Ann in the list satisfies "one is" even though bob is listed first.
        InMemoryIssue withDeveloper = issue("Fix login", team, Arrays.asList(bob, ann));
        InMemoryIssue withoutDeveloper = issue("Fix logout", team, Arrays.asList(bob));

        assertTrue(host.transition(ann, withDeveloper, 11).isValid());
        assertFalse(host.transition(ann, withoutDeveloper, 11).isValid());
    }
}
