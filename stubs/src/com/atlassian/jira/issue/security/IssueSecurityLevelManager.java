// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.security;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface IssueSecurityLevelManager {
    Collection<IssueSecurityLevel> getUsersSecurityLevels(Project project, ApplicationUser user);

    IssueSecurityLevel getSecurityLevel(Long id);
}
