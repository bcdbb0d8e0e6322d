// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.entity.property;

public class EntityPropertyType {

    private final String dbEntityName;
    private final String i18nKeyForEntityName;
    private final String indexPrefix;
    private final String jqlName;

    public EntityPropertyType(String dbEntityName, String i18nKeyForEntityName, String indexPrefix, String jqlName) {
        this.dbEntityName = dbEntityName;
        this.i18nKeyForEntityName = i18nKeyForEntityName;
        this.indexPrefix = indexPrefix;
        this.jqlName = jqlName;
    }

    public String getDbEntityName() {
        return dbEntityName;
    }

    public String getI18nKeyForEntityName() {
        return i18nKeyForEntityName;
    }

    public String getIndexPrefix() {
        return indexPrefix;
    }

    public String getJqlName() {
        return jqlName;
    }
}
