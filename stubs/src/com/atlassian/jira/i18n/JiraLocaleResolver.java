// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.i18n;

import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;

import java.util.Locale;

public class JiraLocaleResolver {

    private final JiraAuthenticationContext authenticationContext;

    public JiraLocaleResolver(LocaleManager localeManager, JiraAuthenticationContext authenticationContext,
            UserManager userManager) {
        this.authenticationContext = authenticationContext;
    }

    public Locale getLocale() {
        return authenticationContext.getLocale();
    }
}
