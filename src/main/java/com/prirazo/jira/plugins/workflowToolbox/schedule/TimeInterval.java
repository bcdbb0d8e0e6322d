package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

/**
 * TimeIntervals represent two hours from the entire day scope joined by an
 * hyphen sign
 * <p>
 * The parts of the literal must represent an actual time value
 * (24 hours notation) with the HH:MM format (HH stands for one or two digits in
 * the range 0-9 and MM stands for two digits).
 * <p>
 * The possible formats for this TimeInterval are:
 * <ul>
 * <li>H:M-H:M</li><br>
 * When start and end hours are the same, the interval describes the whole
 * day
 * <li>HH:M-HH:M</li>
 * <li>H:MM-H:MM</li><br>
 * Concrete examples are "7:04-13:59", "17:38-23:50", "9:59-10:00", "20:30-4:15"
 * </ul>
 * <p>
 */
public class TimeInterval extends AbstractDayLevelTS implements SimpleTimeSpec
{
    // Instance fields
    private final Time lowTime;
    private final Time highTime;
    private final IntervalType intervalType;

    /**
     * Constructor. Receives both ends of the time interval as strings
     * 
     * @param lowTime string representation of the interval start
     * @param highTime string representation of the interval end
     * @throws ParseException //
     */
    public TimeInterval(String lowTime, String highTime) throws ParseException
    {
        this.lowTime = parseTimeLiteral(lowTime);
        this.highTime = parseTimeLiteral(highTime);
        // Equal ends give WHOLE. A lower start gives NORMAL. A higher start gives INVERTED, which
        // wraps past midnight, for example 20:30-4:15.
        if (this.lowTime.getTimeValue() == this.highTime.getTimeValue())
        {
            this.intervalType = IntervalType.WHOLE;
        } else if (this.lowTime.compareTo(this.highTime) <= 0)
        {
            this.intervalType = IntervalType.NORMAL;
        } else
        {
            this.intervalType = IntervalType.INVERTED;
        }
        // Keeps the literals as written, not the parsed form.
        this.stringValue = lowTime + "-" + highTime;
    }

    private int compareTo(TimeInterval param)
    {
        // -1 if input parameter is located in the future, zero if input
        // parameter is included in the scope, 1
        // if input parameter is located in past.
        int output;

        // Only the raw start and end values are compared, so touching intervals such as 9:00-10:00
        // against 10:00-11:00 give -1. Any overlap gives 0.
        if (this.highTime.compareTo(param.getLowTime()) <= 0 && (this.highTime.compareTo(param.getHighTime()) < 0))
        {
            output = -1;
        } else if (this.lowTime.compareTo(param.getHighTime()) >= 0 && (this.highTime.compareTo(param.getHighTime()) > 0))
        {
            output = 1;
        } else
        {
            output = 0;
        }
        return output;
    }

    private int compareTo(Time param)
    {
        // -1 if input parameter is located in the future, zero if input
        // parameter is included in the scope, 1
        // if input parameter is located in past.
        int output;

        // Here both ends count as inside, so the high end compares as 0.
        if (this.highTime.compareTo(param) < 0)
        { // Future
            output = -1;
        } else if (this.lowTime.compareTo(param) > 0)
        { // Past
            output = 1;
        } else
        { // Belongs
            output = 0;
        }
        return output;
    }

    @Override
    public int compareTo(SimpleTimeSpec parameter)
    {
        // -1 if input parameter is located in the future, zero if input parameter is included in the scope, 1
        // if input parameter is located in past.
        int output;
        // WHOLE covers the whole day, so every parameter compares as included.
        if (this.intervalType == IntervalType.WHOLE)
        {
            output = 0;
        } else if (parameter instanceof TimeInterval)
        {
            output = compareTo((TimeInterval) parameter);
        } else
        {
            output = compareTo((Time) parameter);
        }
        return output;
    }

    @Override
    public boolean belongs(long instant, TimeZone timeZone)
    {
        boolean output;
        Time tim = new Time(instant, timeZone);
        // NORMAL means low <= t < high. INVERTED means t >= low or t < high, so 20:30-4:15 holds
        // 23:00 and 3:00 but not 12:00.
        output = (this.intervalType == IntervalType.WHOLE) ||
                (this.intervalType == IntervalType.NORMAL && this.lowTime.compareTo(tim) <= 0 && this.highTime.compareTo(tim) > 0)
                ||
                (this.intervalType == IntervalType.INVERTED && (this.lowTime.compareTo(tim) <= 0 || this.highTime.compareTo(tim) > 0));
        return output;
    }

    // Getters and setters
    public Time getLowTime()
    {
        return lowTime;
    }

    public Time getHighTime()
    {
        return highTime;
    }

}
