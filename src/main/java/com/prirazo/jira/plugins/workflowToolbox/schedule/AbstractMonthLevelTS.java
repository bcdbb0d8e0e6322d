package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents time specifications for month lists, they can include time specifications for days, hours, minutes
 * and seconds. 
 */
public abstract class AbstractMonthLevelTS extends AbstractTimeSpec
{
  /**
   * Constructs a month level time spec.
   */
  public AbstractMonthLevelTS(){}
  
  /**
   * Constructs a month time spec with the given priority.
   * @param priority the priority we want to assign to this time specifications. 
   */
  public AbstractMonthLevelTS( int priority )
  {
    // The priority is passed unchanged. Month-level values in use are 20 for DayOfMonthList and 22
    // for the default month spec.
    super( priority );
  }  

  /**
   * Adds a week time specification to the current month level time specification.
   * @param weekLevelTS week level time specification to add. 
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */
  public void addToScope( AbstractWeekLevelTS weekLevelTS ) 
    throws ParseException, ScheduleUnexpectedError
  {
    // Month specs accept only week-level specs, one step down in the global, year, month, week,
    // day chain.
    addTStoScope( weekLevelTS );
  }
}
