// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.util;

import java.util.Locale;

public interface I18nHelper {

    interface BeanFactory {

        I18nHelper getInstance(Locale locale);
    }
}
