package com.prirazo.jira.plugins.workflowToolbox.schedule;

import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * One term of a schedule. compareTo uses the sign convention documented on it, not that of
 * java.lang.Comparable.
 */
public interface SimpleTimeSpec {
    
/**
 * 
 * 
 * @return -1 if input parameter is located in the future, zero if input parameter is included in the scope, 1 if input parameter is located in the past.
 * @throws ScheduleUnexpectedError
 */
public int compareTo(SimpleTimeSpec parameter) throws ScheduleUnexpectedError;

public void setWeigth(int i);

public Integer getWeigth();

public List<SimpleTimeSpec>getScope();

public void setScope(List<SimpleTimeSpec>scope);

/**
 * Calendar fields are read in the given timeZone, so one instant can match in one zone and not in
 * another.
 */
public boolean belongs(long instant, TimeZone timeZone);

public boolean isInScope(long instant,TimeZone timeZone);

public String printScope();

public LinkedList<TimeInterval>getApplicableTimeIntervals(long instant, TimeZone timeZone);
}
