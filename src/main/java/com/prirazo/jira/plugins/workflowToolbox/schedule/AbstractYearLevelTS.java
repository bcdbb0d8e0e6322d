package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents abstract year level time specifications, they can include time specifications for months, days,
 * hours, minutes and seconds. 
 */
public abstract class AbstractYearLevelTS extends AbstractTimeSpec
{
  /**
   * Constructs year level time specifications.
   */
  public AbstractYearLevelTS(){}
  
  /**
   * Constructs year level time specifications with the given priority.
   * @param priority the priority we want to assign to this time specifications. 
   */
  public AbstractYearLevelTS( int priority )
  {
    // The priority is passed unchanged to AbstractTimeSpec.
    super( priority );
  }

  /**
   * Adds a month time specification to the current year level time specification.
   * @param monthLevelTS month level time specification to add. 
   * @throws ParseException if there is a problem with the format of the time spec to add.
   * @throws ScheduleUnexpectedError if an error happen adding the time specifications to the list.
   */
  public void addToScope( AbstractMonthLevelTS monthLevelTS ) 
    throws ParseException, ScheduleUnexpectedError
  {
    // Year specs accept only month-level specs. DateLiteral is a year-level spec, so a date can
    // scope months beneath it.
    addTStoScope( monthLevelTS );
  }
}
