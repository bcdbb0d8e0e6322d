// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.exception;

public class CreateException extends Exception {

    public CreateException(String message) {
        super(message);
    }
}
