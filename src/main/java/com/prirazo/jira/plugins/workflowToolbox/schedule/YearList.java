/*
 * Composed global-level spec that collects Year and YearInterval entries. Both add overloads go
 * through the same addComponent call, and the constructor passes 2 to the parent.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * 
 * List of years and year intervals
 * 
 */
public class YearList extends AbstractGlobalLevelTS implements ComposedTimeSpec {

  public YearList() {
    super(2);
  }

  public void add(Year param) throws ParseException, ScheduleUnexpectedError {
    addComponent(param);
  }

  public void add(YearInterval param) throws ParseException, ScheduleUnexpectedError {
    addComponent(param);
  }

}
