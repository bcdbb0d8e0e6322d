// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserManager {

    ApplicationUser getUserByName(String userName);

    ApplicationUser getUserByKey(String userKey);

    Collection<ApplicationUser> getAllApplicationUsers();

    Collection<ApplicationUser> getAllUsers();
}
