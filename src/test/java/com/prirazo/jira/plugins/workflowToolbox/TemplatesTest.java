/*
 * Renders the Velocity screens of every workflow module through the host, checks that posting the
 * edit form back gives the same args, and searches the output for references Velocity left
 * unrendered. setUp creates a user, a project, issue types, a status, a resolution, a link type, a
 * group, a role, a cascading select field and a workflow, so forms that list such items have
 * something to show. The round-trip test checks how ticked boxes and selects are collapsed into
 * stored args. The schedules test posts through the admin action and parses the page it returns.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Before;
import org.junit.Test;

import standin.JiraHost;
import standin.JobTestSupport;
import standin.Values;

/** The Velocity templates of the descriptor, rendered and posted through the host as Jira's screens use them. */
public class TemplatesTest {

	/** A reference Velocity left as written: the context had no such value. */
	private static final Pattern UNRENDERED = Pattern.compile("\\$!?\\{?[a-zA-Z]");

	private JiraHost host;
	private Project project;
	private Values.IssueTypeImpl task;
	private Values.IssueTypeImpl subtask;
	private Values.StatusImpl open;
	private Values.LinkType blocks;

	@Before
	public void setUp() throws Exception {
		host = new JiraHost();
		Values.User admin = host.jira.addUser("admin", "Ada Admin", "admin@example.com");
		host.jira.setLoggedInUser(admin);
		project = host.jira.addProject("PRJ", "Project", admin);
		task = host.jira.addIssueType("Task", false);
		subtask = host.jira.addIssueType("Sub-task", true);
		open = host.jira.addStatus("Open", "new");
		host.jira.addResolution("Done");
		blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
		host.jira.addGroup("developers", admin);
		host.jira.addRole("Developers");
		host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect", "Region");
		host.addWorkflow("Flow", project, "Open", "Go", "Done");
	}

	/** Every workflow module: the add form renders and posts; the edit form (posting the same args back) and the view render from them. */
	@Test
	public void everyWorkflowModuleRendersItsScreens() {
		List<String> failures = new ArrayList<String>();
		for (JiraHost.Module m : host.modules.values()) {
			try {
				// Only modules whose kind starts with workflow- have add, edit and view screens to
				// check.
				if (m.kind.startsWith("workflow-")) {
					// Posting an empty add form gives the default args, and the edit and view
					// screens are then rendered from them.
					Map<String, String> args = host.post(m.name, Collections.<String, String>emptyMap());
					String screens = host.render(m.name, "input-parameters", null) + host.render(m.name, "edit-parameters", args)
							+ host.render(m.name, "view", args);
					// Posting the stored args back through the edit form must yield equal args;
					// any difference is recorded as a failure.
					if (!args.equals(host.post(m.name, args, Collections.<String, String>emptyMap()))) {
						failures.add(m.name + ": the edit form posts other args than " + args);
					}
					// A match is a $ or $! reference, optionally braced, followed by a letter, as
					// in $!{name}.
					Matcher unrendered = UNRENDERED.matcher(screens);
					if (unrendered.find()) {
						// Up to 40 characters from the match are kept to show where the reference
						// sits.
						failures.add(m.name + ": " + screens.substring(unrendered.start(), Math.min(screens.length(), unrendered.start() + 40)));
					}
				}
			} catch (RuntimeException e) {
				// Exceptions are recorded per module, so one failing module does not hide the
				// others.
				failures.add(m.name + ": " + e);
			}
		}
		assertTrue(String.join("\n", failures), failures.isEmpty());
	}

	/** Posts the add form filled in, checks the edit form posts the same args back and returns them. */
	private Map<String, String> roundTrip(String key, String... filledIn) {
		Map<String, String> args = JobTestSupport.configure(host, key, filledIn);
		// The module key is the assertion message, and the edit form must post back exactly the
		// args of the add form.
		assertEquals(key, args, host.post(key, args, Collections.<String, String>emptyMap()));
		return args;
	}

	@Test
	public void conditionValidatorAndPostFunctionRoundTrip() {
		// Checkboxes are sent as name_id with the value on.
		Map<String, String> condition = roundTrip("allowed-subtasks-condition", "issueType_" + subtask.getId(), "on",
				"status_" + open.getId(), "on", "resolution_UNRESOLVED", "on", "minSubtasks", "1");
		// The ticked ids are stored under plain keys such as issueTypes and statuses.
		assertEquals(subtask.getId(), condition.get("issueTypes"));
		assertEquals(open.getId(), condition.get("statuses"));
		assertEquals("UNRESOLVED", condition.get("resolutions"));
		assertEquals("1", condition.get("minSubtasks"));

		Map<String, String> validator = roundTrip("if-matches-regexp-validator", "typeOfInput", "parsed_text",
				"textToBeParsed", "%{00000}", "regularExpression", "[A-Z].*", "failureMessage", "Capital \"first\"");
		assertEquals("parsed_text", validator.get("typeOfInput"));
		assertEquals("[A-Z].*", validator.get("regularExpression"));
		// Quotes in the failure message survive the round trip unchanged.
		assertEquals("Capital \"first\"", validator.get("failureMessage"));
		assertTrue(host.render("if-matches-regexp-validator", "view", validator).contains("[A-Z].*"));

		Map<String, String> function = roundTrip("issue-link-creator-function", "selectedIssueLinkType", "outward_" + blocks.getId(),
				"typeOfInput", "jql", "jqlQuery", "project = PRJ");
		// The select value outward_<id> is stored as a separate outward link type id.
		assertEquals(String.valueOf(blocks.getId()), function.get("selectedOutwardIssueLinkTypeId"));
		assertEquals("jql", function.get("typeOfInput"));
		assertEquals("project = PRJ", function.get("jqlQuery"));
	}

	/** The schedules screen: a form per stored schedule, numbered for removal, with the parse error of one that does not parse. */
	@Test
	public void schedulesViewShowsEachScheduleAndItsParseError() throws Exception {
		String page = null;
		// The night schedule has no end time, so it does not parse, yet it is still stored.
		for (String[] schedule : new String[][] {{"office", "mon-fri{09:00-17:00}"}, {"night", "mon-fri{22:00-"}}) {
			Map<String, String[]> form = new HashMap<String, String[]>();
			form.put("scheduleName", new String[] {schedule[0]});
			form.put("scheduleDescription", new String[] {""});
			form.put("scheduleText", new String[] {schedule[1]});
			// Each post returns the schedules page, and only the last one is kept.
			page = host.execute("SchedulesAdmin", "updateSchedule", form);
		}
		Document html = Jsoup.parse(page);
		// The two stored names are followed by one empty name input.
		assertEquals("[office, night, ]", html.select("input[name=scheduleName]").eachAttr("value").toString());
		// Row numbers start at 1, one per stored schedule.
		assertEquals("[1, 2]", html.select("input[name=rowNumber]").eachAttr("value").toString());
		assertFalse(html.select("form").get(0).text().contains("Error"));
		// The first form carries no error, while the third shows the parse error.
		assertTrue(html.select("form").get(2).text().contains("Error: PARSING ERROR"));
	}
}
