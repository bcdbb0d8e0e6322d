// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.entity.property;

public interface JsonEntityPropertyManager {

    void put(String entityName, Long entityId, String key, String json);

    EntityProperty get(String entityName, Long entityId, String key);
}
