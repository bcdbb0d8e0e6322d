// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ApplicationUsers {

    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        if (user == null) {
            return null;
        }
        // Jira wraps the given directory user; this stub instead looks the user up by name through
        // the user manager.
        return ComponentAccessor.getUserManager().getUserByName(user.getName());
    }

    public static List<ApplicationUser> from(Collection<User> users) {
        if (users == null) {
            return null;
        }
        List<ApplicationUser> result = new ArrayList<ApplicationUser>(users.size());
        for (User user : users) {
            result.add(from(user));
        }
        return result;
    }
}
