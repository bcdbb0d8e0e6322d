package com.prirazo.jira.plugins.workflowToolbox.schedule;

import org.apache.log4j.Logger;

public class ScheduleToolbox {
	private static Logger log = Logger.getLogger(ScheduleToolbox.class);

	public static Double subtract(Double min, Double sus) {
		Double output = null;
		
		return output;
	}

	/**
	 * Retrieves a schedule by name
	 * 
	 * @param scheduleName schedule name
	 * @return schedule requested, null if that schedule is not found in the
	 *         plugin's settings
	 */
	public static Schedule getSchedule(String scheduleName) {
		return getSchedule(scheduleName, null);
	}

	/**
	 * Retrieves a schedule by name adding the specified terms to the
	 * stored schedule definition
	 * 
	 * @param scheduleName schedule name
	 * @param additionalTerms terms appended to the stored definition, may be null
	 * @return schedule requested, null if that schedule is not found in the
	 *         plugin's settings
	 */
	public static Schedule getSchedule(String scheduleName, String additionalTerms) {
		Schedule output = null;
		
		// The spec is rebuilt and reparsed on every call, extra terms included.
		ScheduleSpecification spec = PluginSettingForSchedules.getSchedule(scheduleName, additionalTerms);
		if (spec != null) {
			// Can still be null when the stored text fails to parse; only the not-found case is
			// logged.
			output = spec.getSchedule();
		} else {
			log.error("*** Schedule '" + scheduleName + "' not found.");
		}
		
		return output;
	}
}
