// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.event.type;

public interface EventDispatchOption {

    EventDispatchOption ISSUE_UPDATED = new EventDispatchOption() {
        @Override
        public String toString() {
            return "ISSUE_UPDATED";
        }
    };
}
