// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.entity.property;

public interface EntityProperty {

    String getValue();
}
