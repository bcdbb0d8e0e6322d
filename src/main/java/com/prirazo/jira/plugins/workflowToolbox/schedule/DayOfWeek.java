package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Represent a day of the week.
 */
public class DayOfWeek  extends AbstractWeekLevelTS implements SimpleTimeSpec 
{
  /**
   * This must use Calendar.DAY_OF_WEEK numbering, Sunday 1 to Saturday 7, because belongs compares
   * against it directly.
   */
  private int dayOfWeek;
  private static Logger log = Logger.getLogger( DayOfWeek.class );

  /**
   * Constructs a day of week time specification.  
   * @param dayOfWeek string with a day of week with format Monday, Tuesday, Wednesday,
   * Thursday, Friday, Saturday or Sunday.
   * @throws ScheduleUnexpectedError if the time specifications are wrong.    
   */
  public DayOfWeek( String dayOfWeek ) throws ScheduleUnexpectedError
  {
    this.dayOfWeek = parseDayOfWeek( dayOfWeek );
    // Keeps the day name exactly as given for display.
    stringValue = dayOfWeek;        
  }
  
  /**
   * Compares this time spec with a DayOfWeek time specification.
   * @param param day of week to compare.
   * @return a integer greater than 0 if this day is after the parameter one. 0 If both are 
   * the same day. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfWeek param )
  {
    // Ordering follows Calendar numbering, so Sunday sorts before Monday.
    return Integer.compare( dayOfWeek, param.getDayOfWeek() );    
  }  
  
  /**
   * Compare this time spec with a day interval time spec to order time specifications.
   * @param paramTS day interval time spec to compare to.
   * @return a integer greater than 0 if this day is after the parameter interval.
   * 0 If the day is inside the interval. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfWeekInterval paramTS )
  {
    // The interval implements the mixed comparison, so its result is negated.
    return paramTS.compareTo( this ) * -1;    
  }
  
  @Override
  public int compareTo( SimpleTimeSpec timeSpec )
  {
    int output;
    
    // Anything other than a DayOfWeek is cast to DayOfWeekInterval and throws for other types.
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
    // Default implementation, the specified time matches the current day of week time specification.  
    GregorianCalendar calendar = new GregorianCalendar( timeZone );
    calendar.setTimeInMillis( time );        
    // The day is taken in the given zone, so the same instant may be a different weekday
    // elsewhere.
    return calendar.get( Calendar.DAY_OF_WEEK ) == dayOfWeek;
  }

  /**
   * Gets the current day of week.
   * @return the day of week value.
   */
  public int getDayOfWeek()
  {
    return dayOfWeek;
  }    
}
