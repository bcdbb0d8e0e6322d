// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ErrorCollection {

    boolean hasAnyErrors();

    void addErrorMessage(String message, Reason reason);

    Collection<String> getErrorMessages();

    Collection<String> getFlushedErrorMessages();

    Map<String, String> getErrors();

    Set<Reason> getReasons();

    enum Reason {
        NOT_FOUND,
        VALIDATION_FAILED,
        SERVER_ERROR
    }
}
