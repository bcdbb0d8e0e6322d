/*
 * A year-level SimpleTimeSpec with no fields of its own, whose comparison and membership methods
 * return fixed constants that ignore their arguments.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

public class YearLevelNthDayOfWeek extends AbstractYearLevelTS implements SimpleTimeSpec {

  public YearLevelNthDayOfWeek(){
    super();
  }

  @Override
  public int compareTo(SimpleTimeSpec parameter) throws ScheduleUnexpectedError {
    return 0;
  }
  
  @Override
  // TODO Implement uncointeguous year's NthDayOfWeek day calculation
  public boolean belongs(long instant, TimeZone timeZone){
    
    return false;
  }

}
