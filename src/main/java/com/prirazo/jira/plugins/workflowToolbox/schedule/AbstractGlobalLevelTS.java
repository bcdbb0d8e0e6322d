package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents abstract global level time specifications, they can include time specifications for years, months,
 * days, hours, minutes and seconds. 
 */
public abstract class AbstractGlobalLevelTS extends AbstractTimeSpec
{
  /**
   * Constructs global level time specifications.
   */
  public AbstractGlobalLevelTS(){}
  
  /**
   * Constructs global level time specifications with the given priority.
   * @param priority the priority we want to assign to this time specifications. 
   */
  public AbstractGlobalLevelTS( int priority )
  {
    // The priority is passed unchanged to AbstractTimeSpec. Concrete global specs choose 0, 1 or
    // 3.
    super( priority );
  }

  /**
   * Adds a year time specification to the current global level time specification.
   * @param yearLevelTS year level time specification to add. 
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */
  public void addToScope( AbstractYearLevelTS yearLevelTS ) 
    throws ParseException, ScheduleUnexpectedError
  {
    // The typed parameter fixes the nesting order. Global holds year, year holds month, month
    // holds week, and week holds day.
    addTStoScope( yearLevelTS );
  }
}
