// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.jql.util;

import java.util.Date;
import java.util.TimeZone;

public interface JqlDateSupport {

    boolean validate(String dateString);

    Date convertToDate(String dateString);

    Date convertToDate(String dateString, TimeZone timeZone);
}
