/*
 * Runs due delayed issue transitions in a loop: it asks IssueTransitionManager how long to wait,
 * sleeps, fetches the expired assignments, runs each one as the user stored on it, and reports
 * them back through confirmAssignmentExecution, which supplies the next wait. A null wait ends the
 * loop. However the loop ends, whether normally, by interruption or by a caught exception, the
 * task then reports its own end to IssueTransitionManager and has DelayedReindexerManager process
 * pending indexations.
 */
package com.prirazo.jira.plugins.workflowToolbox.tasks;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.prirazo.jira.plugins.workflowToolbox.shared.DelayedAssignment;
import com.prirazo.jira.plugins.workflowToolbox.shared.DelayedReindexerManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueTransitionManager;

import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class FieldWriterTask extends TimerTask {

    private static final Logger log = Logger.getLogger(FieldWriterTask.class);

    @Override
    public void run() {
        ArrayList<DelayedAssignment> expiredAssignments = null;
        try {
            // The assignments from the pass just finished are handed back here, so the manager
            // learns what ran before it returns the next wait; null means nothing is left and the
            // loop stops.
            for (Long nextSleepTime = IssueTransitionManager.nextSleepTime(); nextSleepTime != null; nextSleepTime = IssueTransitionManager.confirmAssignmentExecution(expiredAssignments)) {
                if (nextSleepTime > 0) {
                    // Waits are capped, so a 90000 ms wait becomes 60000 ms; the pass after a
                    // capped wait may find no assignment due yet and simply asks again.
                    if (nextSleepTime > 60000) {
                        nextSleepTime = 60000L; // sleep for one minute max
                    }
                    try {
                        log.debug("*** FIELD WRITER TASK SLEEPING FOR " + nextSleepTime + " ms.");
                        Thread.sleep(nextSleepTime);
                    }
                    catch (InterruptedException e) {
                        log.error("*** UNEXPECTED ERROR: FieldWriterTask object couldn't sleep due to exception." +
                                  " Please, report issue at https://vendor-support.example/servicedesk/customer/portal/2", e);
                        // Restores the interrupt flag and leaves the loop, so the cleanup after
                        // the try block still runs.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                expiredAssignments = IssueTransitionManager.getExpiredAssignments();
                for (DelayedAssignment a : expiredAssignments) {
                    JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor.getJiraAuthenticationContext();
                    // Each assignment runs as its own user, set on the shared authentication
                    // context just before it executes.
                    jiraAuthenticationContext.setLoggedInUser(a.getUser());
                    try {
                        // A failing assignment is only logged, so the rest of this batch still
                        // runs.
                        IssueTransitionManager.executeAssignment(a);
                    } catch (Exception e) {
                        log.error("*** Delayed transition execution failed due to '"
                                + e.getClass() + "': " + e.getMessage() + "\n" +
                                "Error happened while executing the following assignment: " + a, e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("*** FieldWriterTask ending prematurely due to '"
                    + e.getClass() + "': " + e.getMessage() + "\n" +
                    "Error happened while executing the following issue transitions: " + expiredAssignments, e);
        }
        IssueTransitionManager.notifyFieldWriterTaskDeath(this);
        DelayedReindexerManager.processNewIndexations();
    }
}
