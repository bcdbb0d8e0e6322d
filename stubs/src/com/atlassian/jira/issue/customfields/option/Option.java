// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option {
    String getValue();

    Boolean getDisabled();

    Option getParentOption();

    List<Option> getChildOptions();

    void store();
}
