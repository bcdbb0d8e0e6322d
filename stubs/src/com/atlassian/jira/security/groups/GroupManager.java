// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {

    Group getGroup(String groupName);

    Group getGroupObject(String groupName);

    Collection<Group> getAllGroups();

    Collection<String> getUserNamesInGroup(Group group);

    Collection<String> getUserNamesInGroup(String groupName);

    Collection<ApplicationUser> getUsersInGroup(Group group);

    Collection<String> getGroupNamesForUser(String userName);

    Collection<String> getGroupNamesForUser(ApplicationUser user);

    boolean isUserInGroup(String username, String groupname);
}
