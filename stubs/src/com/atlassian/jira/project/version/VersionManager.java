// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.project.version;

public interface VersionManager {

    Version getVersion(Long projectId, String versionName);

    Version editVersionDetails(Version version, String name, String description);

    Version update(Version version);
}
