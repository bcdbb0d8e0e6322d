package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Represents time specifications for day lists, they can include time specifications for hours, minutes and seconds. 
 */
public abstract class AbstractDayLevelTS extends AbstractTimeSpec
{
  /**
   * Constructs an empty day level time spec.
   */
  public AbstractDayLevelTS(){}
  
  /**
   * Constructs a day time spec with the given priority.
   * @param priority the priority we want to assign to this time specifications. 
   */
  public AbstractDayLevelTS( int priority )
  {
    // The priority is passed unchanged to AbstractTimeSpec. Unlike the other levels, this class
    // declares no addToScope, so nothing nests under a day spec.
    super( priority );
  }
}
