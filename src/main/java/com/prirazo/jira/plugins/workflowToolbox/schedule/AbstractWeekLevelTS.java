package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents time specifications for week lists, they can include time specifications for days, hours, minutes and 
 * seconds. 
 */
public abstract class AbstractWeekLevelTS extends AbstractTimeSpec
{
  /**
   * Constructs a week level time spec.
   */
  public AbstractWeekLevelTS(){}
  
  /**
   * Constructs a week time spec with the given priority.
   * @param priority the priority we want to assign to this time specifications. 
   */
  public AbstractWeekLevelTS( int priority )
  {
    // The priority is passed unchanged. Week-level values in use are 30 for DayOfWeekList and 31
    // for the default week spec.
    super( priority );
  }  

  /**
   * Adds a day time specification to the current week level time specification.
   * @param dayLevelTS day level time specification to add. 
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */
  public void addToScope( AbstractDayLevelTS dayLevelTS ) 
    throws ParseException, ScheduleUnexpectedError
  {
    // Week specs accept only day-level specs, the lowest level in the chain.
    addTStoScope( dayLevelTS );
  }
}
