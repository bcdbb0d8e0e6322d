// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public final class JqlQueryBuilder {

    private JqlQueryBuilder() {
    }

    public static JqlClauseBuilder newClauseBuilder() {
        return new ClauseBuilder();
    }

    private static class ClauseBuilder implements JqlClauseBuilder {

        private final StringBuilder jql = new StringBuilder();

        @Override
        public ConditionBuilder customField(Long id) {
            return condition("cf[" + id + "]");
        }

        @Override
        public ConditionBuilder issue() {
            return condition("issue");
        }

        @Override
        public JqlClauseBuilder and() {
            jql.append(" AND ");
            return this;
        }

        /**
         * The query here holds only the JQL text, joined in call order, and toString gives the
         * same text; Jira's builder builds a clause tree instead.
         */
        @Override
        public Query buildQuery() {
            final String queryString = jql.toString();
            return new Query() {
                @Override
                public String getQueryString() {
                    return queryString;
                }

                @Override
                public String toString() {
                    return queryString;
                }
            };
        }

        private ConditionBuilder condition(final String clauseName) {
            return new ConditionBuilder() {
                @Override
                public ValueBuilder eq() {
                    return new ValueBuilder() {
                        @Override
                        public JqlClauseBuilder string(String value) {
                            String quoted = value.replace("\\", "\\\\").replace("\"", "\\\"");
                            jql.append(clauseName).append(" = \"").append(quoted).append('"');
                            return ClauseBuilder.this;
                        }
                    };
                }

                @Override
                public JqlClauseBuilder notEq(Long value) {
                    jql.append(clauseName).append(" != ").append(value);
                    return ClauseBuilder.this;
                }
            };
        }
    }
}
