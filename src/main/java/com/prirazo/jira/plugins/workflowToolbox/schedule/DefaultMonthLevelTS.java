package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

/**
 * Special class for representing a default month level time specification that truly represents any month. 
 * It is used to be filled into hierarchies of timespecs.
 */
public class DefaultMonthLevelTS extends AbstractMonthLevelTS implements SimpleTimeSpec, DefaultTS
{
  /**
   * Constructs a default month level time specification.
   */
  public DefaultMonthLevelTS()
  {
    // Priority 22, above DayOfMonthList at 20.
    super( 22 );
  }
  
  @Override
  public boolean belongs( long time, TimeZone timeZone )
  {
    // Matches every instant, standing in for an unspecified month level.
    return true;
  }
  
  @Override
  public int compareTo( SimpleTimeSpec timeSpec ) throws ScheduleUnexpectedError
  {
    // Always reports itself as greater than any spec, whatever the argument.
    return 1;
  }
}
