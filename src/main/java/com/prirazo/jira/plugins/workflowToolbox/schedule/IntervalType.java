package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Type of interval, while specifying depending on granularity level and
 * composers
 * 
 */
public enum IntervalType {
	/**
	 * Denotes a normal interval, which means all elements that are enclosed
	 * between lower and higher limits of the interval
	 */
	NORMAL,
	/**
	 * Denotes an inverted interval, which means all elements that do not enclosed
	 * between lower and higher limits of the interval
	 */
	INVERTED,
	/**
	 * Denotes a whole interval which means the whole range of normal + inverted
	 * intervals
	 */
	WHOLE;
}
