package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents a list of date intervals.
 */
public class DateIntervalList extends AbstractGlobalLevelTS implements ComposedTimeSpec
{
  /**
   * Constructs an empty list of date interval time specifications.
   */
  public DateIntervalList()
  {
    // Priority 1, between DateList at 0 and DefaultGlobalLevelTS at 3.
    super( 1 );
  }
  
  /**
   * Adds a date interval to the list.
   * @param dateInterval the date interval to add.
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */   
  public void add( DateInterval dateInterval ) throws ParseException, ScheduleUnexpectedError
  {
    // Only intervals are accepted here, whereas DateList also takes single dates.
    addComponent( dateInterval );
  }    
}
