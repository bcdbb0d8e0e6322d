// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

public class WorklogInputParametersImpl {

    private final Issue issue;
    private final String timeSpent;
    private final Date startDate;
    private final String comment;

    private WorklogInputParametersImpl(Builder builder) {
        this.issue = builder.issue;
        this.timeSpent = builder.timeSpent;
        this.startDate = builder.startDate;
        this.comment = builder.comment;
    }

    public static Builder issue(Issue issue) {
        return new Builder(issue);
    }

    public Issue getIssue() {
        return issue;
    }

    public String getTimeSpent() {
        return timeSpent;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getComment() {
        return comment;
    }

    public static class Builder {

        private final Issue issue;
        private String timeSpent;
        private Date startDate;
        private String comment;

        private Builder(Issue issue) {
            this.issue = issue;
        }

        public Builder timeSpent(String timeSpent) {
            this.timeSpent = timeSpent;
            return this;
        }

        public Builder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * The group level is dropped, so the built parameters carry no visibility limit, unlike
         * Jira, which keeps it.
         */
        public Builder groupLevel(String groupLevel) {
            return this;
        }

        /**
         * The role level id is dropped in the same way, unlike Jira, which keeps it.
         */
        public Builder roleLevelId(Long roleLevelId) {
            return this;
        }

        public WorklogInputParametersImpl build() {
            return new WorklogInputParametersImpl(this);
        }
    }
}
