/*
 * Runs the workflow conditions against in-memory issues. Each test configures one condition from
 * name/value form pairs through workflow, builds issues with issue, withSubtasks or elsewhere, and
 * asks passes whether transition 11 is valid for a given caller. The host, project, task, ann and
 * bob come from JobTestSupport, and setUpStatuses adds Open and Done before each test. The tests
 * are grouped into sub-tasks, issues named in a field, conditions without input and field-based
 * conditions, and most assert one case that passes and one that is stopped.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bulkedit.operation.BulkWorkflowTransitionOperation;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.TransitionOptions;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueTransitionManager;
import standin.InMemoryIssue;
import standin.JobTestSupport;
import standin.Values;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The conditions, each configured through its input form, its view rendered, and evaluated on the transition
 * (action 11, Open to Done) of in-memory issues, for a caller or an issue it lets through and one it stops.
 * The issue links condition and the users-in-field-in-roles condition have their own test classes.
 */
public class ConditionsTest extends JobTestSupport {

    /**
     * Jira system custom field type keys passed to addCustomField; the type chosen decides the
     * value shape an issue holds, such as text, an Option, a user or a list of groups.
     */
    private static final String SELECT = "com.atlassian.jira.plugin.system.customfieldtypes:select";
    private static final String TEXT = "com.atlassian.jira.plugin.system.customfieldtypes:textfield";
    private static final String USER = "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
    private static final String GROUPS = "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";

    /**
     * Kept because the any-issue condition selects this status by id and elsewhere puts the other
     * project's issue into it.
     */
    private Values.StatusImpl open;

    @Before
    public void setUpStatuses() {
        // Done is the target status that the bulk and software-triggered tests read back to prove
        // the transition ran.
        open = host.jira.addStatus("Open", "new");
        host.jira.addStatus("Done", "done");
    }

    /** Configures the condition through its form (name, value, ...), renders its view and puts it on action 11. */
    private void workflow(String key, String... filledIn) {
        // The same form pairs both configure the module and fill the workflow, so a wrong field
        // name shows up as a wrong pass or stop and not as an error here.
        JobTestSupport.workflow(host, project, key, JobTestSupport.configure(host, key, filledIn));
    }

    private boolean passes(ApplicationUser caller, Issue issue) {
        // Only validity is checked: a stopped transition gives an invalid result rather than an
        // exception.
        return host.transition(caller, issue, 11).isValid();
    }

    private InMemoryIssue issue(String summary, CustomField field, Object value) {
        // Builds a Task in the test project with that field already set to the given value; a null
        // value leaves the field empty.
        return JobTestSupport.issue(host, project, task, summary, field, value);
    }

    // ------------------------------------------------------------------------------------------ sub-tasks

    private IssueType subTask;

    /**
     * subtasksOfAnyStatus must run first, because it creates the subTask type used here; a count
     * of 0 gives a parent without sub-tasks.
     */
    private InMemoryIssue withSubtasks(String summary, int count) throws Exception {
        InMemoryIssue parent = host.jira.addIssue(project, task, summary);
        for (int i = 0; i < count; i++) {
            // Sub-tasks are named Part 0, Part 1, and so on, which the expression test relies on
            // to tell them apart.
            host.jira.createSubTaskIssueLink(parent, host.jira.addIssue(project, subTask, "Part " + i), ann);
        }
        return parent;
    }

    private void subtasksOfAnyStatus(String... more) {
        // Created here rather than in setUp, so only the sub-task tests register this type and its
        // link type.
        subTask = host.jira.addIssueType("Sub-task", true);
        // Registered under the names Jira uses for its sub-task link, so that
        // createSubTaskIssueLink has a link type to create.
        host.jira.addLinkType("jira_subtask_link", "jira_subtask_inward", "jira_subtask_outward", "jira_subtask");
        // Selects sub-tasks of the new type, and lets every status and resolution through so that
        // only the count and the expression can stop an issue.
        String[] filledIn = {"issueType_" + subTask.getId(), "on", "restOfStatusesAreAllowed", "on", "restOfResolutionsAreAllowed", "on"};
        // The caller's pairs are appended after the fixed ones, adding min/max counts or an
        // expression.
        workflow("allowed-subtasks-condition", concat(filledIn, more));
    }

    private static String[] concat(String[] first, String[] second) {
        // copyOf pads the tail with nulls, which arraycopy then overwrites; for example 6 fixed
        // entries and 4 extra give 10 elements in order.
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Test
    public void allowedSubtasksLetsThroughTheIssueWithOneSubtask() throws Exception {
        // With both minSubtasks and maxSubtasks set to 1, a parent passes only with exactly one
        // sub-task.
        subtasksOfAnyStatus("minSubtasks", "1", "maxSubtasks", "1");
        assertTrue(passes(ann, withSubtasks("Release", 1)));
        assertFalse(passes(ann, withSubtasks("Plan", 0)));
    }

    @Test
    public void allowedSubtasksStopsAnIssueWithMoreThanTheMaximum() throws Exception {
        subtasksOfAnyStatus("minSubtasks", "1", "maxSubtasks", "1");
        // Two sub-tasks exceed maxSubtasks 1.
        assertFalse(passes(ann, withSubtasks("Release", 2)));
    }

    /** "Sub-tasks not satisfying it are allowed" left unchecked: one sub-task failing the expression stops the issue. */
    @Test
    public void allowedSubtasksStopsASubtaskFailingTheExpression() throws Exception {
        // No maximum is set; the expression compares with "Part 0", so Release's single child
        // matches, while Plan's second child, Part 1, fails and stops the whole issue.
        subtasksOfAnyStatus("minSubtasks", "1", "expression", "^%{00000} = \"Part 0\"");
        assertTrue(passes(ann, withSubtasks("Release", 1)));
        assertFalse(passes(ann, withSubtasks("Plan", 2)));
    }

    // ------------------------------------------------------------------------------------------ issues in a field

    private CustomField keysField;

    /**
     * Only Task issues in status Open are selected; projectCondition (any, current or
     * anyButCurrent) adds the project rule on top.
     */
    private void anyIssue(String fieldType, String projectCondition) {
        keysField = host.jira.addCustomField(fieldType, "Depends on");
        workflow("any-issue-condition", "fieldContainingIssueKey", String.valueOf(keysField.getIdAsLong()), "issueType_" + task.getId(), "on",
                "status_" + open.getId(), "on", "projectCondition", projectCondition);
    }

    @Test
    public void anyIssueNeedsAnIssueKeyInTheField() {
        anyIssue(TEXT, "any");
        InMemoryIssue other = host.jira.addIssue(project, task, "Fix login");
        // The key is embedded in free text ("see KEY"), and the condition still finds it.
        assertTrue(passes(ann, issue("Release", keysField, "see " + other.getKey())));
        // An empty field holds no key, so there is nothing to satisfy the condition.
        assertFalse(passes(ann, issue("Plan", keysField, null)));
    }

    /** The form offers select lists for the field: an option naming an issue key counts as that key. */
    @Test
    public void anyIssueReadsTheKeyFromASelectList() {
        anyIssue(SELECT, "any");
        InMemoryIssue other = host.jira.addIssue(project, task, "Fix login");
        // A top-level option (no parent) whose value is the other issue's key.
        Option key = host.jira.addOption(keysField, null, other.getKey());
        assertTrue(passes(ann, issue("Release", keysField, key)));
    }

    /** An issue of the project OTH, in status Open. */
    private InMemoryIssue elsewhere() {
        InMemoryIssue elsewhere = host.jira.addIssue(host.jira.addProject("OTH", "Other", ann), task, "Fix login");
        // Set explicitly to Open, so that the selected status matches and only the project can
        // decide the outcome.
        elsewhere.setStatusObject(open);
        host.jira.save(elsewhere);
        return elsewhere;
    }

    @Test
    public void anyIssueUnderCurrentProjectStopsAnIssueOfAnotherProject() {
        anyIssue(TEXT, "current");
        InMemoryIssue here = host.jira.addIssue(project, task, "Fix login");
        // Under "current", the issue in this project passes but the OTH issue does not, and one
        // failing issue in the list stops the transition.
        assertFalse(passes(ann, issue("Release", keysField, here.getKey() + ", " + elsewhere().getKey())));
    }

    @Test
    public void anyIssueUnderAnyButCurrentStopsAnIssueOfTheCurrentProject() {
        anyIssue(TEXT, "anyButCurrent");
        InMemoryIssue here = host.jira.addIssue(project, task, "Fix login");
        // The mirror case: the OTH issue passes under anyButCurrent, while the issue of the
        // current project stops the list.
        assertFalse(passes(ann, issue("Release", keysField, elsewhere().getKey() + ", " + here.getKey())));
    }

    /** "Other types are allowed" left unchecked: an issue of another type stops the list. */
    @Test
    public void anyIssueStopsAnIssueOfAnotherType() {
        anyIssue(TEXT, "any");
        InMemoryIssue other = host.jira.addIssue(project, task, "Fix login");
        // Bug is not among the selected types, so its presence in the field stops the transition.
        InMemoryIssue bug = host.jira.addIssue(project, host.jira.addIssueType("Bug", false), "Crash");
        assertFalse(passes(ann, issue("Release", keysField, other.getKey() + ", " + bug.getKey())));
    }

    // ------------------------------------------------------------------------------------------ no-input conditions

    @Test
    public void bulkOperationLetsThroughOnlyABulkTransition() {
        // No form pairs: this condition takes no input.
        workflow("bulk-operation-condition");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        // A direct transition is stopped; the bulk operation then performs action 11, and the
        // stored issue ending in Done shows the condition let the bulk run through.
        assertFalse(passes(ann, issue));
        new BulkWorkflowTransitionOperation().perform(Arrays.asList(issue), 11, ann);
        assertEquals("Done", host.jira.getIssueObject(issue.getId()).getStatusObject().getName());
    }

    @Test
    public void exceptAssigneeStopsTheAssignee() {
        workflow("except-assignee-condition");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        // bob comes from JobTestSupport; saving persists the assignee before the condition reads
        // it.
        issue.setAssignee(bob);
        host.jira.save(issue);
        assertFalse(passes(bob, issue));
        assertTrue(passes(ann, issue));
    }

    @Test
    public void exceptReporterStopsTheReporter() {
        workflow("except-reporter-condition");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        // ann, who creates the issue through the host, is stopped as the reporter, while bob is
        // let through.
        assertFalse(passes(ann, issue));
        assertTrue(passes(bob, issue));
    }

    @Test
    public void softwareTriggeredLetsThroughOnlyATransitionRunByThePlugin() {
        // A separate workflow whose Go transition (Open to Done) carries only this condition.
        host.addWorkflow("Triggered", project, "Open", "Go", "Done",
                host.descriptor("software-triggered-condition", JobTestSupport.configure(host, "software-triggered-condition")));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        assertFalse(passes(ann, issue));
        // Runs action 11 of that workflow through the plugin's transition manager on behalf of a
        // second issue; the issue reaching Done shows that a transition run by the plugin gets
        // through where ann's direct attempt did not.
        IssueTransitionManager.pushTransitionExecution(host.jira.getWorkflow("Triggered").getDescriptor().getAction(11), issue,
                host.jira.addIssue(project, task, "Trigger"), ann, 0, TransitionOptions.defaults());
        assertEquals("Done", host.jira.getIssueObject(issue.getId()).getStatusObject().getName());
    }

    // ------------------------------------------------------------------------------------------ fields

    @Test
    public void cascadeSelectComparesTheSecondLevel() {
        CustomField place = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", "Place");
        Option europe = host.jira.addOption(place, null, "Europe");
        // The literal Madrid is compared with the child option, not with the parent Europe.
        workflow("cascade-select-comparator-condition", "selectedCustomField", String.valueOf(place.getIdAsLong()),
                "selectedLevel", "second level", "selectedOperator", "be equal to", "literalValue", "Madrid");
        assertTrue(passes(ann, issue("Release", place, cascade(europe, host.jira.addOption(place, europe, "Madrid")))));
        assertFalse(passes(ann, issue("Plan", place, cascade(europe, host.jira.addOption(place, europe, "Paris")))));
    }

    /**
     * Builds a value in the shape Jira's cascading select uses: the parent option under the null
     * key and the child option under "1".
     */
    private static Map<String, Option> cascade(Option parent, Option child) {
        Map<String, Option> value = new HashMap<String, Option>();
        value.put(null, parent);
        value.put("1", child);
        return value;
    }

    @Test
    public void exceptUserInCustomFieldStopsTheUserInTheField() {
        CustomField reviewer = host.jira.addCustomField(USER, "Reviewer");
        workflow("except-user-in-custom-field-condition", "selectedUserCustomField", String.valueOf(reviewer.getIdAsLong()));
        // The user field names bob, so bob is stopped and anyone else passes.
        InMemoryIssue issue = issue("Release", reviewer, bob);
        assertFalse(passes(bob, issue));
        assertTrue(passes(ann, issue));
    }

    @Test
    public void onlyUserInCustomFieldLetsThroughTheMembersOfTheGroupsInTheField() {
        CustomField team = host.jira.addCustomField(GROUPS, "Team");
        workflow("only-user-in-custom-field-condition", "selectedUserCustomField", String.valueOf(team.getIdAsLong()));
        // The field holds a list with one group, core, whose only member is bob; ann is in no
        // listed group.
        InMemoryIssue issue = issue("Release", team, Arrays.asList(host.jira.addGroup("core", bob)));
        assertFalse(passes(ann, issue));
        assertTrue(passes(bob, issue));
    }

    @Test
    public void ifMatchesRegexpChecksTheSummary() {
        // The regular expression needs an upper-case first letter: "Release" passes and "plan" is
        // stopped.
        workflow("if-matches-regexp-condition", "typeOfInput", "field", "selectedGeneralizedField", "00000",
                "regularExpression", "[A-Z].*");
        assertTrue(passes(ann, host.jira.addIssue(project, task, "Release")));
        assertFalse(passes(ann, host.jira.addIssue(project, task, "plan")));
    }

    @Test
    public void initializedNeedsAValueInTheField() {
        CustomField version = host.jira.addCustomField(TEXT, "Version");
        // The initialized check passes only when the field has a value: "1.0" passes and null does
        // not.
        workflow("initialized-condition", "selectedCustomField", String.valueOf(version.getIdAsLong()), "selectedCondition", "initialized");
        assertTrue(passes(ann, issue("Release", version, "1.0")));
        assertFalse(passes(ann, issue("Plan", version, null)));
    }

    @Test
    public void jqlLetsThroughTheIssuesTheQueryFinds() {
        // inQuery lets through only the issues the JQL query returns; here only the summary
        // containing "login" matches.
        workflow("jql-condition", "jqlQuery", "summary ~ login", "condition", "inQuery");
        assertTrue(passes(ann, host.jira.addIssue(project, task, "Fix login")));
        assertFalse(passes(ann, host.jira.addIssue(project, task, "Write notes")));
    }

    @Test
    public void mathExpressionsChecksTheCaller() {
        // The expression compares with "bob", and only bob passes, so the value it reads follows
        // the caller.
        workflow("math-expressions-condition", "expression", "%{00020} = \"bob\"");
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        assertFalse(passes(ann, issue));
        assertTrue(passes(bob, issue));
    }

    @Test
    public void notInProjectRoleStopsTheRoleMembers() {
        Values.Role developers = host.jira.addRole("Developers");
        // ann is made a Developers member in this project only; bob has no role.
        host.jira.addRoleActor(developers, project, ann);
        workflow("not-in-project-role-condition", "selectedProjectRole", String.valueOf(developers.getId()));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        assertFalse(passes(ann, issue));
        assertTrue(passes(bob, issue));
    }

    @Test
    public void parsedTextsComparesTheSummaryWithALiteral() {
        // The summaries are compared as text: "Fix login" sorts before "M" and passes, while
        // "Write notes" sorts after and is stopped.
        workflow("parsed-texts-condition", "leftTextExpression", "%{00000}", "operator", "<", "rightTextExpression", "M");
        assertTrue(passes(ann, host.jira.addIssue(project, task, "Fix login")));
        assertFalse(passes(ann, host.jira.addIssue(project, task, "Write notes")));
    }

    @Test
    public void projectPropertyReadsThePropertyFromTheProjectDescription() {
        workflow("project-property-condition", "property", "colour", "selectedOperator", "be equal to", "literalValue", "red");
        // The property is written as {colour=red} inside the project description.
        host.jira.updateProject(project, "Project", "Our project {colour=red}", "ann", null, null);
        assertTrue(passes(ann, host.jira.addIssue(project, task, "Release")));
        // The description changes between the two issues, so the property is read when the
        // condition runs, not when it is configured.
        host.jira.updateProject(project, "Project", "Our project {colour=blue}", "ann", null, null);
        assertFalse(passes(ann, host.jira.addIssue(project, task, "Plan")));
    }
}
