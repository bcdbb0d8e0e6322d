/*
 * Holds a month and day pair and matches timestamps whose calendar month and day of month, in the
 * given zone, equal both. A single int key, month*100+day, turns each MonthDay comparison into one
 * integer compare. Comparisons with a MonthDayInterval go to the interval and flip the sign.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Class to represent a date of the type MM/DD in the Schedules grammar
 * 
 */
public class MonthDay extends AbstractYearLevelTS implements SimpleTimeSpec {
	private final int month;
	private final int dayOfMonth;
	private final int value;

	public MonthDay(String monthString, String dayOfMonthString) throws ScheduleUnexpectedError, ParseException {
		month = parseMonth(monthString);
		dayOfMonth = parseDayOfMonth(dayOfMonthString, month);
				
		// For days below 100 the key keeps month-then-day order: month 2 day 15 gives 215, which
		// sorts below month 3 day 1 at 301.
		value = month*100 + dayOfMonth;
		stringValue = monthString + "/" + dayOfMonthString;
	}

	public int compareTo(MonthDay m) {
		return Integer.compare(value, m.getValue());
	}

	public int compareTo(MonthDayInterval monthDayInterval) {
		return monthDayInterval.compareTo(this) * (-1);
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

		return c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == dayOfMonth;
	}

	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}

	public int getValue() {
		return value;
	}
}
