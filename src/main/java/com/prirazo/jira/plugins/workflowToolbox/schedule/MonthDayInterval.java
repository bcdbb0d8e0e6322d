package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Class to represent an interval MM/DD - MM/DD in the Schedules grammar
 * 
 */
public class MonthDayInterval extends AbstractYearLevelTS implements SimpleTimeSpec {
	private final MonthDay lowMonthDay;
	private final MonthDay highMonthDay;
	private final int lowMonthDayValue;
	private final int highMonthDayValue;
	private final IntervalType intervalType;

	public MonthDayInterval(MonthDay lowMonthDay, MonthDay highMonthDay) throws ParseException {
		this.lowMonthDay = lowMonthDay;
		this.highMonthDay = highMonthDay;
		
		// Cached once so belongs compares plain ints instead of calling the MonthDay getters each
		// time.
		lowMonthDayValue = lowMonthDay.getValue();
		highMonthDayValue = highMonthDay.getValue();

		/*
		 * An interval is inverted if the lower month/day is bigger than the higher one
		 */
		if (this.lowMonthDay.compareTo(highMonthDay)<=0) {
			intervalType = IntervalType.NORMAL;
		} else {
			intervalType = IntervalType.INVERTED;
		}
		stringValue = lowMonthDay.toString() + "-" + highMonthDay.toString();
	}

	public int compareTo(MonthDayInterval monthDayInterval) {
		/*
		 * This method checks for collision among normal intervals
		 */
		int output;
		// -1 means this interval ends before the other starts and 1 means it starts after the
		// other ends. Anything else, including shared endpoints, counts as an overlap and returns
		// 0.
		if (highMonthDay.compareTo(monthDayInterval.getLowMonthDay()) < 0) {
			output = -1;
		} else if (lowMonthDay.compareTo(monthDayInterval.getHighMonthDay()) > 0) {
			output = 1;
		} else {
			output = 0;
		}
		return output;
	}

	public int compareTo(MonthDay monthDay) {
		int output;
		// Same scheme against a single date: 0 means the date lies within the limits, both ends
		// included.
		if (highMonthDay.compareTo(monthDay) < 0) {
			output = -1;
		} else if (lowMonthDay.compareTo(monthDay) > 0) {
			output = 1;
		} else {
			output = 0;
		}
		return output;
	}

	public int compareTo(SimpleTimeSpec t) {
		int output;
		if (t instanceof MonthDay) {
			output = compareTo((MonthDay) t);
		} else {
			output = compareTo((MonthDayInterval) t);
		}
		return output;
	}

	@Override
	public boolean belongs(long timestamp, TimeZone timeZone) {
		/*
		 * GregorianCalendar uses the system's default time zone if the specified
		 * time zone receives null value
		 */
		GregorianCalendar c = new GregorianCalendar(timeZone);
		c.setTimeInMillis(timestamp);
		
		// Built exactly like MonthDay.getValue so it compares directly with the cached limits.
		int paramValue = c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH);

		// An inverted interval wraps around the year end: low 1120 and high 210 match values from
		// 1120 upward or up to 210.
		return (intervalType == IntervalType.NORMAL &&
				lowMonthDayValue <= paramValue && paramValue <= highMonthDayValue)
			|| (intervalType == IntervalType.INVERTED &&
					(lowMonthDayValue <= paramValue || paramValue <= highMonthDayValue));
	}

	public MonthDay getLowMonthDay() {
		return lowMonthDay;
	}

	public MonthDay getHighMonthDay() {
		return highMonthDay;
	}
}
