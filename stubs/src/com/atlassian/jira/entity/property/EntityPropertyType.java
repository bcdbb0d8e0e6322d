// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.entity.property;

public class EntityPropertyType {

    private final String dbEntityName;

    public EntityPropertyType(String dbEntityName, String i18nKeyForEntityName, String indexPrefix, String jqlName) {
        this.dbEntityName = dbEntityName;
    }

    public String getDbEntityName() {
        return dbEntityName;
    }
}
