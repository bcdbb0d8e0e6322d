/*
 * Checked exception that carries only a message; ScheduleSpecification reports it as an unexpected
 * error.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

public class ScheduleUnexpectedError extends Exception {
	private static final long serialVersionUID = 1L;

	public ScheduleUnexpectedError(String message) {
		super(message);
	}
}
