package com.prirazo.jira.plugins.workflowToolbox.schedule;

/**
 * Class to represent a list of n-th occurrences of a week day within a month.
 * Not supported yet.
 *
 */
public class MonthLevelNthDayOfWeekList {
}
