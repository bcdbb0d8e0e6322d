/*
 * Runs a transition whose post-function reads linked issues, and checks that its filters combine.
 * A linked issue counts only through an outward Blocks link, only if it is a Bug, and only if it
 * is in the current project. Only one issue passes every filter, and its summary alone ends up in
 * the running issue's description.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import standin.InMemoryIssue;
import standin.JiraHost;
import standin.JobTestSupport;
import standin.Values;

import java.util.Map;

import org.junit.Test;

/**
 * Reading from linked issues, configured through the shared linked-issues factory and run by a transition.
 */
public class ReadLinkedIssuesFunctionTest {

    @Test
    public void onlyLinkedIssuesOfTheChosenTypeInTheCurrentProjectAreRead() throws Exception {
        JiraHost host = new JiraHost();
        Values.User ann = host.jira.addUser("ann", "Ann Archer", "ann@example.com");
        host.jira.setLoggedInUser(ann);
        Project project = host.jira.addProject("PRJ", "Project", ann);
        Project other = host.jira.addProject("OTH", "Other", ann);
        IssueType task = host.jira.addIssueType("Task", false);
        IssueType bug = host.jira.addIssueType("Bug", false);
        Values.LinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        // Ticked boxes are sent as name_id with the value on, and the fieldsToBeSetData entry
        // copies the source summary into the description with no aggregation.
        Map<String, String> args = host.configure("read-linked-issues-function", JobTestSupport.form(
                "outward_" + blocks.getId(), "on", "issueType_" + bug.getId(), "on", "projectCondition", "current", "expression", "",
                "fieldsToBeSetData", "1, Description, 1, field, Field in selected issues, 0, Summary, false, none, ",
                "conditionOnPostfunction", "", "actingUser", "field_20"));
        host.addWorkflow("Reading", project, "Open", "Start", "In Progress", host.descriptor("read-linked-issues-function", args));
        host.addWorkflow("Plain", other, "Open", "Start", "In Progress");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        host.jira.link(issue, host.jira.addIssue(project, bug, "Fix login"), "Blocks");
        // Each of these two fails one filter: Write notes is a Task, and Fix their login lies in
        // OTH.
        host.jira.link(issue, host.jira.addIssue(project, task, "Write notes"), "Blocks");
        host.jira.link(issue, host.jira.addIssue(other, bug, "Fix their login"), "Blocks");

        assertTrue(host.transition(ann, issue, 11).isValid());

        // The issue is fetched again from the host to see what the post-function saved.
        assertEquals("Fix login", ((InMemoryIssue) host.jira.getIssueObject(issue.getId())).getDescription());
    }
}
