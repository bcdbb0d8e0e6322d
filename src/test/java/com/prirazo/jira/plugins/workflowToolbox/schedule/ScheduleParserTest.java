/*
 * Builds schedules from text through ScheduleSpecification and queries them at UTC instants parsed
 * by at. schedule requires a syntax check of "OK" and returns the schedule, while syntaxCheck
 * requires that no schedule was built and returns the error text. updateSchedule drives
 * SchedulesAdminAction with request parameters, so storing schedules and reading them back through
 * ScheduleToolbox are covered too. Most tests pair a term that takes precedence with a broader
 * fallback term and probe instants on either side of it.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

import standin.InMemoryJira;
import webwork.action.ServletActionContext;

/**
 * Schedules built from text by ScheduleParser, through ScheduleSpecification as the plug-in does.
 * December 2025: Mon 15, Wed 17, Fri 19, Sat 20, Mon 22, Wed 24, Thu 25.
 */
public class ScheduleParserTest {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * One hour in milliseconds, the unit dateDifference and addTimeToDate work in.
	 */
	private static final long H = 3600 * 1000;

	private static long at(String dateTime) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Parsing in UTC makes the instants independent of the server's default time zone, which
		// one test changes.
		format.setTimeZone(UTC);
		return format.parse(dateTime).getTime();
	}

	private static Schedule schedule(String text) {
		ScheduleSpecification spec = new ScheduleSpecification("s", "", text);
		assertEquals("OK", spec.getSyntaxCheck());
		return spec.getSchedule();
	}

	private static String syntaxCheck(String text) {
		ScheduleSpecification spec = new ScheduleSpecification("s", "", text);
		// A text with an error yields no schedule, only its message.
		assertNull(spec.getSchedule());
		return spec.getSyntaxCheck();
	}

	/**
	 * Runs the admin action's updateSchedule command with these request parameters.
	 */
	private static void updateSchedule(String... namesAndValues) throws Exception {
		final Map<String, String> parameters = new HashMap<String, String>();
		// Arguments are read as name and value pairs; an odd count fails on the missing value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			parameters.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		// The proxy answers getParameter from the map and returns null for every other method, so
		// any parameter not given reads as null.
		ServletActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(ScheduleParserTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getParameter") ? parameters.get(args[0]) : null));
		new SchedulesAdminAction().doUpdateSchedule();
	}

	@Test
	public void adminActionStoresScheduleAndReportsOverlap() throws Exception {
		// Installs a fresh in-memory host, after which the stored list is read by position with
		// office first.
		InMemoryJira.install();
		updateSchedule("scheduleName", "office", "scheduleDescription", "", "scheduleText", "mon-fri{09:00-17:00}");
		// wed{10:00-11:00} overlaps the Wednesday hours already covered by mon-fri, so this
		// schedule is stored with an error.
		updateSchedule("scheduleName", "bad", "scheduleDescription", "", "scheduleText", "mon-fri{09:00-17:00}; wed{10:00-11:00}");
		List<ScheduleSpecification> stored = new SchedulesAdminAction().getSchedules();
		assertEquals("OK", stored.get(0).getSyntaxCheck());
		assertTrue(stored.get(1).getSyntaxCheck().startsWith("PARSING ERROR: Overlaped"));
		assertTrue(ScheduleToolbox.getSchedule("office").isInScope(at("2025-12-17 10:00"), UTC));
		// A schedule stored with an error cannot be looked up by name.
		assertNull(ScheduleToolbox.getSchedule("bad"));
	}

	@Test
	public void scheduleStoredWithoutTextIsEmpty() throws Exception {
		InMemoryJira.install();
		// No scheduleText is given, so the action reads null text; the schedule is stored as OK
		// but is never in scope.
		updateSchedule("scheduleName", "none", "scheduleDescription", "");
		assertEquals("OK", new SchedulesAdminAction().getSchedules().get(0).getSyntaxCheck());
		assertFalse(ScheduleToolbox.getSchedule("none").isInScope(at("2025-12-17 10:00"), UTC));
	}

	@Test
	public void weekAndDayLevels() throws Exception {
		Schedule s = schedule("mon-fri{09:00-17:00}");
		assertTrue(s.isInScope(at("2025-12-17 10:00"), UTC));
		// End times are exclusive, so 17:00 is out.
		assertFalse(s.isInScope(at("2025-12-17 17:00"), UTC));
		// 20 December is a Saturday.
		assertFalse(s.isInScope(at("2025-12-20 10:00"), UTC));
	}

	@Test
	public void dayLevelAloneAndOvernight() throws Exception {
		// A range whose end comes before its start runs across midnight.
		Schedule s = schedule("22:00-06:00");
		assertTrue(s.isInScope(at("2025-12-20 23:00"), UTC));
		assertTrue(s.isInScope(at("2025-12-21 05:59"), UTC));
		assertFalse(s.isInScope(at("2025-12-21 12:00"), UTC));
	}

	@Test
	public void globalLevelDatesWinOverWeekDays() throws Exception {
		// Date terms take precedence over the weekday term: 24 December is limited to 09:00 to
		// 13:00, and the range from 29 December to 2 January has no block, so it is out entirely.
		Schedule s = schedule("2025/dec/24{09:00-13:00}; 2025/12/29-2026/01/02; mon-fri{09:00-17:00}");
		assertTrue(s.isInScope(at("2025-12-24 10:00"), UTC));
		assertFalse(s.isInScope(at("2025-12-24 14:00"), UTC));
		assertFalse(s.isInScope(at("2025-12-30 10:00"), UTC));
		// The 23rd is a Tuesday that no date term covers, so the weekday term applies.
		assertTrue(s.isInScope(at("2025-12-23 16:00"), UTC));
	}

	@Test
	public void dateLiteralsKeepTheirDayOnAServerWestOfGreenwich() throws Exception {
		TimeZone server = TimeZone.getDefault();
		// The server zone is moved behind UTC, and the finally block restores it so later tests
		// are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Schedule s = schedule("2025/12/29; mon-fri{09:00-17:00}");
			// 29 December, a Monday, stays excluded as the literal names it, and 30 December is an
			// ordinary weekday.
			assertFalse(s.isInScope(at("2025-12-29 10:00"), UTC));
			assertTrue(s.isInScope(at("2025-12-30 10:00"), UTC));
		} finally {
			TimeZone.setDefault(server);
		}
	}

	@Test
	public void globalLevelYears() throws Exception {
		// Each year term holds its own block: 2025 has 09:00 to 17:00 on weekdays, and 2026 to
		// 2027 has 09:00 to 15:00 Monday to Thursday.
		Schedule s = schedule("2025{mon-fri{09:00-17:00}}; 2026-2027{mon-thu{09:00-15:00}}");
		assertTrue(s.isInScope(at("2025-12-19 16:00"), UTC));
		// 2 January 2026 is a Friday, outside mon-thu.
		assertFalse(s.isInScope(at("2026-01-02 10:00"), UTC));
		// 1 January 2026 is a Thursday, and no term removes it.
		assertTrue(s.isInScope(at("2026-01-01 14:00"), UTC));
		// No term covers 2028, so nothing in it is in scope.
		assertFalse(s.isInScope(at("2028-01-04 10:00"), UTC));
	}

	@Test
	public void yearLevelMonthsAndMonthDays() throws Exception {
		// Month and month-day terms take precedence over the final weekday term.
		Schedule s = schedule("jul-aug{mon-fri{08:00-15:00}}; dec/25; dec/24-jan/06{10:00-14:00}; mon-fri{09:00-18:00}");
		// 7 July 2025 is a Monday: July uses 08:00 to 15:00, so 16:00 is out even though mon-fri
		// would allow it.
		assertFalse(s.isInScope(at("2025-07-07 16:00"), UTC));
		// June has no month term, so the weekday fallback running to 18:00 applies.
		assertTrue(s.isInScope(at("2025-06-02 16:00"), UTC));
		// dec/25 without a block removes the whole day.
		assertFalse(s.isInScope(at("2025-12-25 11:00"), UTC));
		// 27 December is a Saturday inside dec/24-jan/06, whose 10:00 to 14:00 block applies
		// whatever the weekday.
		assertTrue(s.isInScope(at("2025-12-27 13:00"), UTC));
		// 26 December is a Friday in the same range, and 15:00 is past its 14:00 end.
		assertFalse(s.isInScope(at("2025-12-26 15:00"), UTC));
	}

	@Test
	public void monthLevelDaysOfMonth() throws Exception {
		Schedule s = schedule("1-15{mon-fri{09:00-13:00}}; mon-fri{09:00-17:00}");
		// Day 15 falls inside 1-15, so both ends of the range are inclusive and the 13:00 limit
		// applies.
		assertFalse(s.isInScope(at("2025-12-15 14:00"), UTC));
		// The 16th is outside 1-15, so the fallback's 17:00 end applies.
		assertTrue(s.isInScope(at("2025-12-16 14:00"), UTC));
	}

	@Test
	public void termsWithoutSemicolonAndComment() throws Exception {
		// Capitalised day names, an hour without a leading zero, terms separated only by a space
		// and a trailing # comment are all accepted.
		Schedule s = schedule("MON-FRI{9:00-17:00} sat{10:00-12:00} # weekend");
		assertTrue(s.isInScope(at("2025-12-20 11:00"), UTC));
		assertFalse(s.isInScope(at("2025-12-21 11:00"), UTC));
	}

	@Test
	public void dateDifferenceCountsScheduleTimeOnly() throws Exception {
		Schedule s = schedule("mon-fri{09:00-17:00}");
		// Friday 16:00 to Monday 10:00 holds one hour on each side of the weekend; the later
		// instant goes first for a positive result, and swapping the arguments gives -2 hours.
		assertEquals(2 * H, s.dateDifference(at("2025-12-22 10:00"), at("2025-12-19 16:00"), UTC));
		assertEquals(-2 * H, s.dateDifference(at("2025-12-19 16:00"), at("2025-12-22 10:00"), UTC));
	}

	@Test
	public void addTimeToDateSkipsTimeOutOfSchedule() throws Exception {
		Schedule s = schedule("mon-fri{08:00-14:00, 15:00-18:00}");
		// From Friday 13:00 the five hours are 1 before 14:00, 3 from 15:00 to 18:00 and the last
		// from 08:00 on Monday, ending at 09:00, with the 14:00 to 15:00 gap skipped.
		assertEquals(at("2025-12-22 09:00"), s.addTimeToDate(at("2025-12-19 13:00"), 5 * H, UTC));
		// A negative amount walks back through the same intervals to Friday 13:00.
		assertEquals(at("2025-12-19 13:00"), s.addTimeToDate(at("2025-12-22 09:00"), -5 * H, UTC));
	}

	@Test
	public void nextTime() throws Exception {
		Schedule s = schedule("mon-fri{09:00-17:00}");
		// From Saturday noon the next in-scope instant is Monday's 09:00 start.
		assertEquals(at("2025-12-22 09:00"), s.nextTime(at("2025-12-20 12:00"), UTC));
		// An instant already in scope is returned as it is.
		assertEquals(at("2025-12-19 12:00"), s.nextTime(at("2025-12-19 12:00"), UTC));
	}

	@Test
	public void blockOfWiderLevelIsRejected() {
		// A month-day term cannot be nested in a weekday block.
		assertTrue(syntaxCheck("mon{dec/25}").startsWith("PARSING ERROR: 'dec/25' cannot be inside"));
	}

	@Test
	public void malformedTexts() {
		// A missing closing brace is reported by the parser, 24:00 is rejected as a time, and
		// "monday" is no token, so that error is lexical.
		assertTrue(syntaxCheck("mon-fri{09:00-17:00").startsWith("PARSING ERROR: Encountered"));
		assertTrue(syntaxCheck("24:00-25:00").startsWith("PARSING ERROR: 24:00 is not a valid time"));
		assertTrue(syntaxCheck("monday").startsWith("LEXICAL ERROR"));
	}
}
