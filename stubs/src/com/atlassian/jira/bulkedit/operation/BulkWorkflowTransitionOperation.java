// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bulkedit.operation;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/** Jira's bulk transition: runs the workflow action on each issue that offers it to the user (Jira reads both from a BulkEditBean). */
public class BulkWorkflowTransitionOperation {

    public void perform(Collection<? extends Issue> issues, int actionId, ApplicationUser user) {
        IssueService issueService = ComponentAccessor.getIssueService();
        for (Issue issue : issues) {
            IssueService.TransitionValidationResult validation = issueService.validateTransition(user, issue.getId(), actionId, new IssueInputParametersImpl());
            if (validation.isValid()) {
                issueService.transition(user, validation);
            }
        }
    }
}
