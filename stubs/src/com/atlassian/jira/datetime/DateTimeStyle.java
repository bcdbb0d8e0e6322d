// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    TIME,
    DATE,
    DATE_TIME_PICKER,
    DATE_PICKER,
    RELATIVE,
    RELATIVE_WITHOUT_TIME,
    RELATIVE_WITH_TIME_ONLY,
    RELATIVE_ALWAYS_WITH_TIME,
    COMPLETE,
    ISO_8601_DATE_TIME,
    ISO_8601_DATE,
    RSS_RFC822_DATE_TIME
}
