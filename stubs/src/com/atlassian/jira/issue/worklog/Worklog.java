// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public interface Worklog {
    ApplicationUser getAuthorObject();

    Date getStartDate();

    Long getTimeSpent();
}
