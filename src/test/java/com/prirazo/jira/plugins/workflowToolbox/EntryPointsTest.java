/*
 * Drives the plugin's non-workflow modules through a JiraHost that has a licence, an admin user,
 * project PRJ and one Task issue, "Fix it". Calculated fields are configured by parsing their
 * config pages with Jsoup and posting the forms back through submit, then read back as value,
 * rendered view and configuration view. The JQL functions are run through the host's search and
 * through their validate messages. The REST check-expression endpoint is called through check for
 * each parser type and error branch, and the schedules screen adds and removes a schedule whose
 * effect is seen through parser functions.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.operand.FunctionOperand;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserCheckResult;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.FormElement;
import org.junit.Before;
import org.junit.Test;

import standin.InMemoryIssue;
import standin.JiraHost;
import standin.JobTestSupport;
import standin.Values;

/**
 * The entry points that are not workflow modules, as Jira uses them through the host: the calculated fields with their
 * configuration screens, the JQL functions, the REST check service and the schedules screen.
 */
public class EntryPointsTest {

	private JiraHost host;
	private Values.User admin;
	private Project project;
	/**
	 * The one issue every calculated value is computed from; its summary, "Fix it", has six
	 * characters.
	 */
	private InMemoryIssue issue;

	@Before
	public void setUp() throws Exception {
		host = new JiraHost();
		JobTestSupport.installLicence(host.jira);
		admin = host.jira.addUser("admin", "Ada Admin", "admin@example.com");
		host.jira.setLoggedInUser(admin);
		project = host.jira.addProject("PRJ", "Project", admin);
		issue = host.jira.addIssue(project, host.jira.addIssueType("Task", false), "Fix it");
	}

	/** Submits the page's form (css selector) with these fields filled in to its alias!command.jspa; returns the result page. */
	private String submit(String page, String selector, String... filledIn) throws Exception {
		// The first element matching the selector is cast to a form, so the selector must point at
		// a form element.
		FormElement form = (FormElement) Jsoup.parse(page).selectFirst(selector);
		Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
		// Starts from the form's own fields, so hidden ids on the page are posted back unchanged;
		// each value is wrapped as a one-element array, the way request parameters are held.
		for (Connection.KeyVal field : form.formData()) {
			parameters.put(field.key(), new String[] {field.value()});
		}
		// Pairs are read two at a time and replace fields of the same name; an odd count would
		// index past the end of the array.
		for (int i = 0; i < filledIn.length; i += 2) {
			parameters.put(filledIn[i], new String[] {filledIn[i + 1]});
		}
		// An action such as "Foo!save.jspa" becomes ["Foo", "save"], the alias and the command
		// passed to host.execute.
		String[] action = form.attr("action").replace(".jspa", "").split("!");
		return host.execute(action[0], action[1], parameters);
	}

	/** Configures the field through its config items' edit screens (expression, then display format if filled in). */
	private CustomField configure(String typeKey, String alias, String[] expression, String... displayFormat) throws Exception {
		// The type key also serves as the field's name.
		CustomField field = host.addCustomField(typeKey, typeKey);
		Map<String, String[]> ids = new HashMap<String, String[]>();
		ids.put("customFieldId", new String[] {field.getIdAsLong().toString()});
		// The config is the one the issue resolves to, so the edited expression is the one used
		// when the field is computed for that issue.
		ids.put("fieldConfigId", new String[] {field.getRelevantConfig(issue).getId().toString()});
		// The expression screen is always posted; the display-format screen only when format pairs
		// are given.
		submit(host.execute(alias, "expressionEdit", ids), "form", expression);
		if (displayFormat.length > 0) {
			submit(host.execute(alias, "displayFormatEdit", ids), "form", displayFormat);
		}
		return field;
	}

	/** The config items' views (View Custom Field Details), joined. */
	private String configView(String typeKey, CustomField field) {
		StringBuilder out = new StringBuilder();
		// Every configuration item of the field type contributes its view HTML for the issue's
		// config.
		for (FieldConfigItemType item : ((CalculatedCFType<?, ?>) host.module(typeKey).instance).getConfigurationItemTypes()) {
			out.append(item.getViewHtml(field.getRelevantConfig(issue), null));
		}
		return out.toString();
	}

	@Test
	public void calculatedNumberField() throws Exception {
		CustomField field = configure("calculated-number-field", "CalculatedNumberConfig",
				new String[] {"expression", "length(%{00000}) * 1000"}, "numberFormat", "#,##0.0");
		// length("Fix it") is 6, and 6 * 1000 gives 6000.0.
		assertEquals(6000.0, host.customFieldValue("calculated-number-field", field, issue));
		// The expected text is built with the same DecimalFormat pattern, so the grouping and
		// decimal signs match whatever the default locale gives.
		assertEquals(new DecimalFormat("#,##0.0").format(6000), host.customFieldView("calculated-number-field", field, issue).trim());
		String config = configView("calculated-number-field", field);
		// The configuration view shows the expression with the field name in place of the code
		// (%{Summary}), along with the number format.
		assertTrue(config, config.contains("length(%{Summary}) * 1000") && config.contains("#,##0.0"));
		String read = "{" + field.getIdAsLong() + "} / 1000";
		// The parser reads the number field by its id: 6000 / 1000 gives 6.0.
		assertEquals(6.0, ParsingService.newParser(issue, read, 1, issue, new HashMap<String, Object>()).getMathValue(), 0);
	}

	@Test
	public void calculatedTextField() throws Exception {
		CustomField field = configure("calculated-text-field", "CalculatedTextConfig",
				new String[] {"parsingMode", "advanced", "expression", "%{00000} + \" in \" + %{00018}"});
		// The summary joined with " in " and the project's key gives "Fix it in PRJ".
		assertEquals("Fix it in PRJ", host.customFieldValue("calculated-text-field", field, issue));
		assertEquals("Fix it in PRJ", host.customFieldView("calculated-text-field", field, issue).trim());
		String config = configView("calculated-text-field", field);
		assertTrue(config, config.contains("%{Summary}") && config.contains("advanced"));
	}

	@Test
	public void calculatedDateTimeField() throws Exception {
		CustomField field = configure("calculated-date-time-field", "CalculatedDateTimeConfig",
				new String[] {"expression", "{00009} + {DAY}"}, "displayFormatType", "custom", "customFormat", "yyyy-MM-dd HH:mm");
		// 86400000 ms is one day, added to the creation time, as the expression does with {DAY}.
		long dayAfter = issue.getCreated().getTime() + 86400000L;
		assertEquals(dayAfter, ((java.util.Date) host.customFieldValue("calculated-date-time-field", field, issue)).getTime());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(dayAfter),
				host.customFieldView("calculated-date-time-field", field, issue).trim());
		String config = configView("calculated-date-time-field", field);
		assertTrue(config, config.contains("{Date and time of creation} + {DAY}") && config.contains("yyyy-MM-dd HH:mm"));
	}

	// ---------------------------------------------------------------- JQL functions

	/** The keys of the projects whose issues the query finds through the stand-in's search. */
	private TreeSet<String> projectsFound(String jql) throws Exception {
		TreeSet<String> keys = new TreeSet<String>();
		// The project keys of the found issues go into a sorted set, so its text form is stable,
		// such as "[OPS]".
		for (Issue i : host.jira.search(admin, host.jira.parseQuery(jql), null).getIssues()) {
			keys.add(i.getProjectObject().getKey());
		}
		return keys;
	}

	/** The error messages validate gives for the function called with these arguments. */
	private String validate(final String fname, final String... args) throws Exception {
		// A minimal operand that supplies only the function's name and argument list to validate.
		FunctionOperand operand = new FunctionOperand() {
			public String getName() { return fname; }
			public List<String> getArgs() { return Arrays.asList(args); }
		};
		MessageSetImpl messages = (MessageSetImpl) ((AbstractJqlFunction) host.module(fname).instance).validate(admin, operand, null);
		return messages.getErrorMessages().toString();
	}

	private void projectsWithProperties() {
		// PRJ gets team blue, size 5, and an earlier date.
		host.jira.updateProject(project, "Project", "{team=blue}{size=5}{since=2025/01/10}", null, null, 2L);
		Project ops = host.jira.addProject("OPS", "Operations", admin);
		// OPS has "Red " with a capital letter and a trailing space, and size 12; an issue is
		// added so that the search can find OPS.
		host.jira.updateProject(ops, "Operations", "{team=Red }{size=12}{since=2026/03/01}", null, null, 2L);
		host.jira.addIssue(ops, issue.getIssueType(), "Deploy");
	}

	@Test
	public void projectsWhereTextProperty() throws Exception {
		projectsWithProperties();
		// Only OPS is found with "~" and "red", even though its stored value is "Red "; two
		// arguments instead of three are reported by validate.
		assertEquals("[OPS]", projectsFound("project in projectsWhereTextProperty(team, \"~\", red)").toString());
		assertTrue(validate("projectsWhereTextProperty", "team", "=").contains("expected '3' arguments but received '2'"));
	}

	@Test
	public void projectsWhereNumberProperty() throws Exception {
		projectsWithProperties();
		// 12 > 9 finds OPS; size 5 in PRJ does not pass.
		assertEquals("[OPS]", projectsFound("project in projectsWhereNumberProperty(size, \">\", 9)").toString());
		assertTrue(validate("projectsWhereNumberProperty", "size").contains("expected '3' arguments but received '1'"));
	}

	@Test
	public void projectsWhereDateProperty() throws Exception {
		projectsWithProperties();
		// Only PRJ's date lies before the bound; four arguments are reported as one too many.
		assertEquals("[PRJ]", projectsFound("project in projectsWhereDateProperty(since, \"<\", \"2026/01/01\")").toString());
		assertTrue(validate("projectsWhereDateProperty", "since", "<", "2026/01/01", "x").contains("expected '3' arguments but received '4'"));
	}

	// ---------------------------------------------------------------- REST: GET /parser/check-expression

	private ParserCheckResult check(String expression, String type, String mode, String... more) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		// Only the expression is URL-encoded, since it holds quotes, braces and spaces; the other
		// values are sent as given.
		query.put("expression", java.net.URLEncoder.encode(expression, "UTF-8"));
		query.put("type", type);
		query.put("mode", mode);
		query.put("issues", "1");
		for (int i = 0; i < more.length; i += 2) {
			query.put(more[i], more[i + 1]);
		}
		javax.ws.rs.core.Response response = host.get("/parser/check-expression", query);
		// Every branch, including the error ones, answers with status 200 and reports failure
		// inside the result.
		assertEquals(200, response.getStatus());
		return (ParserCheckResult) response.getEntity();
	}

	@Test
	public void checkExpressionOfEachParserType() throws Exception {
		// Each row holds the parser type, the mode, a valid expression and a broken version of it.
		String[][] goodAndBad = {
				{"boolean", "condition", "%{00000} != \"\" AND {00026} > 0", "%{00000} != "},
				{"math", "validation", "{00026} + 1", "{00026} +"},
				{"textAdvanced", "post-function", "%{00000} + \"!\"", "%{00000} + "},
				{"issues", "condition", "subtasks()", "subtasks("},
				{"strings", "validation", "[\"a\", %{00000}]", "[\"a\", ]"}};
		for (String[] c : goodAndBad) {
			ParserCheckResult good = check(c[2], c[0], c[1]);
			assertEquals(c[0] + ": " + good.getErrorDetails(), "success", good.getError());
			assertEquals(c[0], good.getExpressionType());
			assertEquals(c[0], "parsing_error", check(c[3], c[0], c[1]).getError());
		}
		// The parsed expression replaces field codes with field names.
		assertEquals("%{Summary} != \"\" AND {Number of votes received} > 0", check("%{00000} != \"\" AND {00026} > 0", "boolean", "condition").getParsedExpression());
	}

	@Test
	public void checkExpressionOfTexts() throws Exception {
		ParserCheckResult basic = check("%{00000} by %{00005}", "textBasic", "post-function");
		assertEquals("success", basic.getError());
		assertEquals("%{Summary} by %{Reporter's full name}", basic.getParsedExpression());
		// The textMixed type evaluates the part inside {{{ }}}, so a dangling + there is a parsing
		// error.
		assertEquals("success", check("Summary: {{{%{00000} + \"!\"}}}", "textMixed", "validation").getError());
		assertEquals("parsing_error", check("Summary: {{{%{00000} +}}}", "textMixed", "validation").getError());
	}

	@Test
	public void checkExpressionOfJqlAndSettingRules() throws Exception {
		ParserCheckResult jql = check("project = \"%{00018}\" AND summary ~ \"%{00000}\"", "jql", "condition");
		assertEquals("success", jql.getError());
		// The sample-value rendering puts "Example" where each field reference was.
		assertEquals("project = \"Example\" AND summary ~ \"Example\"", jql.getParsedWithSampleValues());
		// Setting rules take a target field id; a rule with a broken condition fails to parse.
		assertEquals("success", check("[{00026} > 1]popular\n(.*)unknown", "settingRules", "post-function", "target", "1").getError());
		assertEquals("parsing_error", check("[{00026} >]popular", "settingRules", "post-function", "target", "1").getError());
	}

	@Test
	public void checkExpressionErrorBranches() throws Exception {
		// The stray @ fails at the lexical stage, before parsing.
		ParserCheckResult lexical = check("{00026} + 1 @", "math", "condition");
		assertEquals("lexical_error", lexical.getError());
		assertTrue(lexical.getErrorDetails(), lexical.getErrorDetails().startsWith("LEXICAL ERROR: "));
		// A null argument to toInteger passes the parse but is reported as unexpected_error.
		ParserCheckResult unexpected = check("toInteger(\"1\", null) > 1", "boolean", "condition");
		assertEquals("unexpected_error", unexpected.getError());
		ParserCheckResult jql = check("project = ", "jql", "condition");
		assertEquals("parsing_error", jql.getError());
		assertTrue(jql.getErrorDetails(), jql.getErrorDetails().contains("project = "));
		// A target field id that does not exist is reported as a parsing error.
		ParserCheckResult noTarget = check("[true]x", "settingRules", "condition", "target", "99999");
		assertEquals("parsing_error", noTarget.getError());
		assertTrue(noTarget.getErrorDetails().startsWith("Target field not found"));
	}

	// ---------------------------------------------------------------- schedules screen

	private boolean inSchedule(String dateTime) throws Exception {
		// Builds an inSchedule call on the "office" schedule in local time and returns its logical
		// value.
		return ParsingService.newParser(issue, "inSchedule(" + dateTime + ", \"office\", LOCAL)", 1, issue, new HashMap<String, Object>())
				.getLogicalValue();
	}

	@Test
	public void schedulesAdminAction() throws Exception {
		// A null command loads the screen's default view.
		String page = host.execute("SchedulesAdmin", null, new HashMap<String, String[]>());
		// The last form on the page is the one that adds a schedule: office, weekdays from 09:00
		// to 17:00.
		page = submit(page, "form:last-of-type", "scheduleName", "office", "scheduleDescription", "Office hours",
				"scheduleText", "mon-fri{09:00-17:00}");
		assertTrue(page, page.contains("value=\"office\"") && page.contains("mon-fri{09:00-17:00}"));
		// The first date is a Wednesday and falls inside office hours; the second is a Saturday
		// and does not.
		assertTrue(inSchedule("2025/12/17 10:00"));
		assertFalse(inSchedule("2025/12/20 10:00"));
		// Counting only office time from Friday 16:00 to Monday 10:00 gives 1 hour plus 1 hour,
		// that is 7200000 ms.
		assertEquals(2 * 3600000.0, ParsingService.newParser(issue, "timeDifference(2025/12/22 10:00, 2025/12/19 16:00, \"office\", LOCAL)",
				1, issue, new HashMap<String, Object>()).getMathValue(), 0);

		// The form whose action ends in removeSchedule.jspa removes the schedule, and the returned
		// page no longer names it.
		page = submit(page, "form[action$=removeSchedule.jspa]");
		assertFalse(page, page.contains("office"));
		// After removal, parsing a reference to the schedule must throw a ParseException naming
		// 'office'; reaching the next line means it was still found.
		try {
			inSchedule("2025/12/17 10:00");
			throw new AssertionError("a removed schedule is still found");
		} catch (ParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'office'"));
		}
	}
}
