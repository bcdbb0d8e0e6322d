package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

/**
 * Class to represent a "default" time stamp which represents all day/time
 * combinations. If the same level in the values of the schedule is used in both
 * a date list and this default time stamp, the date list should be preferred.
 * 
 */
public class DefaultYearLevelTS extends AbstractYearLevelTS implements
		SimpleTimeSpec, DefaultTS {

	public DefaultYearLevelTS() {
		// Weight 14 is the highest year-level weight in Schedule, so any other year-level spec
		// ranks ahead of this default.
		super(Schedule.WEIGTH_YEAR_LEVEL_DEFAULT);
	}

	@Override
	public boolean belongs(long timestamp, TimeZone timeZone) {
		// Matches every timestamp, so it acts as the catch-all at the year level.
		return true;
	}

	@Override
	public int compareTo(SimpleTimeSpec t) throws ScheduleUnexpectedError {
		/*
		 * This always return greater, since other SimpleTimeSpec takes preference
		 */
		return 1;
	}

}
