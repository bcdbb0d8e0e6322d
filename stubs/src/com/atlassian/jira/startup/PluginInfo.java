// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.startup;

import com.atlassian.plugin.PluginInformation;

public interface PluginInfo {

    String getKey();

    PluginInformation getPluginInformation();
}
