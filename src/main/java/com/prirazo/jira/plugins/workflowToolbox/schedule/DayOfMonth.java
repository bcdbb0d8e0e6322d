package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Represents a number day of the month.
 */
public class DayOfMonth extends AbstractMonthLevelTS implements SimpleTimeSpec
{
  /**
   * Holds the number returned by parseDayOfMonth and compared directly with Calendar.DAY_OF_MONTH.
   */
  private final int dayOfMonth;
    
  /**
   * Constructs a day of month time specification.
   * @param dayOfMonth string with the time day of the month with format DD       
   * @throws ParseException  if a formatting error occurs parsing the day.
   */
  public DayOfMonth( String dayOfMonth ) throws ParseException
  {
    this.dayOfMonth = parseDayOfMonth( dayOfMonth );
    // Keeps the original text, so an input such as "05" is displayed as "05", not "5".
    stringValue = dayOfMonth;    
  }

  /**
   * Compares this time spec with a day time specification to order time specifications.
   * @param param day time specification to compare to.
   * @return a integer greater than 0 if this day is after the parameter one.
   * 0 If both are the same day. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfMonth param )
  {
    // Integer.compare keeps the sign without subtraction.
    return Integer.compare( dayOfMonth, param.dayOfMonth );    
  }
        
  /**
   * Compare this time spec with a day interval time spec to order time specifications.
   * @param param day interval time spec to compare to.
   * @return a integer greater than 0 if this day is after the parameter interval.
   * 0 If the day is inside the interval. A integer less than 0 otherwise. 
   */
  public int compareTo( DayOfMonthInterval param )
  {
    // The interval implements the mixed comparison, so its result is negated.
    return param.compareTo( this ) * -1;    
  }
  
  /**
   * Gets the current day of month.
   * @return the day of month value.
   */
  public int getDayOfMonth()
  {
    return dayOfMonth;
  }  
  
  @Override
  public int compareTo( SimpleTimeSpec timeSpec )
  {
    int output;
    
    // Anything other than a DayOfMonth is cast to DayOfMonthInterval and throws ClassCastException
    // for other types.
    if( timeSpec instanceof DayOfMonth )
    {
      output = compareTo( (DayOfMonth)timeSpec );
    } 
    else output = compareTo( (DayOfMonthInterval)timeSpec );
      
    return output;
  }
  
  @Override
  public boolean belongs( long time, TimeZone timeZone )
  {
    // Default implementation, the specified time matches the current day time specification.   
    GregorianCalendar calendar = new GregorianCalendar( timeZone );
    calendar.setTimeInMillis( time );    
    // A day a month lacks, such as 31 in a 30-day month, never matches in that month.
    return dayOfMonth == calendar.get( Calendar.DAY_OF_MONTH );
  }
}
