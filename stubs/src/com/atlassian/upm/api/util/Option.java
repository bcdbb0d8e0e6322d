// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.upm.api.util;

public interface Option<T> extends Iterable<T> {

    boolean isDefined();

    T get();
}
