/*
 * Holds one month and matches a timestamp when its calendar month, in the given zone, equals it.
 * It compares numerically with another Month, and with a MonthInterval by flipping the interval's
 * result.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Class to represent a month
 * 
 */
public class Month extends AbstractYearLevelTS implements SimpleTimeSpec {
	private final int month;

	public Month(String month) throws ScheduleUnexpectedError {
		this.month = parseMonth(month);
		stringValue = month;
	}

	public int compareTo(Month m) {
		return Integer.compare(month, m.getMonth());
	}

	public int compareTo(MonthInterval monthInterval) {
		return monthInterval.compareTo(this) * (-1);
	}

	@Override
	public boolean belongs(long timestamp, TimeZone timeZone) {
		/*
		 * GregorianCalendar uses the system's default time zone if the specified
		 * time zone receives null value
		 */
		GregorianCalendar c = new GregorianCalendar(timeZone);
		c.setTimeInMillis(timestamp);

		// Calendar.MONTH counts January as 0; the parsed value is compared with it unchanged.
		return c.get(Calendar.MONTH) == month;
	}

	@Override
	public int compareTo(SimpleTimeSpec t) {
		int output;
		if (t instanceof Month) {
			output = compareTo((Month) t);
		} else {
			// Anything that is not a Month is cast to MonthInterval, so any other SimpleTimeSpec
			// throws ClassCastException here.
			output = compareTo((MonthInterval) t);
		}
		return output;
	}

	public int getMonth() {
		return month;
	}
}
