/*
 * Evaluates expressions with ParsingService against one in-memory issue, "Fix the login page",
 * created in setUp with ann logged in. Each helper builds a fresh parser for its expression and
 * reads the value as a number, boolean, text, string list or issue list. check only validates
 * syntax and types and returns a ParserCheckResult whose error is "success" or "parsing_error".
 * The tests cover precedence, lazy evaluation, comparison operators, field codes, iteration levels
 * and one or more functions from each family.
 */
package com.prirazo.jira.plugins.workflowToolbox.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.prirazo.jira.plugins.workflowToolbox.schedule.PluginSettingForSchedules;
import com.prirazo.jira.plugins.workflowToolbox.schedule.ScheduleSpecification;

import standin.InMemoryIssue;
import standin.InMemoryJira;
import standin.Values;

/**
 * The expression language (Parser.jj) evaluated and checked through ParsingService on an in-memory issue.
 */
public class ParserTest {

	private InMemoryJira jira;
	private Values.User ann;
	private Project project;
	private IssueType task;
	private InMemoryIssue issue;

	@Before
	public void setUp() {
		jira = InMemoryJira.install();
		ann = jira.addUser("ann", "Ann Archer", "ann@example.com");
		jira.setLoggedInUser(ann);
		project = jira.addProject("PRJ", "Project", ann);
		task = jira.addIssueType("Task", false);
		jira.addStatus("Open", "new");
		issue = jira.addIssue(project, task, "Fix the login page");
	}

	private Parser parser(String expression) {
		// A new parser and a new map on every call, so no state carries over between expressions;
		// the same issue is passed in both issue positions.
		return ParsingService.newParser(issue, expression, 3, issue, new HashMap<String, Object>());
	}

	private Double math(String expression) throws Exception {
		return parser(expression).getMathValue();
	}

	private boolean logical(String expression) throws Exception {
		return parser(expression).getLogicalValue();
	}

	private String text(String expression) throws Exception {
		return parser(expression).getStringValue();
	}

	private List<String> strings(String expression) throws Exception {
		return parser(expression).getStringListValue();
	}

	private List<Issue> issues(String expression) throws Exception {
		return parser(expression).getIssueListValue();
	}

	private ParserCheckResult check(String expression, int type) {
		return ParsingService.checkExpression(0, 0, 1, expression, type, 3, ParsingService.BASIC_PARSING_MODE);
	}

	@Test
	public void arithmeticFollowsPrecedenceAndAssociativity() throws Exception {
		// * binds tighter than +, and the unary minus applies to 1: 2 + 12 + 1 = 15.
		assertEquals(15D, math("2 + 3 * 4 - -1"), 0);
		assertEquals(20D, math("(2 + 3) * 4"), 0);
		// Left to right, 10 / 4 = 2.5 and then 2.5 / 5 = 0.5; grouping from the right would give
		// 12.5.
		assertEquals(0.5D, math("10 / 4 / 5"), 0);
		// A day divided by an hour is 24, whatever unit both constants share.
		assertEquals(24D, math("{DAY} / {HOUR}"), 0);
	}

	@Test
	public void logicalOperatorsBindFromNotUpToEquivalence() throws Exception {
		// AND binds tighter than OR, giving true OR (false AND false) = true; the other grouping
		// would give false.
		assertTrue(logical("true OR false AND false"));
		assertFalse(logical("true xor true"));
		// not applies to the whole comparison: not (1 < 2) is false.
		assertFalse(logical("not 1 < 2"));
		// <=> is looser than ->: true <=> (true -> false)
		assertFalse(logical("1 = 1 <=> 2 = 2 -> false"));
	}

	@Test
	public void decidedOperandsAndUnchosenBranchesAreNotEvaluated() throws Exception {
		// Each 1 / 0 would fail if evaluated, so these pass only because OR stops at true and a
		// false premise already decides ->.
		assertTrue(logical("true OR 1 / 0 = 1"));
		assertTrue(logical("false -> 1 / 0 = 1"));
		// 1 > 2 is false, so the nested ternary runs; 1 < 2 picks 7, and the division by zero is
		// never reached.
		assertEquals(7D, math("1 > 2 ? 5 : 1 < 2 ? 7 : 1 / 0"), 0);
	}

	@Test
	public void comparisonsOfNumbersStringsAndLists() throws Exception {
		assertTrue(logical("null = null AND 2 >= 2 AND 1 != null"));
		// ~ and in test containment, =~ and in~ do the same while ignoring case, and plain = (next
		// line) is case sensitive.
		assertTrue(logical("\"abc\" ~ \"b\" AND \"b\" in \"abc\" AND \"ABC\" =~ \"abc\" AND \"B\" in~ \"abc\""));
		assertFalse(logical("\"ABC\" = \"abc\""));
		// any in needs at least one shared element (2 here), and none in needs none at all.
		assertTrue(logical("2 in [1, 2] AND 4 not in [1, 2] AND [1, 2] any in [2, 5] AND [1, 2] none in [3]"));
		assertTrue(logical("[\"A\", \"b\"] ~~ \"a\" AND \"a\" any in~ [\"A\"]"));
	}

	@Test
	public void anOperatorThatDoesNotFitItsOperandsIsAParseError() {
		// any in expects lists on both sides, so a string operand is rejected at check time, with
		// the operator's position given in the details.
		ParserCheckResult result = check("\"a\" any in \"abc\"", ParsingService.LOGIC);
		assertEquals("parsing_error", result.getError());
		assertTrue(result.getErrorDetails(), result.getErrorDetails().contains("\"any in\" at line 1, column 5"));
	}

	@Test
	public void aSyntaxErrorIsReportedWithItsPosition() {
		ParserCheckResult result = check("1 +\n 2 +* 3", ParsingService.MATH);
		assertEquals("parsing_error", result.getError());
		assertTrue(result.getErrorDetails(), result.getErrorDetails().contains("\"* \"\" at line 2, column 5"));
		// A valid expression that mixes functions with a field code checks as "success".
		assertEquals("success", check("round(1.5) + length(%{00000})", ParsingService.MATH).getError());
	}

	@Test
	public void fieldCodesReadTheCurrentAndTheRemoteIssue() throws Exception {
		issue.setVotes(4L);
		InMemoryIssue other = jira.addIssue(project, task, "Other");
		other.setVotes(6L);
		// ^{00026} reads the remote issue "Other": 4 votes here plus 6 there gives 10.
		Parser p = ParsingService.newParserWithRemoteIssue(issue, other, "{00026} + ^{00026}", 3, issue, new HashMap<String, Object>());
		assertEquals(10D, p.getMathValue(), 0);
		assertEquals("Fix the login page!", text("%{00000} + \"!\""));
	}

	@Test
	public void aMultiValuedFieldIsComparedValueByValue() throws Exception {
		issue.setComponent(Arrays.<ProjectComponent>asList(jira.addComponent(project, "UI", null), jira.addComponent(project, "DB", null)));
		// = matches ["DB", "UI"] although the components were set as UI then DB, so the order of
		// values does not decide equality.
		assertTrue(logical("%{00094} any in [\"UI\", \"API\"] AND %{00094} = [\"DB\", \"UI\"] AND %{00094} none in [\"API\"]"));
	}

	@Test
	public void checkModeRejectsAnUnknownFieldAndADepthAboveTheDeclaredOnes() {
		assertEquals("parsing_error", check("%{99999} = \"x\"", ParsingService.LOGIC).getError());
		// The error details quote the rejected remote code.
		assertTrue(check("^{00026} > 1", ParsingService.LOGIC).getErrorDetails().contains("^{00026}"));
	}

	@Test
	public void oneScalarFunctionOfEachFamily() throws Exception {
		// abs(-2.6) is 2.6, which rounds to 3.
		assertEquals(3D, math("round(abs(-2.6))"), 0);
		// February 2024 is in a leap year, hence 29 days.
		assertEquals(29D, math("daysInTheMonth(dateTime(2024, 2, 10, 12, 0, LOCAL), LOCAL)"), 0);
		// "login" sits at zero-based indices 8 to 12 of the summary, so the end index 13 is
		// exclusive.
		assertEquals("LOGIN", text("toUpperCase(substring(%{00000}, 8, 13))"));
		// The summary has 18 characters, spaces included.
		assertTrue(logical("isNull({00012}) AND length(%{00000}) = 18"));
		assertEquals("3.14", text("toString(3.14159, 2)"));
	}

	@Test
	public void nestedIterationsReadTheirElementsThroughDepthLevels() throws Exception {
		// ^ is the innermost element and ^1 the element one level out: for outer 1 the inner
		// values give 10+1 and 20+1, so "11, 21", then "12, 22" for outer 2.
		assertEquals(Arrays.asList("11, 21", "12, 22"), strings("textOnNumberList([1, 2], toString(mathOnNumberList([10, 20], ^ + ^1)))"));
		// ^% is the current element as text; only "bb" and "ccc" are longer than 1.
		assertEquals(Arrays.asList("bb", "ccc"), strings("filterByPredicate([\"a\", \"bb\", \"ccc\"], length(^%) > 1)"));
		// Each \d+ match is replaced, with ^ as its 1-based position and ^% as its text: "1"
		// becomes "1:1" and "22" becomes "2:22".
		assertEquals("a1:1b2:22", text("findModify(\"a1b22\", \"\\\\d+\", toString(^) + \":\" + ^%)"));
	}

	@Test
	public void aRemoteIndexBeyondTheLevelsIsAWorkflowErrorNotACrash() throws Exception {
		// Built directly with a single level of values, so ^1 in "^ + ^1" asks for a level that
		// does not exist.
		Parser p = new Parser(Collections.singletonList(5D), new ArrayList<String>(), Collections.<Issue>singletonList(issue), "^ + ^1", 3, issue, new HashMap<String, Object>());
		try {
			p.getMathValue();
			fail();
		} catch (WorkflowException e) {
			// The failure is reported as a WorkflowException whose message contains "which is 0.".
			assertTrue(e.getMessage(), e.getMessage().contains("which is 0."));
		}
	}

	@Test
	public void listFunctionsSortDescendingAndFilterByValueCaseSensitively() throws Exception {
		// sort with desc gives c, b, a, and sublist from 1 to 2 keeps the first two, so positions
		// start at 1 and the end is inclusive.
		assertEquals(Arrays.asList("c", "b"), strings("sublist(sort([\"b\", \"a\", \"c\"], desc), 1, 2)"));
		// = keeps only the exact "a", not "A", while != in the next line keeps both others.
		assertEquals(Arrays.asList("a"), strings("filterByValue([\"a\", \"A\", \"b\"], = \"a\")"));
		assertEquals(Arrays.asList("A", "b"), strings("filterByValue([\"a\", \"A\", \"b\"], != \"a\")"));
	}

	@Test
	public void issueListsFromLinksSubtasksAndJql() throws Exception {
		jira.addLinkType("Blocks", "is blocked by", "blocks", null);
		InMemoryIssue blocked = jira.addIssue(project, task, "Blocked");
		// Linking with the "Blocks" type makes blocked one of the current issue's linked issues.
		jira.link(issue, blocked, "Blocks");
		InMemoryIssue sub = jira.addIssue(project, jira.addIssueType("Sub-task", true), "Part");
		jira.createSubTaskIssueLink(issue, sub, ann);

		assertEquals(Arrays.<Issue>asList(blocked), issues("linkedIssues()"));
		assertEquals(Arrays.<Issue>asList(sub), issues("subtasks()"));
		// ^%{00000} reads the summary of each issue in the union, and toString joins the summaries
		// with ", ".
		assertEquals("Blocked, Part", text("toString(textOnIssueList(union(linkedIssues(), subtasks()), ^%{00000}))"));
		// The project now holds the setUp issue, Blocked and Part, so the JQL finds 3.
		assertEquals(3D, math("count(issuesFromJQL(\"project = PRJ\"))"), 0);
	}

	@Test
	public void usersGroupsRolesAndVersions() throws Exception {
		Values.User bob = jira.addUser("bob", "Bob Baker", "bob@example.com");
		jira.addGroup("developers", bob);
		Values.Role testers = jira.addRole("Testers");
		jira.addRoleActor(testers, project, ann);
		// The last argument marks 1.0 as released and 2.0 as not, which is what the two version
		// functions split on.
		jira.addVersion(project, "1.0", null, null, true);
		jira.addVersion(project, "2.0", null, null, false);

		assertTrue(logical("isInGroup(\"bob\", \"developers\") AND not isInGroup(\"ann\", \"developers\")"));
		assertEquals(Arrays.asList("ann"), strings("usersInRole(\"Testers\", \"PRJ\")"));
		assertEquals("Bob Baker", text("userFullName(\"bob\")"));
		assertEquals(Arrays.asList("1.0"), strings("releasedVersions(\"PRJ\")"));
		assertEquals("2.0", text("earliestUnreleasedVersion(\"PRJ\")"));
	}

	@Test
	public void schedulesWithTheirTimeZone() throws Exception {
		// Saves the office schedule, weekdays 09:00 to 17:00, under the name the schedule
		// functions look it up by.
		PluginSettingForSchedules.saveSchedule(new ScheduleSpecification("office", "", "mon-fri{09:00-17:00}"));

		// Monday 15 and Saturday 20 December 2025
		assertTrue(logical("inSchedule(dateTime(2025, 12, 15, 10, 0, UTC), \"office\", UTC)"));
		// ! negates like not: Saturday lies outside the office hours.
		assertTrue(logical("!inSchedule(dateTime(2025, 12, 20, 10, 0, UTC), \"office\", UTC)"));
		// From Friday 16:00 one hour fits before 17:00 and the second starts Monday at 09:00,
		// ending Monday 22 at 10:00.
		assertTrue(logical("addTime(dateTime(2025, 12, 19, 16, 0, UTC), 2 * {HOUR}, \"office\", UTC) = dateTime(2025, 12, 22, 10, 0, UTC)"));
	}
}
