// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.config.properties;

import com.opensymphony.module.propertyset.PropertySet;

public class PropertiesManager {

    private final BackingPropertySetManager backingPropertySetManager;

    public PropertiesManager(BackingPropertySetManager backingPropertySetManager) {
        this.backingPropertySetManager = backingPropertySetManager;
    }

    public PropertySet getPropertySet() {
        return backingPropertySetManager.getPropertySetSupplier().get();
    }
}
