// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Options {
    List<Option> getRootOptions();

    Option addOption(Option parent, String value);

    void disableOption(Option option);

    void enableOption(Option option);

    void sortOptionsByValue(Option parent);
}
