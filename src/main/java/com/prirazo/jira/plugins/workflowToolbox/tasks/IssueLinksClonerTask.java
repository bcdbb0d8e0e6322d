/*
 * Copies the issue links of original issues onto their clone once the clone exists and carries its
 * "Cloners" link. The task looks up the clone by key when it is built. In run it finds the issues
 * the clone points to through outward "Cloners" links and imports every other link type from each
 * of them. If the clone or its "Cloners" link is not there yet, reTry schedules a fresh task with
 * double the delay until the delay reaches 500 ms.
 */
package com.prirazo.jira.plugins.workflowToolbox.tasks;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.user.ApplicationUser;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class IssueLinksClonerTask extends TimerTask {

    /**
     * Link type name used to find the originals, and skipped when links are copied.
     */
    public static final String CLONERS_ISSUE_LINK_NAME = "Cloners";

    private static Logger log = Logger.getLogger(IssueLinksClonerTask.class);

    private final String cloneKey;
    private final Issue clone;
    private final ApplicationUser currentUser;
    private final long delay;

    public IssueLinksClonerTask(String cloneKey, ApplicationUser currentUser, long delay) {
        IssueManager issueManager = ComponentAccessor.getComponentOfType(IssueManager.class);
        this.cloneKey = cloneKey;
        // Resolved once, here; it is null if the clone is not found yet, which run treats as a
        // reason to retry.
        this.clone = issueManager.getIssueObject(cloneKey);
        this.currentUser = currentUser;
        this.delay = delay;
    }

    @Override
    public void run() {
        log.debug("*** RUNNING ISSUE LINK CLONER WITH DELAY " + this.delay + " ms.");
        if (this.clone != null) {
            IssueLinkManager issueLinkManager = ComponentAccessor.getComponentOfType(IssueLinkManager.class);
            LinkCollection linkCollection = issueLinkManager.getLinkCollectionOverrideSecurity(this.clone);
            List<Issue> clonedIssues = linkCollection.getOutwardIssues(IssueLinksClonerTask.CLONERS_ISSUE_LINK_NAME);
            if (clonedIssues != null && clonedIssues.size() > 0) {
                for (Issue cloned : clonedIssues) {
                    importIssueLinks(cloned, this.clone, this.currentUser);
                }
            } else {
                this.reTry();
            }
        } else {
            this.reTry();
        }
    }

    /**
     * Re-creates each non-"Cloners" link of clonedIssue on clone with the same type and direction:
     * an inward link from X becomes X -> clone, and an outward link to Y becomes clone -> Y. A
     * link that cannot be created is logged and skipped, so one failure does not stop the rest.
     */
    public static void importIssueLinks(Issue clonedIssue, Issue clone, ApplicationUser user) {
        IssueLinkManager issueLinkManager = ComponentAccessor.getComponentOfType(IssueLinkManager.class);
        LinkCollection linksToBeImported = issueLinkManager.getLinkCollectionOverrideSecurity(clonedIssue);
        Set<IssueLinkType> issueLinkTypes = linksToBeImported.getLinkTypes();
        for (IssueLinkType t : issueLinkTypes) {
            if (!t.getName().equals(IssueLinksClonerTask.CLONERS_ISSUE_LINK_NAME)) {
                List<Issue> linkedIssues = linksToBeImported.getInwardIssues(t.getName());
                if (linkedIssues != null) {
                    for (Issue i : linkedIssues) {
                        try {
                            JIRACompatibilityHelper.createIssueLink(issueLinkManager, i.getId(), clone.getId(), t.getId(), 0L, user);
                        } catch (CreateException e) {
                            log.error("*** Issue link \"" + clone.getKey() + " " + t.getInward() + " " + i.getKey() + "\" couldn't be created.");
                        }
                    }
                }
                linkedIssues = linksToBeImported.getOutwardIssues(t.getName());
                if (linkedIssues != null) {
                    for (Issue i : linkedIssues) {
                        try {
                            JIRACompatibilityHelper.createIssueLink(issueLinkManager, clone.getId(), i.getId(), t.getId(), 0L, user);
                        } catch (CreateException e) {
                            log.error("*** Issue link \"" + clone.getKey() + " " + t.getOutward() + " " + i.getKey() + "\" couldn't be created.");
                        }
                    }
                }
            }
        }
    }

    private void reTry() {
        // Each retry builds a new task, so the clone is looked up again; from a starting delay of
        // 100 ms the retries run at 200, 400 and 800 ms, and the 800 ms task does not retry.
        if (this.delay < 500L) {
            long newDelay = this.delay * 2;
            WorkflowToolbox.runOnceLater(new IssueLinksClonerTask(this.cloneKey, this.currentUser, newDelay), newDelay);
        }
    }

}
