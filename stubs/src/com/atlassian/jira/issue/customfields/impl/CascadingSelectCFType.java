// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.customfields.impl;

public class CascadingSelectCFType {
    public static final String PARENT_KEY = null;
}
