package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Class to represent a list of dates of the type MM/DD in the Schedules
 * grammar
 * 
 */
public class MonthDayList extends AbstractYearLevelTS implements ComposedTimeSpec {
	
	public MonthDayList() {
		// Weight 10 is the lowest year-level weight defined in Schedule.
		super(Schedule.WEIGTH_YEAR_LEVEL_MONTH_DAY_LIST);
	}

	public void add(MonthDay monthDay) throws ParseException, ScheduleUnexpectedError {
		addComponent(monthDay);
	}
}
