package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import standin.InMemoryIssue;
import standin.JiraHost;
import standin.Values;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Reading from linked issues, configured through the shared linked-issues factory and run by a transition.
 */
public class ReadLinkedIssuesFunctionTest {

    @Test
    public void onlyIssuesLinkedByTheSelectedLinkTypeAreRead() throws Exception {
        JiraHost host = new JiraHost();
        Values.User ann = host.jira.addUser("ann", "Ann Archer", "ann@example.com");
        host.jira.setLoggedInUser(ann);
        Project project = host.jira.addProject("PRJ", "Project", ann);
        IssueType task = host.jira.addIssueType("Task", false);
        Values.LinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        host.jira.addLinkType("Relates", "relates to", "relates to", null);
        Map<String, String> args = host.configure("read-linked-issues-function", form(
                "outward_" + blocks.getId(), "on", "projectCondition", "any", "expression", "",
                "fieldsToBeSetData", "1, Description, 1, field, Field in selected issues, 0, Summary, false, none, ",
                "conditionOnPostfunction", "", "actingUser", "field_20"));
        host.addWorkflow("Reading", project, "Open", "Start", "In Progress", host.descriptor("read-linked-issues-function", args));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        host.jira.link(issue, host.jira.addIssue(project, task, "Fix login"), "Blocks");
        host.jira.link(issue, host.jira.addIssue(project, task, "Write notes"), "Relates");

        assertTrue(host.transition(ann, issue, 11).isValid());

        assertEquals("Fix login", ((InMemoryIssue) host.jira.getIssueObject(issue.getId())).getDescription());
    }

    private static Map<String, Object> form(String... keysAndValues) {
        Map<String, Object> form = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], new String[] {keysAndValues[i + 1]});
        }
        return form;
    }
}
