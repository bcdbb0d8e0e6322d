// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.TransitionOptions;

public interface IssueService {

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
            IssueInputParameters issueInputParameters);

    TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId,
            IssueInputParameters issueInputParameters, TransitionOptions transitionOptions);

    IssueResult transition(ApplicationUser user, TransitionValidationResult transitionResult);

    /**
     * Jira declares IssueResult and TransitionValidationResult as classes holding the issue and
     * its errors, while this stub makes both interfaces.
     */
    interface IssueResult {

        boolean isValid();

        ErrorCollection getErrorCollection();
    }

    interface TransitionValidationResult {

        boolean isValid();

        ErrorCollection getErrorCollection();

        MutableIssue getIssue();
    }
}
