/*
 * Runs the text extractor post-function end to end: the host renders its configuration from form
 * values, a workflow puts it on a transition out of Open, and moving a saved issue must copy
 * matched text from the description into the environment. The configuration reads numbers that
 * follow "order: " in any letter case, up to two occurrences.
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
 * The text extractor post-function, configured through its factory and run by a transition.
 */
public class TextExtractorFunctionTest {

    @Test
    public void theNumbersAfterEachOrderLabelAreCopiedFromTheDescriptionToTheEnvironment() throws Exception {
        JiraHost host = new JiraHost();
        Values.User ann = host.jira.addUser("ann", "Ann Archer", "ann@example.com");
        host.jira.setLoggedInUser(ann);
        Project project = host.jira.addProject("PRJ", "Project", ann);
        IssueType task = host.jira.addIssueType("Task", false);
        // With ocurrencesToBeRead at 2 only the first two matches are taken, and the empty literal
        // trailing pattern requires no text after each number.
        Map<String, String> args = host.configure("text-extractor-function", JobTestSupport.form(
                "selectedSourceField", "1", "selectedTargetField", "70",
                "leadingPattern", "order: ", "leadingPatternType", "literalIgnoreCase",
                "valuePatternType", "regexp", "valuePattern", "\\d+",
                "trailingPattern", "", "trailingPatternType", "literal", "ocurrencesToBeRead", "2",
                "conditionOnPostfunction", "", "actingUser", "field_20"));
        host.addWorkflow("Extraction", project, "Open", "Start", "In Progress", host.descriptor("text-extractor-function", args));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Ship orders");
        // The labels differ in case to exercise literalIgnoreCase, and "123" is followed by other
        // text, which the \d+ value pattern leaves out.
        issue.setDescription("Order: 123 (urgent)\nORDER: 456\nOrder: 789");
        host.jira.save(issue);

        assertTrue(host.transition(ann, issue, 11).isValid());

        // Reads the stored issue again: "Order: 123" and "ORDER: 456" give 123 and 456 joined by
        // ", ", and 789 is dropped as a third occurrence.
        assertEquals("123, 456", ((InMemoryIssue) host.jira.getIssueObject(issue.getId())).getEnvironment());
    }
}
