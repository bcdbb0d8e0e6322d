package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents a list of dates time specifications.
 */
public class DateList extends AbstractGlobalLevelTS implements ComposedTimeSpec
{
  /**
   * Constructs an empty list of date time specifications.
   */
  public DateList()
  {
    // Priority 0, the lowest among the global-level specs shown.
    super( 0 );
  }
  
  /**
   * Adds a date literal to the list.
   * @param dateLiteral the date literal to add.
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */  
  public void add( DateLiteral dateLiteral ) throws ParseException, ScheduleUnexpectedError
  {
    // Dates and date intervals can be mixed in one list. Both compare against each other through
    // SimpleTimeSpec.
    addComponent( dateLiteral );
  }
  
  /**
   * Adds a date interval to the list.
   * @param dateInterval the date interval to add.
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */   
  public void add( DateInterval dateInterval ) throws ParseException, ScheduleUnexpectedError
  {
    addComponent( dateInterval );
  }  
}
