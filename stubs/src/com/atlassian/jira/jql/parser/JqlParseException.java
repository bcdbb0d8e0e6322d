// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {

    private final JqlParseErrorMessage parseErrorMessage;

    public JqlParseException(JqlParseErrorMessage parseErrorMessage) {
        super(parseErrorMessage == null ? null : parseErrorMessage.toString());
        this.parseErrorMessage = parseErrorMessage;
    }

    public JqlParseErrorMessage getParseErrorMessage() {
        return parseErrorMessage;
    }
}
