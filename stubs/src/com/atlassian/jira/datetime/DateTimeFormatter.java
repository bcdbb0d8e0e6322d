// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.datetime;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DateTimeFormatter {

    DateTimeFormatter forUser(ApplicationUser user);

    DateTimeFormatter withStyle(DateTimeStyle style);

    DateTimeFormatter withLocale(Locale locale);

    TimeZone getZone();

    String format(Date date);

    Date parse(String text);
}
