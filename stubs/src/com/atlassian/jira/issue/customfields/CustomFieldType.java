// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.customfields.impl.FieldValidationException;

public interface CustomFieldType<T, S> {
    String getKey();

    S getSingularObjectFromString(String string) throws FieldValidationException;
}
