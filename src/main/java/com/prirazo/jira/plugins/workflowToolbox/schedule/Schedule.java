package com.prirazo.jira.plugins.workflowToolbox.schedule;

import com.atlassian.jira.issue.Issue;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.util.TimeZone;

import org.apache.log4j.Logger;

public class Schedule extends AbstractTimeSpec {
    private static Logger log = Logger.getLogger(Schedule.class);

	/**
	 * Defines weights for the default grammars.
	 * First digit identifies the level.
	 */
	// Global descriptors
	public static final int WEIGTH_GLOBAL_LEVEL_DATE_LIST = 0;
	/**
	 * Within each level the default descriptor has the highest weight of that level.
	 */
	public static final int WEIGTH_GLOBAL_LEVEL_DATE_INTERVAL_LIST = 1;
	public static final int WEIGTH_GLOBAL_LEVEL_YEAR_LIST = 2;
	public static final int WEIGTH_GLOBAL_LEVEL_DEFAULT_TS = 3;
	// Year level descriptors
	public static final int WEIGTH_YEAR_LEVEL_MONTH_DAY_LIST = 10;
	public static final int WEIGTH_YEAR_LEVEL_MONTH_DAY_INTERVAL_LIST = 12;
	public static final int WEIGTH_YEAR_LEVEL_MONTH_LIST = 13;
	public static final int WEIGTH_YEAR_LEVEL_DEFAULT = 14;
	// Month descriptors
	public static final int WEIGTH_MONTH_LEVEL_DAY_OF_MONTH_LIST = 20;
	public static final int WEIGTH_MONTH_LEVEL_DEFAULT = 22;
	// Week level descriptors
	public static final int WEIGTH_WEEK_LEVEL_DAY_OF_WEEK_LIST = 30;
	public static final int WEIGTH_WEEK_LEVEL_DEFAULT = 31;
	// Day level descriptors
	public static final int WEIGTH_DAY_LEVEL_TIME_INTERVAL_LIST = 40;

	private TimeZone timeZone;

	/**
	 * Creates a new schedule object, assuming that the timestamps that it will be
	 * asked whether they belong to the schedule are in the local timezone
	 */
	public Schedule() {
		// The schedule itself carries the lowest global weight, 0.
		super(WEIGTH_GLOBAL_LEVEL_DATE_LIST);
		// Local time zone is used with no session issue, and unlike the other constructors the
		// result is not checked for null.
		timeZone = WorkflowToolbox.getTimeZone("LOCAL", null);		
	}

	/**
	 * Create a Schedule with the indicated timeZoneID
	 * 
	 * @param timeZoneId
	 * @param sesionIssue
	 * @throws ParseException
	 */
	public Schedule(String timeZoneId, Issue sesionIssue) throws ParseException {
		super(WEIGTH_GLOBAL_LEVEL_DATE_LIST);

		timeZone = WorkflowToolbox.getTimeZone(timeZoneId, sesionIssue);
		if (timeZone == null) {
			// A null time zone means the id was not recognised, so it is reported as a parse error
			// like a syntax problem.
			throw new ParseException("String '"+timeZoneId+"' is not a valid timezone ID.");
		}
	}

	/**
	 * Assigns timestamp specification of a scope to this schedule
	 * 
	 * @throws ScheduleUnexpectedError
	 */
	public void addToScope(AbstractGlobalLevelTS abstractScope) throws ParseException, ScheduleUnexpectedError {
		addTStoScope(abstractScope);
	}

	/**
	 * Sets the Timezone of a Schedule.
	 */
	public void setTimeZone(String timeZoneId, Issue sesionIssue) throws ParseException {

		timeZone = WorkflowToolbox.getTimeZone(timeZoneId, sesionIssue);
		if (timeZone == null) {
			throw new ParseException("String '"+timeZoneId+"' is not a valid timezone ID.");
		}
	}

}
