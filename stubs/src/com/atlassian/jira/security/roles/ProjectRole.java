// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.security.roles;

public interface ProjectRole {

    Long getId();

    String getName();
}
