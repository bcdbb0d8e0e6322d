package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents a list of days of the month.
 */
public class DayOfMonthList extends AbstractMonthLevelTS implements ComposedTimeSpec
{
  /**
   * Constructs an empty list of day of month specifications.
   */
  public DayOfMonthList()
  {
    super( 20 );
  }
  
  /**
   * Adds a day of month specification to the list.
   * @param dayOfMonth the day of month to add.
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */  
  public void add( DayOfMonth dayOfMonth ) throws ParseException, ScheduleUnexpectedError
  {
    addComponent( dayOfMonth );
  }
  
  /**
   * Adds a day of month interval specification to the list.
   * @param dayOfMonthInterval the day of month interval to add.
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */   
  public void add( DayOfMonthInterval dayOfMonthInterval ) throws ParseException, ScheduleUnexpectedError
  {
    addComponent( dayOfMonthInterval );
  }    
}
