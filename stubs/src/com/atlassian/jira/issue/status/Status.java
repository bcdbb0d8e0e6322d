// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.util.I18nHelper;

public interface Status {
    String getId();

    String getName();

    String getNameTranslation(I18nHelper i18n);

    StatusCategory getStatusCategory();
}
