// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.jql.parser;

import com.atlassian.jira.util.I18nHelper;

public interface JqlParseErrorMessage {

    String getLocalizedErrorMessage(I18nHelper i18nHelper);
}
