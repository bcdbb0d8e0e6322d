// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira;

public final class JiraDataTypes {

    public static final JiraDataType PROJECT = new JiraDataType() {
        @Override
        public String toString() {
            return "PROJECT";
        }
    };

    private JiraDataTypes() {
    }
}
