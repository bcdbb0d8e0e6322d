// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface CustomField {
    Long getIdAsLong();

    String getName();

    CustomFieldType getCustomFieldType();

    FieldConfig getRelevantConfig(Issue issue);
}
