// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public interface JqlClauseBuilder {

    ConditionBuilder customField(Long id);

    ConditionBuilder issue();

    JqlClauseBuilder and();

    Query buildQuery();
}
