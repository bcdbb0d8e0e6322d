// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.plugin;

import com.atlassian.plugin.Plugin;

import java.util.Collection;

public interface JiraPluginManager {

    Collection<Plugin> getEnabledPlugins();
}
