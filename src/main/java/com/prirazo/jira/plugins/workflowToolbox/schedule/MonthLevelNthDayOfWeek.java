package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

/**
 * Class to represent the n-th occurrence of a week day within a month.
 * Not supported yet: it never matches any timestamp.
 *
 */
public class MonthLevelNthDayOfWeek extends AbstractMonthLevelTS implements SimpleTimeSpec {

	@Override
	public int compareTo(SimpleTimeSpec t) throws ScheduleUnexpectedError {
		// Always reports equal, so it is never ordered before or after another spec.
		return 0;
	}

	@Override
	public boolean belongs(long timestamp, TimeZone timeZone) {
		return false;
	}

}
