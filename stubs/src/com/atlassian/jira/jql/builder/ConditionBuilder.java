// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.jql.builder;

public interface ConditionBuilder {

    ValueBuilder eq();

    JqlClauseBuilder notEq(Long value);
}
