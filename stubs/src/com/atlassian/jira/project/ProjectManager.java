// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {

    List<Project> getProjectObjects();

    Project getProjectObjByKey(String key);

    Project getProjectObjByKeyIgnoreCase(String key);

    Project getProjectByCurrentKey(String projectKey);

    Project getProjectByCurrentKeyIgnoreCase(String projectKey);

    Project getProjectObjByName(String projectName);

    Project updateProject(Project originalProject, String name, String description, String leadKey, String url,
            Long assigneeType);
}
