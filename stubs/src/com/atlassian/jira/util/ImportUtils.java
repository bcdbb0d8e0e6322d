// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.util;

public final class ImportUtils {

    private static final ThreadLocal<Boolean> INDEX_ISSUES = new ThreadLocal<Boolean>();

    private ImportUtils() {
    }

    public static boolean isIndexIssues() {
        Boolean indexIssues = INDEX_ISSUES.get();
        return indexIssues == null || indexIssues.booleanValue();
    }

    public static void setIndexIssues(boolean indexIssues) {
        INDEX_ISSUES.set(Boolean.valueOf(indexIssues));
    }
}
