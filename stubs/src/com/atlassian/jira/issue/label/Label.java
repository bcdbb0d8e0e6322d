// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.label;

public class Label {
    private final String label;

    public Label(Long id, Long issue, Long customFieldId, String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
