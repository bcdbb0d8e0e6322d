/*
 * Reindexes one batch of issues twice, five seconds apart, through DelayedReindexerManager.
 */
package com.prirazo.jira.plugins.workflowToolbox.tasks;

import com.prirazo.jira.plugins.workflowToolbox.shared.DelayedReindexerManager;

import java.util.LinkedList;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class ReindexerTask extends TimerTask {

    private LinkedList<String> issueIndexes;

    private static Logger log = Logger.getLogger(ReindexerTask.class);

    public ReindexerTask() {
        // Copies the pending list at construction, so both passes work on this snapshot and issues
        // queued later are not part of this run.
        this.issueIndexes = new LinkedList<String>(DelayedReindexerManager.getIssuesToBeReindexed());
    }

    @Override
    public void run() {
        DelayedReindexerManager.runReindexation(this.issueIndexes);
        log.debug("*** FIRST REINDEXATION EXECUTED FOR " + this.issueIndexes.size() + " ISSUES.");
        try {
            Thread.sleep(5000L); // sleep for 5 seconds before reindexing again
        }
        catch (InterruptedException e) {
            log.error("*** UNEXPECTED ERROR: ReindexerTask object couldn't sleep due to exception." +
                      " Please, report issue at https://vendor-support.example/servicedesk/customer/portal/2", e);
        }
        // Runs on the same list as the first pass.
        DelayedReindexerManager.runReindexation(this.issueIndexes);
        log.debug("*** SECOND REINDEXATION EXECUTED FOR " + this.issueIndexes.size() + " ISSUES.");
    }

}
