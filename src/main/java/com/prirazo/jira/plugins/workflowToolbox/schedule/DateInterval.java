package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

/**
 * Represents a range of dates.
 */
public class DateInterval extends AbstractGlobalLevelTS implements SimpleTimeSpec
{
  /**
   * Both bounds are inclusive. The constructor does not check that lowDate is not after highDate.
   */
  private final DateLiteral lowDate;
  private final DateLiteral highDate;
  
  /**
   * Constructs a range of dates value between the specified dates.
   * @param lowDate low date included in the interval.
   * @param highDate high date included in the interval.
   * @throws ParseException if a formatting error occurs with any of the time specifications.
   */
  public DateInterval( DateLiteral lowDate, DateLiteral highDate ) throws ParseException 
  {
    this.lowDate = lowDate;
    this.highDate = highDate;
    stringValue = lowDate + "-" + highDate;
  }

  /**
   * Gets the low date of the interval.
   * @return the low date of the interval.
   */
  public DateLiteral getLowDate()
  {
    return lowDate;
  }
  
  /**
   * Gets the high date of the interval.
   * @return the high date of the interval.
   */
  public DateLiteral getHighDate()
  {
    return highDate;
  }  
  
  /**
   * Compare a date literal with the current interval returning values for ordering the time 
   * specifications.
   * @return a integer greater than 0 if this interval is after the parameter date. 0 If the date is 
   * inside the interval. A integer less than 0 otherwise. 
   */
  public int compareTo( DateLiteral param )
  {
    int output;
        
    // This compares GMT midnights, so a date equal to either bound counts as inside and gives 0.
    if ( highDate.getGmtTime() < param.getGmtTime() ) output = -1;
    else if  ( lowDate.getGmtTime() > param.getGmtTime() ) output = 1;
    else output = 0;
    
    return output;
  }

  /**
   * Compare a date interval with the current interval returning values for ordering the time 
   * specifications.
   * @return a integer greater than 0 if this interval is after the parameter one. 0 If both
   * intervals overlap. A integer less than 0 otherwise. 
   */
  public int compareTo( DateInterval param )
  {
    int output;
    
    // Both bounds are inclusive, so intervals that share a single day, where this high date equals
    // the other's low date, overlap and give 0.
    if ( highDate.getGmtTime() < param.getLowDate().getGmtTime() &&
         highDate.getGmtTime() < param.getHighDate().getGmtTime() ) output = -1;
    else if ( lowDate.getGmtTime() > param.getHighDate().getGmtTime() &&
              lowDate.getGmtTime() > param.getLowDate().getGmtTime() ) output = 1;
    else output = 0;    
    
    return output;    
  }
        
  @Override
  public int compareTo( SimpleTimeSpec timeSpec )
  {
    int output;
    
    // Anything that is not a DateLiteral is cast to DateInterval, so other SimpleTimeSpec types
    // throw ClassCastException.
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
    // Unlike compareTo, this uses the given zone. The range runs from midnight of lowDate up to,
    // but not including, midnight after highDate.
    return lowDate.getLowestTime( timeZone ) <= time && time < highDate.getHighestTime( timeZone );
  }
}
