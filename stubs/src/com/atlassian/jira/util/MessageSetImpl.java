// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {

    private final Set<String> errorMessages = new LinkedHashSet<String>();

    @Override
    public void addErrorMessage(String errorMessage) {
        errorMessages.add(errorMessage);
    }

    @Override
    public boolean hasAnyMessages() {
        return !errorMessages.isEmpty();
    }

    public Set<String> getErrorMessages() {
        return errorMessages;
    }
}
