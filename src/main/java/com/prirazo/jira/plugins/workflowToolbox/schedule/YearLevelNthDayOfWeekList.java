/*
 * Declares an empty class with no fields, methods or declared supertype.
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

public class YearLevelNthDayOfWeekList {
}
