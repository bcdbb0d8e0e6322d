/*
 * Queues the keys of issues that need reindexing in a static list shared across threads, and
 * reindexes them in batches. processNewIndexations reindexes the queued keys and, on success,
 * schedules a ReindexerTask 1500 ms later and clears the queue; if reindexing fails, the keys stay
 * queued for the next call. runReindexation reindexes a given list directly, without touching the
 * queue.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.util.ImportUtils;
import com.prirazo.jira.plugins.workflowToolbox.tasks.ReindexerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class DelayedReindexerManager {

	private static final long FIRST_REINDEXING_DELAY_OFFSET = 1500;
	public static final long SECOND_REINDEXING_DELAY_OFFSET = 5000;
	
	private static Logger log = Logger.getLogger(DelayedReindexerManager.class);

	/**
	 * The list is a synchronized wrapper, and the static methods that change it are also
	 * synchronized on the class; addIssueToReindex keeps duplicate keys out.
	 */
	private static List<String> issuesToBeReindexed = Collections.synchronizedList(new LinkedList<String>());

	public static synchronized void processNewIndexations() {
		if (issuesToBeReindexed.size()>0) {
			boolean success = reindex(issuesToBeReindexed);
			if (success) {
				WorkflowToolbox.runOnceLater(new ReindexerTask(), FIRST_REINDEXING_DELAY_OFFSET);
				issuesToBeReindexed.clear();
			}
		}
	}
	
	public static synchronized void addIssueToReindex(Issue issue) {
		if (!issuesToBeReindexed.contains(issue.getKey())) {
			issuesToBeReindexed.add(issue.getKey());
		}
	}
	
	public static void runReindexation(List<String> issueIndexes) {
	    reindex(issueIndexes);
	}

	/**
	 * Returns the live shared list rather than a copy, so callers see the queue and can change it.
	 */
	public static List<String> getIssuesToBeReindexed() {
		return issuesToBeReindexed;
	}
	
	/**
	 * Loads each key and skips any that do not resolve to an issue. Issue indexing is switched on
	 * for the call and the previous setting is restored in finally. Returns false only on
	 * IndexException, and an empty list returns true without doing any work.
	 */
	private static boolean reindex(List<String> issueKeys) {
	    final IssueIndexManager issueIndexManager = ComponentAccessor.getComponentOfType(IssueIndexManager.class);
		final IssueManager issueManager = ComponentAccessor.getIssueManager();
		boolean success = true;
		if (!issueKeys.isEmpty()) {
			final ArrayList<Issue> issues = new ArrayList<Issue>();
			for(String key : issueKeys) {
				final MutableIssue issue = issueManager.getIssueObject(key);
				if (issue != null) {
					issues.add(issue);
				}
			}
			final boolean wasIndexing = ImportUtils.isIndexIssues();
			ImportUtils.setIndexIssues(true);
			try {
				log.debug("*** REINDEXING "+issueKeys);
				issueIndexManager.reIndexIssueObjects(issues);
			} catch (IndexException e) {
				log.error("*** UNABLE TO REINDEX ISSUES "+issueKeys+" AFTER REMOTE WRITE OPERATION.", e);
				success = false;
			} finally {
				ImportUtils.setIndexIssues(wasIndexing);
			}
		}
		return success;
	}	

}
