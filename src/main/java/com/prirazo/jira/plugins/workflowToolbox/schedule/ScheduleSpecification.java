/*
 * Pairs a stored schedule's name, description and text with the result of parsing that text once,
 * in the constructor. syntaxCheck is "OK" or an error prefixed by its kind, and schedule stays
 * null after a caught error.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

public class ScheduleSpecification {

	private final String name;
	private final String description;
	private final String text;
	private String syntaxCheck;
	private Schedule schedule = null;

	public ScheduleSpecification(String name, String description, String text) {
		// Only the name is trimmed, and a null name throws here.
		this.name = name.trim();
		this.description = description;
		this.text = text;

		ScheduleParser scheduleParser = new ScheduleParser(text);
		syntaxCheck = "OK";
		try {
			schedule = scheduleParser.Schedule();
		} catch (TokenMgrError e) {
			syntaxCheck = "LEXICAL ERROR: " + e.getMessage();
		} catch (ParseException e) {
			syntaxCheck = "PARSING ERROR: " + e.getMessage();
		} catch (ScheduleUnexpectedError e) {
			syntaxCheck = "UNEXPECTED ERROR: " + e.getMessage() + " \n. Please notify the issue at "
					+ "https://support.example/servicedesk/customer/portal/2";
		}
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getSyntaxCheck() {
		return syntaxCheck;
	}

	public String getText() {
		return text;
	}

	public Schedule getSchedule() {
		return schedule;
	}

}
