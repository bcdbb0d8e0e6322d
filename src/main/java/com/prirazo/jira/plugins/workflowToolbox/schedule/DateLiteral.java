package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Represents a date without hour, minutes or seconds. The identification will be always in the GMT format
 * (they are never changed by the time zones).
 */
public class DateLiteral extends AbstractYearLevelTS implements SimpleTimeSpec
{
  // The date is stored in multiple parts.
  private final int year;
  /**
   * Zero-based like Calendar.MONTH, because it is passed straight back to Calendar.set.
   */
  private final int month;
  private final int dayOfMonth;
  /**
   * Two literals for the same day always share this value, which is what compareTo relies on.
   */
  private final long gmtTime;
  
  /**
   * Constructs a date value from the given date literal.
   * @param dateLiteral date literal representing the date, it is parsed in GMT.
   * @throws ParseException if a formatting error occurs parsing the day.
   */
  public DateLiteral( String dateLiteral ) throws ParseException
  {
    // Parsing is pinned to GMT, so the stored instant does not depend on the server zone.
    gmtTime = parseDateLiteral( dateLiteral, TimeZone.getTimeZone( "GMT" ) );
    
    // Calculate the date and time parts, in the zone the literal was parsed in.
    Calendar calendar = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ) );
    calendar.setTimeInMillis( gmtTime );
    
    year = calendar.get( Calendar.YEAR );
    // Kept zero-based. Adding 1 happens only in the display string.
    month = calendar.get( Calendar.MONTH );
    dayOfMonth = calendar.get( Calendar.DAY_OF_MONTH );    
    // The display form has no zero padding. For example, year 5, month index 0 and day 3 gives
    // "5/1/3".
    stringValue = year + "/" + ( month + 1 ) + "/" + dayOfMonth;
  }
  
  /**
   * Gets the time in GMT time (milliseconds since Jan. 1 1970 GMT). All time specifications with the same date 
   * will have the same GMT time.
   * @return long value with the GMT time.
   */
  public long getGmtTime()
  {
    return gmtTime;
  }
  
  /**
   * Gets the lowest time for the current date using the given time zone.
   * @param timeZone time zone used to calculate the date and time specification
   * @return lowest time in milliseconds from Jan. 1 1970 GMT.
   */
  public long getLowestTime( TimeZone timeZone )
  {
    // Convert the date specifications into time.
    Calendar calendar = new GregorianCalendar( timeZone );
    calendar.set( year, month, dayOfMonth, 0, 0 );
    // Calendar.set with five arguments leaves seconds and milliseconds from the current time, so
    // they are cleared here.
    calendar.set( Calendar.SECOND, 0 );
    calendar.set( Calendar.MILLISECOND, 0 );
    
    return calendar.getTimeInMillis();    
  }
  
  /**
   * Gets the highest time for the current date using the given time zone.
   * @param timeZone time zone used to calculate the date and time specification
   * @return highest time in milliseconds from Jan. 1 1970 GMT.
   */
  public long getHighestTime( TimeZone timeZone )
  {
    // Convert the date specifications into time.
    Calendar calendar = new GregorianCalendar( timeZone );
    calendar.set( year, month, dayOfMonth, 23, 59 );
    calendar.set( Calendar.SECOND, 59 );
    // Milliseconds are cleared so that adding 1000 lands exactly on the next midnight,
    // 23:59:59.000 plus 1000 ms.
    calendar.set( Calendar.MILLISECOND, 0 );
    
    // One second is added so that the returned limit is exclusive.
    return calendar.getTimeInMillis() + 1000;    
  }   

  /**
   * Compare a date value with the current date value returning values for ordering the time specifications.
   * @return a integer greater than 0 if this date is after the parameter one. 0 If both
   * are the same date. A integer less than 0 otherwise. 
   */  
  public int compareTo( DateLiteral paramTS )
  {
    // Long.compare avoids the overflow that subtracting two epoch values could cause.
    return Long.compare( gmtTime, paramTS.getGmtTime() );
  }
  
  /**
   * Compare a date literal with the date interval returning values for ordering the time specifications.
   * @return a integer greater than 0 if this date is after the parameter interval. 0 If the date is 
   * inside the interval. A integer less than 0 otherwise.
   */  
  public int compareTo( DateInterval paramTS )
  {
    // The interval already implements the mixed comparison, so its sign is reversed here.
    return paramTS.compareTo( this ) * -1;
  }    
  
  @Override
  public int compareTo( SimpleTimeSpec timeSpec )
  {
    int output;
    
    // Any non-DateLiteral argument is cast to DateInterval and throws for other types.
    if( timeSpec instanceof DateLiteral )
    {
      output = compareTo( (DateLiteral)timeSpec );
    }
    else output = compareTo( (DateInterval)timeSpec );
    
    return output;
  }
  
  @Override
  public boolean belongs( long time, TimeZone timeZone )
  {
    // The specified time matches the current one in day, month and year.
    Calendar calendar = new GregorianCalendar( timeZone );
    // Matching uses the calendar fields in the given zone, so the same instant can fall on
    // different dates in different zones.
    calendar.setTimeInMillis( time );
    return year == calendar.get( Calendar.YEAR ) && month == calendar.get( Calendar.MONTH ) 
      && dayOfMonth == calendar.get( Calendar.DAY_OF_MONTH );
  }
}
