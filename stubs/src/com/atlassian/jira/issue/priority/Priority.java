// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.util.I18nHelper;

public interface Priority {
    String getName();

    String getNameTranslation(I18nHelper i18n);

    Long getSequence();
}
