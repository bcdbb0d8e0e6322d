/*
 * Runs each validator through shared helpers: configure appends the failure message "%{00000} is
 * refused." to the form values, workflow places the result on action 11, and refused asserts that
 * a transition fails with that message, its code replaced by the issue summary. The host, project,
 * task, ann and bob are inherited from JobTestSupport, and setUpStatuses adds the statuses the
 * transitions run between. Each validator test lets one issue through and refuses another. The
 * skip-switch tests use an always-false expression and show which way of running a transition
 * bypasses it.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.bulkedit.operation.BulkWorkflowTransitionOperation;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.issue.CloneIssueDetails;
import com.atlassian.jira.workflow.TransitionOptions;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueTransitionManager;
import standin.InMemoryIssue;
import standin.JobTestSupport;
import standin.Values;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The validators, each configured through its input form with a failure message holding a field code, its view
 * rendered, and run on the transition (action 11, Open to Done) of in-memory issues: one goes through, the other is
 * refused with the parsed message. Then the three switches that skip a validator. The issue links validator has its
 * own test class.
 */
public class ValidatorsTest extends JobTestSupport {

    /**
     * System type key of a single-line text custom field, used where the validator reads a value
     * written as text.
     */
    private static final String TEXT = "com.atlassian.jira.plugin.system.customfieldtypes:textfield";

    /**
     * Kept because the any-issue validator is configured with this status's id.
     */
    private Values.StatusImpl open;

    @Before
    public void setUpStatuses() {
        open = host.jira.addStatus("Open", "new");
        host.jira.addStatus("Done", "done");
    }

    /** Configures the validator through its form (name, value, ...) with the failure message, renders its view. */
    private Map<String, String> configure(String key, String... filledIn) {
        // Grows the array by two slots for the failure message pair; ("jqlQuery", "q") becomes
        // four entries.
        String[] all = Arrays.copyOf(filledIn, filledIn.length + 2);
        all[filledIn.length] = "failureMessage";
        // %{00000} expands to the issue summary, which is how refused tells which issue was
        // rejected.
        all[filledIn.length + 1] = "%{00000} is refused.";
        return JobTestSupport.configure(host, key, all);
    }

    /** As configure, and puts the validator on action 11. */
    private void workflow(String key, String... filledIn) {
        JobTestSupport.workflow(host, project, key, configure(key, filledIn));
    }

    private IssueResult transition(ApplicationUser caller, Issue issue) {
        return host.transition(caller, issue, 11);
    }

    /** The issue is refused with the failure message, its field code parsed. */
    private void refused(ApplicationUser caller, Issue issue) {
        IssueResult result = transition(caller, issue);
        assertFalse(result.isValid());
        // The error collection is printed as the assertion message, so a failure shows the errors
        // actually raised.
        assertTrue(result.getErrorCollection().toString(), result.getErrorCollection().getErrorMessages().contains(issue.getSummary() + " is refused."));
    }

    private InMemoryIssue issue(String summary, CustomField field, Object value) {
        return JobTestSupport.issue(host, project, task, summary, field, value);
    }

    private String status(Issue issue) {
        // Reads the status back from the host by issue id, so the check sees what the transition
        // stored.
        return host.jira.getIssueObject(issue.getId()).getStatusObject().getName();
    }

    @Test
    public void allowedSubtasksRefusesAnIssueWithoutSubtasks() throws Exception {
        IssueType subTask = host.jira.addIssueType("Sub-task", true);
        host.jira.addLinkType("jira_subtask_link", "jira_subtask_inward", "jira_subtask_outward", "jira_subtask");
        // The subtask type is ticked as allowed and the other statuses and resolutions are left
        // open, so only the minimum of one subtask decides.
        workflow("allowed-subtasks-validator", "issueType_" + subTask.getId(), "on", "restOfStatusesAreAllowed", "on",
                "restOfResolutionsAreAllowed", "on", "minSubtasks", "1");
        InMemoryIssue parent = host.jira.addIssue(project, task, "Release");
        // Release gets exactly one subtask, meeting minSubtasks; Plan gets none and falls short.
        host.jira.createSubTaskIssueLink(parent, host.jira.addIssue(project, subTask, "Part"), ann);
        assertTrue(transition(ann, parent).isValid());
        refused(ann, host.jira.addIssue(project, task, "Plan"));
    }

    @Test
    public void anyIssueRefusesAnIssueWhoseFieldNamesNoIssue() {
        CustomField keys = host.jira.addCustomField(TEXT, "Depends on");
        // The key is read from the field given by its numeric id, and only a task in status Open,
        // in any project, satisfies the check.
        workflow("any-issue-validator", "fieldContainingIssueKey", String.valueOf(keys.getIdAsLong()), "issueType_" + task.getId(), "on",
                "status_" + open.getId(), "on", "projectCondition", "any");
        InMemoryIssue other = host.jira.addIssue(project, task, "Fix login");
        // Release names an existing issue's key, while "none" in the next line matches no issue.
        assertTrue(transition(ann, issue("Release", keys, other.getKey())).isValid());
        refused(ann, issue("Plan", keys, "none"));
    }

    /** The form posts typeOfInput "parsed_text", the one text value the runtime reads. */
    @Test
    public void ifMatchesRegexpChecksAParsedText() {
        // For ann the text becomes "Release by ann", which ".* by bob" does not match; for bob it
        // becomes "Release by bob".
        workflow("if-matches-regexp-validator", "typeOfInput", "parsed_text", "textToBeParsed", "%{00000} by %{00020}",
                "regularExpression", ".* by bob");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        // A refused transition leaves the issue in Open, so bob can then move the same issue.
        refused(ann, issue);
        assertTrue(transition(bob, issue).isValid());
    }

    @Test
    public void initializedRefusesAnEmptyField() {
        CustomField version = host.jira.addCustomField(TEXT, "Version");
        workflow("initialized-validator", "selectedCustomField", String.valueOf(version.getIdAsLong()), "selectedCondition", "initialized");
        assertTrue(transition(ann, issue("Release", version, "1.0")).isValid());
        // A null value leaves the field unset, which the "initialized" condition refuses.
        refused(ann, issue("Plan", version, null));
    }

    @Test
    public void jqlRefusesWhenTheQueryFindsTooManyIssues() {
        // The expression is checked against the number of issues the query finds: one match
        // passes, two fail.
        workflow("jql-validator", "jqlQuery", "summary ~ login", "condition", "numberOfIssues", "expression", "{00058} < 2");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Fix login");
        // Only "Fix login" exists yet, so the query finds one issue.
        assertTrue(transition(ann, issue).isValid());
        // Created after the first transition, so the query now matches both issues and the count
        // reaches 2.
        refused(ann, host.jira.addIssue(project, task, "Fix login again"));
    }

    @Test
    public void mathExpressionsChecksTheCaller() {
        // %{00020} equals "bob" only when bob makes the transition, so ann is refused on the same
        // issue that bob can then move.
        workflow("math-expressions-validator", "expression", "%{00020} = \"bob\"");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        refused(ann, issue);
        assertTrue(transition(bob, issue).isValid());
    }

    @Test
    public void parsedTextsComparesTheSummaryWithALiteral() {
        // != compares the summary with the literal Plan, so only the issue named Plan is refused.
        workflow("parsed-texts-validator", "leftTextExpression", "%{00000}", "operator", "!=", "rightTextExpression", "Plan");
        assertTrue(transition(ann, host.jira.addIssue(project, task, "Release")).isValid());
        refused(ann, host.jira.addIssue(project, task, "Plan"));
    }

    @Test
    public void projectPropertyRefusesWithoutTheProperty() {
        workflow("project-property-validator", "property", "colour", "selectedOperator", "start with", "literalValue", "re");
        // The project gets {colour=red} before the first transition and text holding no property
        // before the second; "red" starts with "re", so the order of these updates decides each
        // outcome.
        host.jira.updateProject(project, "Project", "{colour=red}", "ann", null, null);
        assertTrue(transition(ann, host.jira.addIssue(project, task, "Release")).isValid());
        host.jira.updateProject(project, "Project", "No properties", "ann", null, null);
        refused(ann, host.jira.addIssue(project, task, "Plan"));
    }

    @Test
    public void userInFieldInRolRefusesAReviewerOutsideTheRole() {
        Values.Role developers = host.jira.addRole("Developers");
        host.jira.addRoleActor(developers, project, ann);
        CustomField reviewer = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:userpicker", "Reviewer");
        // The role id paired with "on" ticks Developers, where ann is the only actor.
        workflow("user-in-field-in-rol-validator", "selectedUserGeneralizedField", String.valueOf(reviewer.getIdAsLong()),
                "condition", "is", String.valueOf(developers.getId()), "on");
        assertTrue(transition(ann, issue("Release", reviewer, ann)).isValid());
        refused(ann, issue("Plan", reviewer, bob));
    }

    // ------------------------------------------------------------------------------------------ skip switches

    /** A validator that always refuses, skipped by the given switch. */
    private Map<String, String> alwaysRefusing(String skipSwitch) {
        // The expression "false" refuses every transition, so the outcome depends only on whether
        // skipSwitch bypasses it.
        return configure("math-expressions-validator", "expression", "false", skipSwitch, "on");
    }

    @Test
    public void theBulkSwitchSkipsTheValidatorInABulkTransition() {
        JobTestSupport.workflow(host, project, "math-expressions-validator", alwaysRefusing("disableOnBulkOperation"));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        // First shows that the validator refuses an ordinary transition.
        refused(ann, issue);
        // The bulk operation moves the issue through action 11 despite the validator, leaving it
        // in Done.
        new BulkWorkflowTransitionOperation().perform(Arrays.asList(issue), 11, ann);
        assertEquals("Done", status(issue));
    }

    @Test
    public void theTriggeredSwitchSkipsTheValidatorInATransitionRunByThePlugin() {
        // A workflow with its own name, so its action 11 can be fetched by that name for
        // pushTransitionExecution.
        host.addWorkflow("Triggered", project, "Open", "Go", "Done",
                host.descriptor("math-expressions-validator", alwaysRefusing("disableWhenJWTTriggered")));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        refused(ann, issue);
        // Runs action 11 on the issue through the plug-in's transition manager, with the "Trigger"
        // issue as the second issue argument; the validator is skipped and the issue reaches Done.
        IssueTransitionManager.pushTransitionExecution(host.jira.getWorkflow("Triggered").getDescriptor().getAction(11), issue,
                host.jira.addIssue(project, task, "Trigger"), ann, 0, TransitionOptions.defaults());
        assertEquals("Done", status(issue));
    }

    /** Cloning runs the create transition: the validator on it is skipped for the clone only. */
    @Test
    public void theClonedSwitchSkipsTheValidatorWhileCloning() throws Exception {
        // Created before the Create workflow exists, so the refusing validator does not stop this
        // issue.
        InMemoryIssue original = host.jira.addIssue(project, task, "Release");
        AbstractDescriptor validator = host.descriptor("math-expressions-validator", alwaysRefusing("disableWhenBeingCloned"));
        StringWriter xml = new StringWriter();
        PrintWriter out = new PrintWriter(xml);
        // The descriptor is written out as XML so it can be pasted into the validators element of
        // an initial action.
        validator.writeXML(out, 0);
        out.flush();
        // A workflow whose only action is create action 1, which carries the refusing validator
        // and leads to step Open.
        host.jira.addWorkflow("Create", "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
                + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\"><workflow><initial-actions><action id=\"1\" name=\"Create\">"
                + "<validators>" + xml + "</validators><results><unconditional-result old-status=\"Finished\" status=\"Open\" step=\"1\"/>"
                + "</results></action></initial-actions><steps><step id=\"1\" name=\"Open\"/></steps></workflow>", project);
        CloneIssueDetails clone = new CloneIssueDetails();
        clone.setId(original.getId());
        // Cloning creates a new issue through the create action; disableWhenBeingCloned lets it
        // through, and the clone's summary gets the "CLONE - " prefix.
        clone.execute();
        assertEquals("CLONE - Release", clone.getClone().getSummary());
        try {
            // A plain create runs the same validator without the switch applying, and the host
            // raises an IllegalStateException carrying the failure message.
            host.jira.addIssue(project, task, "Plan");
            fail();
        } catch (IllegalStateException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("Plan is refused."));
        }
    }
}
