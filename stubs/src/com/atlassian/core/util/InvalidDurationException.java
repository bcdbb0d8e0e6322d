// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {

    public InvalidDurationException(String message) {
        super(message);
    }
}
