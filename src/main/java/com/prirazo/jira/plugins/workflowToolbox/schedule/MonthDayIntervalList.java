package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Class to represent a list of intervals MM/DD-MM/DD in the Schedules grammar
 * 
 */
public class MonthDayIntervalList extends AbstractYearLevelTS implements ComposedTimeSpec {
	public MonthDayIntervalList() {
		// Weight 12 places this list between month-day lists (10) and month lists (13).
		super(Schedule.WEIGTH_YEAR_LEVEL_MONTH_DAY_INTERVAL_LIST);
	}
	
	public void add(MonthDayInterval monthDayInterval) throws ParseException, ScheduleUnexpectedError {
		addComponent(monthDayInterval);
	}
}
