// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.List;

public interface FieldConfig {
    Long getId();

    CustomField getCustomField();

    List<FieldConfigItem> getConfigItems();
}
