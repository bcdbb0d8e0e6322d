/*
 * Runs follow-up work after issue events that come from a workflow transition, and only logs the
 * other events. Spring calls afterPropertiesSet to register the listener with the event publisher
 * and destroy to unregister it, so onIssueEvent is called only between those two calls. For each
 * event, the listener asks to block transition execution for the issue key and releases that block
 * in a finally clause once the handling ends, even on an exception.
 */
package com.prirazo.jira.plugins.workflowToolbox.listeners;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.DelayedReindexerManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.EphemeralStoreAccesor;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueTransitionManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.MailManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class EndOfTransitionEventListener implements InitializingBean, DisposableBean {

	private static Logger log = Logger.getLogger(EndOfTransitionEventListener.class);

	private final EventPublisher eventPublisher;

	public EndOfTransitionEventListener(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	@EventListener
	public void onIssueEvent(IssueEvent issueEvent) {
		// The flag records whether this call obtained the block, and the finally clause unblocks
		// only in that case, so a refused block request is never followed by an unblock.
		boolean blocked = IssueTransitionManager.blockIssueTransitionExecutionFromEvent(issueEvent.getIssue().getKey());
		try {
	    Object eventsource = issueEvent.getParams().get("eventsource");
	    // The null check keeps a missing "eventsource" parameter from throwing, and sends it to
	    // the else branch along with any value other than "workflow".
	    if (eventsource != null && eventsource.equals("workflow")) {
			if (log.isDebugEnabled()) {
				EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();
				EventType eventType = eventTypeManager.getEventType(issueEvent.getEventTypeId());
				log.debug("*** REINDEXER-WRITER LISTENER INVOKED BY EVENT " + eventType.getName() + " / ISSUE: " + issueEvent.getIssue().getKey() + " / PARAMS: " + issueEvent.getParams());
			}
			// These four steps run in this fixed order for the same issue, and the last one takes
			// no issue argument.
			MailManager.processMails(issueEvent.getIssue());
			EphemeralStoreAccesor.purgeEphemeralStore(issueEvent.getIssue());
			IssueTransitionManager.processNewAssignments(issueEvent.getIssue());
			DelayedReindexerManager.processNewIndexations();
	    } else {
	    	// Unlike the workflow branch, this event type lookup runs even when debug logging is
	    	// off.
	    	EventTypeManager eventTypeManager = ComponentAccessor.getEventTypeManager();
			EventType eventType = eventTypeManager.getEventType(issueEvent.getEventTypeId());
	    	log.debug("*** EVENT DISCARDED BY FILTER: " + eventType.getName() + " / ISSUE: " + issueEvent.getIssue().getKey() + " / PARAMS: " + issueEvent.getParams());
	    }
		} finally {
	    if (blocked) {
	    	IssueTransitionManager.unblockIssueTransitionExecution(issueEvent.getIssue().getKey());
	    }
		}
	}

	public void destroy() throws Exception {
		// Stops event delivery when the bean is disposed, undoing the registration in
		// afterPropertiesSet.
		eventPublisher.unregister(this);
	}

	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
	}

}
