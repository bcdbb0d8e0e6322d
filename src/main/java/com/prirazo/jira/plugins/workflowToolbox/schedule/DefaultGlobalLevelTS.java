package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.TimeZone;

/**
 * Represents a default time specification that is used when one time specification of its type is not 
 * defined and it is included in a list of specifications. It is used to be filled into hierarchies of timespecs.
 */
public class DefaultGlobalLevelTS extends AbstractGlobalLevelTS implements SimpleTimeSpec, DefaultTS
{
  /**
   * Constructs a default Global level time specification.
   */
  public DefaultGlobalLevelTS()
  {
    // Priority 3, above DateList at 0 and DateIntervalList at 1.
    super( 3 );
  }
  
  @Override
  public boolean belongs( long time, TimeZone timeZone )
  {
    // Matches every instant in any zone, standing in for an unspecified global level.
    return true;
  }
  
  @Override
  public int compareTo( SimpleTimeSpec timeSpec ) throws ScheduleUnexpectedError
  {
    // Always reports itself as greater than any spec, whatever the argument.
    return 1;
  }  
}
