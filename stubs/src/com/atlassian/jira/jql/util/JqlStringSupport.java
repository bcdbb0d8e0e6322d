// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.jql.util;

import com.atlassian.query.Query;

public interface JqlStringSupport {

    String generateJqlString(Query query);
}
