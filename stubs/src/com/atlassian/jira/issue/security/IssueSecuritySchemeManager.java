// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.security;

import com.atlassian.jira.project.Project;
import java.util.List;

public interface IssueSecuritySchemeManager {
    IssueSecurityLevelScheme getIssueSecurityLevelScheme(Long schemeId);

    List<Project> getProjectsUsingScheme(Long schemeId);
}
