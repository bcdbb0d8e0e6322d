// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.workflow;

public class TransitionOptions {

    private final boolean skipConditions;
    private final boolean skipValidators;

    private TransitionOptions(boolean skipConditions, boolean skipValidators) {
        this.skipConditions = skipConditions;
        this.skipValidators = skipValidators;
    }

    public static TransitionOptions defaults() {
        return new Builder().build();
    }

    public boolean skipConditions() {
        return skipConditions;
    }

    public boolean skipValidators() {
        return skipValidators;
    }

    public static class Builder {

        private boolean skipConditions;
        private boolean skipValidators;

        public Builder skipConditions() {
            skipConditions = true;
            return this;
        }

        public Builder skipValidators() {
            skipValidators = true;
            return this;
        }

        /**
         * Records nothing in this stub; Jira's builder keeps skipPermissions as an option of the
         * TransitionOptions it builds.
         */
        public Builder skipPermissions() {
            return this;
        }

        public TransitionOptions build() {
            return new TransitionOptions(skipConditions, skipValidators);
        }
    }
}
