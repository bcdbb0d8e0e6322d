// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.user.ApplicationUser;

public interface ProjectComponent {

    Long getId();

    String getName();

    String getLead();

    ApplicationUser getComponentLead();
}
