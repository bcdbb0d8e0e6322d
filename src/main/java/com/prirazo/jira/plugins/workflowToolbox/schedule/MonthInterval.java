/*
 * Holds a month range that may wrap past the end of the year. belongs treats low<=high as an
 * inclusive range and low>high as a wrapping one. compareTo returns -1 when this range lies wholly
 * before the other month or range, 1 when it lies wholly after, and 0 on any overlap.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Class to represent an interval MM-MM in the Schedules grammar
 */
public class MonthInterval extends AbstractYearLevelTS implements SimpleTimeSpec {
	private final int lowMonth;
	private final int highMonth;

	public MonthInterval(String lowMonthStr, String highMonthStr) throws ScheduleUnexpectedError, ParseException {
		lowMonth = parseMonth(lowMonthStr);
		highMonth = parseMonth(highMonthStr);
		stringValue = lowMonthStr + "-" + highMonthStr;
	}

	public int compareTo(MonthInterval monthInterval) {
		int output;
		// Bounds are compared as plain numbers here, without the wrap-around that belongs applies:
		// 2-4 against 5-7 gives -1, and 3-6 against 5-8 gives 0.
		if (highMonth < monthInterval.getLowMonth()) {
			output = -1;
		} else if (lowMonth > monthInterval.getHighMonth()) {
			output = 1;
		} else {
			output = 0;
		}
		return output;
	}

	public int compareTo(Month month) {
		int output;
		if (highMonth < month.getMonth()) {
			output = -1;
		} else if (lowMonth > month.getMonth()) {
			output = 1;
		} else {
			output = 0;
		}
		return output;
	}

	public int compareTo(SimpleTimeSpec t) {
		int output;
		if (t instanceof Month) {
			output = compareTo((Month) t);
		} else {
			output = compareTo((MonthInterval) t);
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
		
		int paramMonth = c.get(Calendar.MONTH);

		// For example, with low 10 and high 1, paramMonth 11 matches through lowMonth <=
		// paramMonth, 0 matches through paramMonth <= highMonth, and 5 matches neither.
		return (lowMonth <= highMonth && lowMonth <= paramMonth && paramMonth <= highMonth)
			|| (lowMonth > highMonth &&
					(lowMonth <= paramMonth || paramMonth <= highMonth));
	}

	public int getLowMonth() {
		return lowMonth;
	}

	public int getHighMonth() {
		return highMonth;
	}
}
