package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Represents an interval of days of the month.
 */
public class DayOfMonthInterval extends AbstractMonthLevelTS implements SimpleTimeSpec
{
  /**
   * No ordering is required between the bounds. lowDay greater than highDay means the range wraps
   * past the end of the month.
   */
  private final int lowDay;
  private final int highDay;
    
  /**
   * Constructs a day of month interval with the given strings.
   * @param lowDayOfMonth string with the low day of month with format DD.
   * @param highDayOfMonth string with the high day of month with format DD. If the high day is lower than 
   * the low one, the interval wraps around the end of the month.
   * @throws ParseException if a formatting error occurs parsing the day in any of the time specifications.
   */
  public DayOfMonthInterval( String lowDayOfMonth, String highDayOfMonth ) throws ParseException
  {
    lowDay = parseDayOfMonth( lowDayOfMonth );
    highDay = parseDayOfMonth( highDayOfMonth );     
    // The display form uses the original texts, for example "25-05".
    stringValue = lowDayOfMonth + "-" + highDayOfMonth;
  }

  /**
   * Compares this time spec with a day of month interval time spec to order time specifications. 
   * @param dayOfMonthInterval day of month interval time spec to compare to.
   * @return a integer greater than 0 if this interval is after the parameter one. 0 If both 
   * intervals overlap. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfMonthInterval dayOfMonthInterval )
  {
    int output;
    
    // This compares raw bounds and ignores wrap-around. For 25-5 against 10-12, highDay 5 < 10
    // gives -1.
    if ( highDay < dayOfMonthInterval.getLowDay() ) output = -1;
    else if ( lowDay > dayOfMonthInterval.getHighDay() ) output = 1;
    else output = 0;
    
    return output;    
  }
  
  /**
   * Compares this time spec with a day of month time specification to order time specifications.
   * @param dayOfMonth day of month time specification to compare to.
   * @return a integer greater than 0 if this interval is after the parameter day. 
   * 0 If the day is inside the interval. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfMonth dayOfMonth )
  {
    int output;
    
    // For a wrapped interval such as 25-5, any day that belongs would accept, such as 28, gives 0
    // here.
    if ( lowDay > highDay && ( lowDay <= dayOfMonth.getDayOfMonth() || dayOfMonth.getDayOfMonth() <= highDay ) ) output = 0;
    else if ( highDay < dayOfMonth.getDayOfMonth() ) output = -1;
    else if ( lowDay > dayOfMonth.getDayOfMonth() ) output = 1;
    else output = 0;
    
    return output;    
  }  
  
  @Override
  public int compareTo( SimpleTimeSpec timeSpec )
  {
    int output;
    
    // Anything other than a DayOfMonth is cast to DayOfMonthInterval.
    if( timeSpec instanceof DayOfMonth )
    {
      output = compareTo( (DayOfMonth)timeSpec );
    }
    else output = compareTo( (DayOfMonthInterval)timeSpec );
    
    return output;
  }
     
  /**
   * Gets the low day of month.
   * @return the low day of the month.
   */
  public int getLowDay()
  {
    return lowDay;
  }

  /**
   * Gets the high day of month.
   * @return the high day of the month.
   */
  public int getHighDay()
  {
    return highDay;
  }
  
  @Override
  public boolean belongs( long time, TimeZone timeZone )
  {
    // we obtain the day of month for the time.
    Calendar calendar = new GregorianCalendar( timeZone );
    calendar.setTimeInMillis( time );
    int dayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );
    
    //The comparison will depend if we have a days range that corresponds to a list of days out 
    // of the limits of the range.
    return ( lowDay <= highDay && lowDay <= dayOfMonth && dayOfMonth <= highDay ) ||
           ( lowDay > highDay && ( lowDay <= dayOfMonth || dayOfMonth <= highDay ) );
  }    
}
