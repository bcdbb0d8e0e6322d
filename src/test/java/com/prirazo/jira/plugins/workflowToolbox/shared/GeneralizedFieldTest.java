/*
 * Checks how the plug-in's workflow jobs read and write issue fields through GeneralizedField on
 * an in-memory Jira. setUp builds a project with a two-status workflow, a task and a sub-task
 * type, a number, a select and a user-picker custom field, and a story with one sub-task. Most
 * tests call a job's execute or passesCondition directly, with transient vars and an args map
 * built by the helpers at the end. Checks on the issue object passed in show what a job changed,
 * while checks on an issue read back from the store show what it also saved. The last test instead
 * configures a job through its form and runs it on a real transition.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.prirazo.jira.plugins.workflowToolbox.CopyCascadingSelectToTextFunction;
import com.prirazo.jira.plugins.workflowToolbox.CopyParsedTextFunction;
import com.prirazo.jira.plugins.workflowToolbox.InitializedCondition;
import com.prirazo.jira.plugins.workflowToolbox.MathCalculatorFunction;
import com.prirazo.jira.plugins.workflowToolbox.fields.calculatedNumber.ExpressionConfigItemType;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.InMemoryIssue;
import standin.InMemoryJira;
import standin.JiraHost;
import standin.JobTestSupport;
import standin.Values;

/**
 * GeneralizedField reading and writing fields through the plug-in's own jobs on the in-memory Jira.
 */
public class GeneralizedFieldTest {

	/**
	 * Prefix of Jira's system custom field type keys; setUp appends the type name, such as float
	 * or select.
	 */
	private static final String CF = "com.atlassian.jira.plugin.system.customfieldtypes:";

	private InMemoryJira jira;
	private Values.User bob;
	private Values.CustomFieldImpl points;
	private Values.CustomFieldImpl colour;
	private Values.CustomFieldImpl reviewer;
	private InMemoryIssue story;
	private InMemoryIssue subtask;

	@Before
	public void setUp() {
		jira = InMemoryJira.install();
		Values.User ann = jira.addUser("ann", "Ann Archer", "ann@example.com");
		bob = jira.addUser("bob", "Bob Baker", "bob@example.com");
		jira.setLoggedInUser(ann);
		Project project = jira.addProject("PRJ", "Project", ann);
		// Two statuses, so the plug-in's small-workflow rule lets it run without a licence.
		jira.addWorkflow("small", JobTestSupport.workflowXml(null, null), project);
		IssueType task = jira.addIssueType("Task", false);
		IssueType subtaskType = jira.addIssueType("Sub-task", true);
		// Points is a float field, so the assertions expect numbers written to it to come back as
		// Double values.
		points = jira.addCustomField(CF + "float", "Points");
		colour = jira.addCustomField(CF + "select", "Colour");
		// The select test picks one of these two options by its text.
		jira.addOption(colour, null, "Red");
		jira.addOption(colour, null, "Blue");
		reviewer = jira.addCustomField(CF + "userpicker", "Reviewer");
		story = jira.addIssue(project, task, "Story");
		subtask = jira.addIssue(project, subtaskType, "Part");
		// The parent link is saved, so the parent tests find the story from the sub-task when it
		// is loaded from the store.
		subtask.setParentObject(story);
		jira.save(subtask);
	}

	@Test
	public void mathCalculatorWritesANumberFieldOfTheTransitionsIssueInMemory() throws Exception {
		// This issue object is the one the function changes; the store keeps its own value until a
		// save.
		MutableIssue issue = jira.getIssueObject(story.getId());

		// The formula 3 + 4.5 evaluates to 7.5, which GeneralizedField then renders as the string
		// "7.5".
		new MathCalculatorFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", id(points), "formula", "3 + 4.5"), null);

		assertEquals("7.5", new GeneralizedField(points.getIdAsLong()).getStringValue(issue, 3, issue, null));
		// Read back from the store, the field is still empty: the function changed only the issue
		// in the transient vars and did not save it.
		assertNull(jira.getIssueObject(story.getId()).getCustomFieldValue(points));
	}

	@Test
	public void copyParsedTextReadsFieldsAndWritesTheSummary() throws Exception {
		MutableIssue issue = jira.getIssueObject(story.getId());
		// The reviewer is set on the object only, unsaved; the job still reads it because it works
		// on the issue passed in vars.
		issue.setCustomFieldValue(reviewer, bob);

		// Target 00000 is the summary, as the assertion shows: %{00000} expands to the old summary
		// Story and the reviewer's %{id} to the user name, giving "Story for bob".
		new CopyParsedTextFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", "00000", "textToParse", "%{00000} for %{" + id(reviewer) + "}"), null);

		assertEquals("Story for bob", issue.getSummary());
	}

	@Test
	public void aSelectFieldTakesTheOptionNamedByTheText() throws Exception {
		MutableIssue issue = jira.getIssueObject(story.getId());

		// The text Blue is matched against the field's options, so the stored value is the Blue
		// Option object, not a string.
		new CopyParsedTextFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", id(colour), "textToParse", "Blue"), null);

		assertEquals("Blue", ((Option) issue.getCustomFieldValue(colour)).getValue());
	}

	@Test
	public void aUserFieldTakesTheUserNamedByTheText() throws Exception {
		MutableIssue issue = jira.getIssueObject(story.getId());

		// Target 00003 writes the assignee; the text is a user name that resolves to the user
		// object added in setUp.
		new CopyParsedTextFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", "00003", "textToParse", "bob"), null);

		assertEquals(bob, issue.getAssignee());
	}

	@Test
	public void theParentsFieldIsWrittenAndStoredFromTheSubtask() throws Exception {
		MutableIssue issue = jira.getIssueObject(subtask.getId());

		// A minus before the field id addresses that field on the parent issue; the text 5 becomes
		// the number 5.0.
		new CopyParsedTextFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", "-" + id(points), "textToParse", "5"), null);

		// Unlike the math test, the parent's value is found in the store, so writing a parent
		// field also saves the parent.
		assertEquals(5.0, jira.getIssueObject(story.getId()).getCustomFieldValue(points));
		// Read through the same minus id from the sub-task, the Double 5.0 is rendered as "5",
		// without a decimal part.
		assertEquals("5", new GeneralizedField("-" + id(points)).getStringValue(issue, 1, issue, null));
	}

	@Test
	public void aPlusFragmentAddsToTheParentsLabels() throws Exception {
		// The parent starts with the single label urgent, saved so the job sees it when it loads
		// the parent.
		story.setLabels(new HashSet<Label>(Arrays.asList(new Label(null, story.getId(), null, "urgent"))));
		jira.save(story);
		MutableIssue issue = jira.getIssueObject(subtask.getId());

		// A leading plus in the text adds the label instead of replacing the existing set.
		new CopyParsedTextFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", "000" + GeneralizedFieldManager.ID_Parent_labels, "textToParse", "+backend"), null);

		// Both labels remain, the new backend and the old urgent, rendered space-separated.
		assertEquals("backend urgent", new GeneralizedField(GeneralizedFieldManager.ID_Parent_labels).getStringValue(issue, 1, issue, null));
	}

	@Test
	public void initializedConditionReadsWhetherAFieldHasAValue() throws Exception {
		MutableIssue issue = jira.getIssueObject(story.getId());
		Map<String, String> args = args("selectedCustomField", id(reviewer), "selectedCondition", "initialized");
		InitializedCondition condition = new InitializedCondition(jira);

		// Reviewer is still empty, so the initialized check fails.
		assertFalse(condition.passesCondition(vars(issue), args, null));
		issue.setCustomFieldValue(reviewer, bob);
		// The value is saved and the issue read again, so the second check sees a stored value and
		// passes.
		jira.save(issue);
		assertTrue(condition.passesCondition(vars(jira.getIssueObject(story.getId())), args, null));
	}

	@Test
	public void anUnknownFieldIsNeitherReadNorWritten() throws Exception {
		MutableIssue issue = jira.getIssueObject(story.getId());

		// 99999 names no field: writing x through it throws nothing and leaves the summary as it
		// was.
		new CopyParsedTextFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", "99999", "textToParse", "x"), null);

		// An unknown field in a parsed text expands to nothing, so only the brackets remain.
		assertEquals("[]", ParsingService.parseInBasicMode("[%{99999}]", issue, 3, issue, vars(issue)));
		assertEquals("Story", issue.getSummary());
	}

	@Test
	public void aTextThatIsNoNumberLeavesTheNumberFieldAsItWas() throws Exception {
		MutableIssue issue = jira.getIssueObject(story.getId());
		// The field starts at 2.0, so an unchanged value can be told apart from a cleared one.
		issue.setCustomFieldValue(points, 2.0);

		// The text many is not a number, so no value is written and no exception escapes.
		new CopyParsedTextFunction(jira).execute(vars(issue), args("selectedTargetGeneralizedField", id(points), "textToParse", "many"), null);

		assertEquals(2.0, issue.getCustomFieldValue(points));
	}

	@Test(expected = WorkflowException.class)
	public void readingALevelOfAFieldWithoutLevelsFails() throws Exception {
		MutableIssue issue = jira.getIssueObject(story.getId());

		// Colour is a plain select field, so asking for its first level makes the function throw a
		// WorkflowException.
		new CopyCascadingSelectToTextFunction(jira).execute(vars(issue), args("selectedSourceCustomField", id(colour), "selectedTargetCustomField", "00001", "selectedLevel", "first level"), null);
	}

	@Test
	public void aSumOverLinkedIssuesReadsACalculatedNumberFieldOfAThousandOrMore() throws Exception {
		// Unlike the other tests, this one loads the plug-in modules through JiraHost and runs the
		// job on a real transition.
		JiraHost host = new JiraHost(jira);
		JobTestSupport.installLicence(jira);
		CustomField size = host.addCustomField("calculated-number-field", "Size");
		// Size is a calculated number field whose value is the summary length times 1000.
		ExpressionConfigItemType.saveExpression(size.getIdAsLong(), size.getRelevantConfig(story).getId(), "length(%{00000}) * 1000");
		Project project = jira.addProject("SUM", "Sums", bob);
		Values.LinkType blocks = jira.addLinkType("Blocks", "is blocked by", "blocks", null);
		// The function follows outward Blocks links to issues of the story's type in the current
		// project, and sums their Size into Points.
		Map<String, String> args = host.configure("read-linked-issues-function", JobTestSupport.form(
				"outward_" + blocks.getId(), "on", "issueType_" + story.getIssueTypeObject().getId(), "on", "projectCondition", "current", "expression", "",
				"fieldsToBeSetData", id(points) + ", Points, 1, field, Field in selected issues, " + size.getIdAsLong() + ", Size, false, sum, ",
				"conditionOnPostfunction", "", "actingUser", "field_20"));
		host.addWorkflow("Summing", project, "Open", "Start", "In Progress", host.descriptor("read-linked-issues-function", args));
		InMemoryIssue release = jira.addIssue(project, story.getIssueTypeObject(), "Release");
		// Two blocked issues: Ab has a Size of 2 * 1000 = 2000 and Abc one of 3 * 1000 = 3000,
		// both a thousand or more.
		jira.link(release, jira.addIssue(project, story.getIssueTypeObject(), "Ab"), "Blocks");
		jira.link(release, jira.addIssue(project, story.getIssueTypeObject(), "Abc"), "Blocks");

		host.transition(bob, release, 11);

		// 2000 + 3000 = 5000 is stored on the release issue's Points field.
		assertEquals(5000.0, jira.getIssueObject(release.getId()).getCustomFieldValue(points));
	}

	/**
	 * The numeric custom field id as a string, the form used inside %{...} and as a target field.
	 */
	private static String id(Values.CustomFieldImpl field) {
		return field.getIdAsLong().toString();
	}

	private static Map<String, Object> vars(Issue issue) {
		Map<String, Object> transientVars = new HashMap<String, Object>();
		// Only the issue and the workflow context are supplied; the context's caller is ann, the
		// user logged in by setUp.
		transientVars.put("issue", issue);
		transientVars.put("context", new BasicWorkflowContext("ann"));
		return transientVars;
	}

	private static Map<String, String> args(String... keysAndValues) {
		// Builds args from name, value pairs; a later duplicate name overwrites an earlier one,
		// and an odd count throws ArrayIndexOutOfBoundsException.
		Map<String, String> args = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			args.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return args;
	}
}
