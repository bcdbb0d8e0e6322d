// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.event.api;

public interface EventPublisher {

    void register(Object listener);

    void unregister(Object listener);
}
