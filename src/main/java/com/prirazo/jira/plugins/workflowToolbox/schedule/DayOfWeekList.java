package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents a list of days of the week.
 */
public class DayOfWeekList extends AbstractWeekLevelTS implements ComposedTimeSpec
{
  /**
   * Constructs an empty list of day of week time specifications.
   */
  public DayOfWeekList()
  {
    // Priority 30, one below DefaultWeekLevelTS at 31.
    super( 30 );
  }
  
  /**
   * Adds a day of week specification to the list.
   * @param dayOfWeek the day of week to add.
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */  
  public void add( DayOfWeek dayOfWeek ) throws ParseException, ScheduleUnexpectedError
  {
    // Days and day intervals can be mixed. They compare against each other through SimpleTimeSpec.
    addComponent( dayOfWeek );
  }
  
  /**
   * Adds a day of week interval specification to the list.
   * @param dayOfWeekInterval the day of week interval to add.
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */   
  public void add( DayOfWeekInterval dayOfWeekInterval ) throws ParseException, ScheduleUnexpectedError
  {
    addComponent( dayOfWeekInterval );
  }    
}
