package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * 
 * Time object list. This list can has an arbitrary number of TimeIntervals that
 * determine the scope of day instants where schedule must be applied.
 */
public class TimeIntervalList extends AbstractDayLevelTS implements ComposedTimeSpec
{

    public TimeIntervalList()
    {
        super(40);
    }

    /**
     * Exceptions come from addComponent, which also performs the actual storing.
     */
    public void add(TimeInterval param) throws ParseException, ScheduleUnexpectedError
    {
        addComponent(param);
    }

}
