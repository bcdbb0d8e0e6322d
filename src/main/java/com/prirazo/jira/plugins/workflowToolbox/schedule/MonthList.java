package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Class to represent a list of intervals MM-MM and months in the Schedules
 * grammar
 */
public class MonthList extends AbstractYearLevelTS implements ComposedTimeSpec {
	
	public MonthList() {
		// Weight 13 sits after month-day interval lists (12) and before the year-level default
		// (14).
		super(Schedule.WEIGTH_YEAR_LEVEL_MONTH_LIST);
	}

	/**
	 * Single months and month intervals share one list.
	 */
	public void add(Month month) throws ParseException, ScheduleUnexpectedError {
		addComponent(month);
	}

	public void add(MonthInterval monthInterval) throws ParseException, ScheduleUnexpectedError {
		addComponent(monthInterval);
	}
}
