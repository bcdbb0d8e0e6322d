// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.version.Version;

import java.util.Collection;

public interface Project {

    Long getId();

    String getKey();

    String getName();

    String getDescription();

    String getLeadUserKey();

    String getUrl();

    String getEmail();

    Long getAssigneeType();

    ProjectCategory getProjectCategoryObject();

    Collection<Version> getVersions();

    Collection<ProjectComponent> getProjectComponents();
}
