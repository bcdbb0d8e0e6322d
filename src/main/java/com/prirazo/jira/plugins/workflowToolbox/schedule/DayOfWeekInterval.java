package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Represents an interval of days of the week
 */
public class DayOfWeekInterval extends AbstractWeekLevelTS implements SimpleTimeSpec
{
  /**
   * No ordering is required between the bounds. A low day after the high day wraps through
   * Saturday and Sunday.
   */
  private int lowDayOfWeek;
  private int highDayOfWeek;
     
  /**
   * Constructs a day of week interval time specification from low and high day of week time specification. 
   * @param lowDayOfWeek string with the low day of week with format Monday, Tuesday, 
   * Wednesday, Thursday, Friday, Saturday or Sunday.
   * @param highDayOfWeek string with the high day of week with format Monday, Tuesday, 
   * Wednesday, Thursday, Friday, Saturday or Sunday. If the high day is before the low day, 
   * the interval will make reference to the period from the end of the week to the high day of 
   * the next week.
   * @throws ScheduleUnexpectedError if the time specifications are wrong.       
   */  
  public DayOfWeekInterval( String lowDayOfWeek, String highDayOfWeek ) throws ScheduleUnexpectedError
  {
    this.lowDayOfWeek = parseDayOfWeek( lowDayOfWeek );
    this.highDayOfWeek = parseDayOfWeek( highDayOfWeek );
    // The display form joins the original day names, for example "Friday-Monday".
    stringValue = lowDayOfWeek + "-" + highDayOfWeek;
  }

  /**
   * Compares this time spec with a day of week interval time specification.
   * @param paramTS day of week interval time specification to compare.
   * @return a integer greater than 0 if this interval is after the parameter one. 0 If both 
   * intervals overlap. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfWeekInterval paramTS )
  {
    int output;
    
    // This compares raw Calendar numbers and ignores wrap-around, so Friday-Monday (6-2) sorts
    // before a Wednesday-only interval.
    if ( highDayOfWeek < paramTS.getLowDayOfWeek() ) output = -1;
    else if ( lowDayOfWeek > paramTS.getHighDayOfWeek() ) output = 1;
    else output = 0;
    
    return output;
  }  
  
  /**
   * Compare this time spec with a day of week time specification to order time specifications.
   * @param paramTS day of week time specification to compare to.
   * @return a integer greater than 0 if this interval is after the parameter day. 
   * 0 If the day is inside the interval. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfWeek paramTS )
  {
    int output;
    
    // For a wrapped interval, a day inside the wrap gives 0 here.
    if ( lowDayOfWeek > highDayOfWeek && ( lowDayOfWeek <= paramTS.getDayOfWeek() || 
         highDayOfWeek >= paramTS.getDayOfWeek() ) ) output = 0;
    else if ( highDayOfWeek < paramTS.getDayOfWeek() ) output = -1;
    else if ( lowDayOfWeek > paramTS.getDayOfWeek() ) output = 1;
    else output = 0;
    
    return output;    
  }
  
  @Override
  public int compareTo( SimpleTimeSpec  timeSpec )
  {
    int output;
    
    if( timeSpec instanceof DayOfWeek )
    {
      output = compareTo( (DayOfWeek)timeSpec );
    } 
    else output = compareTo( (DayOfWeekInterval)timeSpec );
      
    return output;
  }    
  
  @Override
  public boolean belongs( long time, TimeZone timeZone )
  {
    //we obtain the day of week for the time.
    GregorianCalendar calendar = new GregorianCalendar( timeZone );
    calendar.setTimeInMillis( time );
    int dayOfWeek = calendar.get( Calendar.DAY_OF_WEEK );

    //The comparison will depend if we have a days range that corresponds to a list of days out
    // of the limits of the range.
    return ( lowDayOfWeek <= highDayOfWeek && lowDayOfWeek <= dayOfWeek && 
             highDayOfWeek >= dayOfWeek ) || ( lowDayOfWeek > highDayOfWeek && 
             ( lowDayOfWeek <= dayOfWeek ||  highDayOfWeek >= dayOfWeek ) );
  }

  /**
   * Gets the low day of week.
   * @return the low day of week.
   */
  public int getLowDayOfWeek()
  {
    return lowDayOfWeek;
  }
  
  /**
   * Gets the high day of week.
   * @return the high day of week.
   */  
  public int getHighDayOfWeek()
  {
    return highDayOfWeek;
  }
}
