// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.config.properties;

import com.opensymphony.module.propertyset.PropertySet;

import java.util.function.Supplier;

public interface BackingPropertySetManager {

    Supplier<? extends PropertySet> getPropertySetSupplier();
}
