// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.project.version;

import java.util.Date;

public interface Version {

    Long getId();

    String getName();

    String getDescription();

    long getSequence();

    boolean isReleased();

    boolean isArchived();

    Date getStartDate();

    Date getReleaseDate();
}
