package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * It stands for two years from the entire calendar scope joined by an hyphen
 * sign
 * <p>
 * The parts of the literal must represent an actual four-digit figure year
 * 
 */
public class YearInterval extends AbstractGlobalLevelTS implements SimpleTimeSpec {

  // Object fields

  /**
   * Lower included year (range: 0-9999)
   */
  private int lowYear;
  /**
   * Higher included year (range: 0-9999)
   */
  private int highYear;

  public YearInterval(String lowYear, String highYear) throws ParseException {

    this.lowYear = parseYear(lowYear);
    this.highYear = parseYear(highYear);
    // The start must be strictly lower, so "2015-2015" is rejected and a single year needs Year.
    if (this.lowYear >= this.highYear) {
      throw new ParseException("Error in year interval specification: '" + lowYear + " - " + highYear
          + "'. First year in the interval must be lower than second year in the interval.");
    }
    this.stringValue=lowYear+"-"+highYear;
  }

  public int compareTo(YearInterval param) {
    int output;
    // Both ends are inclusive. Only fully separate ranges give a nonzero result, so 2010-2012
    // against 2012-2015 gives 0.
    if (this.highYear < param.getLowYear()) {
      output = -1;
    } else if (this.lowYear > param.getHighYear()) {
      output = 1;
    } else {
      output = 0;
    }

    return output;
  }

  public int compareTo(Year param) {
    int output;
    // For example, 2010-2012 against 2013 gives -1, and against 2009 gives 1.
    if (this.highYear < param.getYear()) {
      output = -1;
    } else if (this.lowYear > param.getYear()) {
      output = 1;
    } else {
      output = 0;
    }

    return output;
  }

  // Getters and setters
  public int getHighYear() {
    return highYear;
  }

  public int getLowYear() {
    return lowYear;
  }

  @Override
  public int compareTo(SimpleTimeSpec param) throws ScheduleUnexpectedError {
    int output;
    if (param instanceof YearInterval) {
      output= compareTo((YearInterval) param);
    } else {
      output = compareTo((Year) param);
    }
    return output;
  }
  
  @Override
  public boolean belongs(long instant, TimeZone timeZone){
    boolean output;
    GregorianCalendar cal=new GregorianCalendar(timeZone);
    cal.setTimeInMillis(instant);
    int paramYear=cal.get(Calendar.YEAR);
    // The year is read in timeZone and both bounds are included.
    output=this.lowYear<=paramYear && paramYear<=this.highYear;
    return output;
  }

}
