// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.status.category;

import com.atlassian.jira.util.I18nHelper;

public interface StatusCategory {
    String getTranslatedName(I18nHelper i18n);
}
