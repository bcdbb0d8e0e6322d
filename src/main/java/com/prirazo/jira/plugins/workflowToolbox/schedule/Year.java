package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Year extends AbstractGlobalLevelTS implements SimpleTimeSpec {

  // Object fields

  /**
   * Year as int
   */
  private final int year;

  public Year(String year) throws ParseException {
    this.year = parseYear(year);
    this.stringValue= year;
  }

  public int getYear() {
    return year;
  }

  @Override
  public boolean belongs(long instant, TimeZone timeZone) {
    GregorianCalendar cal=new GregorianCalendar(timeZone);
    cal.setTimeInMillis(instant);
    // Year is taken in the given timeZone, so near New Year one instant can fall in different
    // years by zone.
    return this.year==cal.get(Calendar.YEAR);
  }

  public int compareTo(Year param) {
    return Integer.compare(year, param.getYear());
  }

  public int compareTo(YearInterval param) {
    return param.compareTo(this)*-1;
  }

  @Override
  public int compareTo(SimpleTimeSpec param) throws ScheduleUnexpectedError {
    // -1 if input parameter is located in the future, zero if input parameter is included in the scope, 1 if input parameter is located in past.
    int output;
    // Anything that is not a Year is cast to YearInterval, so another type throws
    // ClassCastException. The interval's answer is negated to read from this Year's side.
    if (param instanceof Year) {
      output = compareTo((Year) param);
    } else {
      output = compareTo((YearInterval) param);
    }
    return output;
  }

}
