// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.config;

import java.util.Locale;
import java.util.Set;

public interface LocaleManager {

    Set<Locale> getInstalledLocales();

    Locale getLocale(String locale);
}
