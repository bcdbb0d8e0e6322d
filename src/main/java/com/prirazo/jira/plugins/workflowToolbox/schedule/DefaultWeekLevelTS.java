package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

/**
 * Represents a default week level time specification that truly represents any week. It is used to be filled 
 * into hierarchies of timespecs.
 */
public class DefaultWeekLevelTS extends AbstractWeekLevelTS implements SimpleTimeSpec, DefaultTS
{
  /**
   * Constructs a default week level time specification.
   */
  public DefaultWeekLevelTS()
  {
    // Priority 31, one above DayOfWeekList at 30.
    super( 31 );
  }
  
  @Override
  public boolean belongs( long time, TimeZone timeZone )
  {
    // Matches every instant, standing in for an unspecified week level.
    return true;
  }     
  
  @Override
  public int compareTo( SimpleTimeSpec timeSpec ) throws ScheduleUnexpectedError
  {
    // Always reports itself as greater than any spec, whatever the argument.
    return 1;
  }
}
