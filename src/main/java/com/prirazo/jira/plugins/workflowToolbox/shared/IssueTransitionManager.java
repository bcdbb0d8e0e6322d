/*
 * Queues and runs Jira workflow transitions on issues, either at once or later from a timer-driven
 * writer task. Requests enter through pushNewAssignment, pushTransitionExecution and
 * pushTransitionToStatus. A transition runs directly only when its target issue key can be blocked
 * in the nested repository. Otherwise it goes into a process queue keyed by the ordering issue,
 * which processNewAssignments drains into direct runs or into a time-ordered execution queue. The
 * writer task reads that queue through nextSleepTime, getExpiredAssignments and
 * confirmAssignmentExecution and runs entries with executeAssignment. A shared static list of
 * blocked keys keeps two transitions on one issue from running at the same time.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.prirazo.jira.plugins.workflowToolbox.tasks.FieldWriterTask;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.apache.log4j.Logger;

/**
 * All state lives in static fields of the nested repository, so every caller in the JVM shares the
 * same queues and blocked-key list.
 */
public class IssueTransitionManager {
	private static Logger log = Logger.getLogger( IssueTransitionManager.class );
	
	/**
	 * Added to every pending schedule by confirmAssignmentExecution when the head of the execution
	 * queue is already overdue after a batch is confirmed.
	 */
	public static final long DEFAULT_TASKED_DELAY = 500; // In milliseconds.
	/**
	 * Delay passed to runOnceLater when pushAssignment starts a new writer task.
	 */
	public static final long WRITER_TASK_BIRTH_LATENCY = 50; // In milliseconds.
	public static final long MAXIMUM_DELAY = 60000;
	/**
	 * Resolved once when the class loads; used to look up issues by key in directTransitioner and
	 * by id in transitionIssue.
	 */
	private static final IssueManager issueManager = ComponentAccessor.getComponentOfType(IssueManager.class);
	
	
	// Handles the issue transition or assignment depending on the field type.
	public static void pushNewAssignment(
			GeneralizedField field, 
			Object value, 
			Issue orderer, 
			Issue rawIssue, 
			Issue refinedIssue, 
			ApplicationUser author,
			String customDelayAsString,
			TransitionOptions transitionOptions) {
		
		// The numeric field id alone picks the branch; a field id matching none of the branches is
		// ignored without logging.
		final long id = field.getIdAsLong();
		
		// Both status fields expect a Status value naming the target status, not a transition.
		if (id == GeneralizedFieldManager.ID_Issue_status || id == GeneralizedFieldManager.ID_Parent_issue_status) { // Transition to a status:
			if (value == null) {
				log.debug("*** RECEIVED null OBJECT WHILE EXPECTING A NEW STATUS TO TRANSITION TO.");
			} else if (value instanceof Status) {
				
				// Only the plain status field acting on the ordering issue itself is queued
				// without a blocking attempt; the parent variant always tries to block, even when
				// orderer equals refinedIssue.
				if (id == GeneralizedFieldManager.ID_Issue_status && orderer != null && orderer.equals(refinedIssue)) {
					// Transition on the session issue is always queued in tasked mode:
					IssueTransitionRepository.pushNewAssignment(field, value, orderer, rawIssue, author, 1, customDelayAsString, transitionOptions);
					
				} else { // TRANSITION ON A DIFFERENT ISSUE FROM THE SESSION ISSUE:
					// From the main thread the block fails if the key is already blocked or has
					// any entry in either queue, so a direct change never overtakes transitions
					// already waiting for that issue.
					if (!IssueTransitionRepository.blockIssueTransitionExecution(refinedIssue.getKey(), IssueTransitionRepository.JIRA_MAIN_THREAD)) { // Issue couldn't be blocked, so the transition is queued:
						IssueTransitionRepository.pushNewAssignment(field, value, orderer, rawIssue, author, 1, customDelayAsString, transitionOptions);
					} else { // Issue blocked, the transition is executed now:
						// The key stays blocked while the change runs, so a concurrent block
						// attempt on the same issue returns false and queues its request instead.
						changeIssueStatus((Status) value, refinedIssue, author, transitionOptions);
						// Releases the key so later requests for this issue may run directly
						// again.
						IssueTransitionRepository.unblockIssueTransitionExecution(refinedIssue.getKey());
					}
				}
			} else {
				log.error("UNEXPECTED ERROR: Input value received at \"pushNewAssignment()\" is not an Status, but a " + (value != null ? (value.getClass() + " with value " + value) : "null object. Please notify the issue at https://helpdesk.example/portal"));
			}
		} else if (id == GeneralizedFieldManager.ID_Issue_status_delayed_writing || id == GeneralizedFieldManager.ID_Execute_transition_delayed_execution) {
			// Tasked mode when ordered by the issue itself, otherwise immediate:
			int assignmentMode = (orderer != null && orderer.equals(refinedIssue)) ? 1 : 0;
			// Mode 1 is tasked and mode 0 is immediate. For example, issue A delaying its own
			// status gives 1, while A delaying a change on issue B gives 0, which
			// processNewAssignments may run directly.
			IssueTransitionRepository.pushNewAssignment(field, value, orderer, rawIssue, author, assignmentMode, customDelayAsString, transitionOptions);
		} else if (id == GeneralizedFieldManager.ID_Parent_issue_status_delayed_writing || id == GeneralizedFieldManager.ID_Parent_execute_transition_delayed_execution) {
			// Parent variants always use mode 0, whatever the orderer is.
			IssueTransitionRepository.pushNewAssignment(field, value, orderer, rawIssue, author, 0, customDelayAsString, transitionOptions);
		} else if (id == GeneralizedFieldManager.ID_Execute_transition || id == GeneralizedFieldManager.ID_Parent_execute_transition) { // Transition given by name or descriptor:
			if (value == null) {
				log.debug("*** RECEIVED null OBJECT WHILE EXPECTING A STRING WITH THE NAME OF A TRANSITION.");
			} else if (value instanceof String || value instanceof ActionDescriptor) {
				// Because of short-circuit evaluation, no block is attempted when the issue orders
				// its own transition. A key is therefore only blocked on the path that reaches the
				// matching unblock below.
				if ((id == GeneralizedFieldManager.ID_Execute_transition && orderer != null && orderer.equals(refinedIssue)) || !IssueTransitionRepository.blockIssueTransitionExecution(refinedIssue.getKey(), IssueTransitionRepository.JIRA_MAIN_THREAD)) {
					// Ordered by the issue itself or issue couldn't be blocked, so the transition is queued in tasked mode:
					IssueTransitionRepository.pushNewAssignment(field, value, orderer, rawIssue, author, 1, customDelayAsString, transitionOptions);
				} else { // Issue blocked, the transition is executed now:
					// A String value is resolved by name against the issue's current status; an
					// ActionDescriptor is used as given.
					executeTransitionIssue(value, refinedIssue, author, transitionOptions);
					IssueTransitionRepository.unblockIssueTransitionExecution(refinedIssue.getKey());
				}
			} else {
				log.error("UNEXPECTED ERROR: Input value received at \"pushNewAssignment()\" is not an String, but a " + (value != null ? (value.getClass() + " with value " + value) : "null object. Please notify the issue at https://helpdesk.example/portal"));
			}
		}
	}
	
	/**
	 * Runs a known transition descriptor now when delay is 0, the target differs from the session
	 * issue and its key can be blocked. Otherwise it queues the descriptor as a delayed execution.
	 * sesionIssue must not be null, because equals is called on it.
	 */
	public static void pushTransitionExecution(
			ActionDescriptor transition, 
			Issue issueToBeTransitioned, 
			Issue sesionIssue, 
			ApplicationUser author, 
			int delay, 
			TransitionOptions transitionOptions) {
		
		// Blocking is tested last, so a key is only blocked once the other two checks pass, and
		// each such block reaches the unblock below.
		if (delay == 0 && !sesionIssue.equals(issueToBeTransitioned) && IssueTransitionRepository.blockIssueTransitionExecution(issueToBeTransitioned.getKey(), IssueTransitionRepository.JIRA_MAIN_THREAD)) { // No delay, not the session issue and issue blocked:
			executeTransition(transition, issueToBeTransitioned, author, transitionOptions);
			IssueTransitionRepository.unblockIssueTransitionExecution(issueToBeTransitioned.getKey());
		} else {
			// Otherwise the transition is queued in tasked mode:
			GeneralizedField field = new GeneralizedField(GeneralizedFieldManager.ID_Execute_transition_delayed_execution);
			// The session issue is the orderer, so processNewAssignments for that issue later
			// drains this entry. The delay travels as a decimal string, for example 2000 becomes
			// "2000".
			IssueTransitionRepository.pushNewAssignment(field, transition, sesionIssue, issueToBeTransitioned, author, 1, Integer.toString(delay), transitionOptions);
		}
	}
	
	/**
	 * Same decision as pushTransitionExecution, but the target is a Status, and matching
	 * transitions are searched by changeIssueStatus.
	 */
	public static void pushTransitionToStatus(
			Status status, 
			Issue issueToBeTransitioned, 
			Issue sesionIssue, 
			ApplicationUser author, 
			int delay, 
			TransitionOptions transitionOptions) {
		
		if (delay == 0 && !sesionIssue.equals(issueToBeTransitioned) && IssueTransitionRepository.blockIssueTransitionExecution(issueToBeTransitioned.getKey(), IssueTransitionRepository.JIRA_MAIN_THREAD)) { // No delay, not the session issue and issue blocked:
			changeIssueStatus(status, issueToBeTransitioned, author, transitionOptions);
			IssueTransitionRepository.unblockIssueTransitionExecution(issueToBeTransitioned.getKey());
		} else {
			// Otherwise the transition is queued in tasked mode:
			GeneralizedField field = new GeneralizedField(GeneralizedFieldManager.ID_Issue_status_delayed_writing);
			// Queued as a delayed status write ordered by the session issue, always in tasked
			// mode.
			IssueTransitionRepository.pushNewAssignment(field, status, sesionIssue, issueToBeTransitioned, author, 1, Integer.toString(delay), transitionOptions);
		}
	}
	
	/**
	 * The repository clears its writer reference only if it still points to this task, so a newer
	 * task started meanwhile stays recorded.
	 */
	public static void notifyFieldWriterTaskDeath(FieldWriterTask task) {
		log.debug("*** WRITER TASK DYING: " + task);
		IssueTransitionRepository.notifyFieldWriterTaskDeath(task);
	}
	
	/**
	 * Looks the issue up again by key at execution time, so it acts on the current status rather
	 * than on the object held when the request was queued. Returns the transitioned issue on
	 * success and null on any failure.
	 */
	private static Issue directTransitioner(
			GeneralizedField field, 
			Object value, 
			String rawIssueKey, 
			String parentIssueKey, 
			ApplicationUser author, 
			TransitionOptions transitionOptions) {
		
		boolean success = false;
		final long id = field.getIdAsLong();
		log.debug("*** INVOKED METHOD \"directTransitioner()\". FIELD: " + field.getName() + "; VALUE: " + value + "; RAWISSUE: " + rawIssueKey + "; PARENT: " + parentIssueKey);
		
		Issue issueToBeTransitioned = null;
		// Issue keys are stored in the assignment, so queued requests are resolved to issue
		// objects only here.
		Issue rawIssue = issueManager.getIssueObject(rawIssueKey);
		if (rawIssueKey != null) {
			//------------------- PREPROCESSING -----------------------------------------------------------------------------------------------
			if (id == GeneralizedFieldManager.ID_Parent_issue_status || id == GeneralizedFieldManager.ID_Parent_execute_transition) { // TRANSITION ON PARENT ISSUE:
				if (rawIssue != null) {
					// Tries the live parent link first and falls back to the parent key stored
					// with the assignment when getParentObject returns null.
					issueToBeTransitioned = rawIssue.getParentObject();
					if (issueToBeTransitioned == null) {
						if (parentIssueKey != null) {
							issueToBeTransitioned = issueManager.getIssueObject(parentIssueKey);
						} else {
							log.error("*** PARENT ISSUE CAN'T BE TRANSITIONED SINCE PARENT ISSUE CAN'T BE FOUND.");
						}
					}
				} else {
					log.error("*** PARENT ISSUE CAN'T BE TRANSITIONED SINCE NO ISSUE HAS KEY: " + rawIssueKey);
				}
			} else {
				// Non-parent fields act on the issue named by the key.
				issueToBeTransitioned = rawIssue; // Issue to be transitioned.
			}
			
			//------------------- TRANSITIONING / WRITTING ------------------------------------------------------------------------------------
			if (issueToBeTransitioned != null) {
				// Status fields take the Status route; transition fields take the
				// by-name-or-descriptor route.
				if (id == GeneralizedFieldManager.ID_Issue_status || id == GeneralizedFieldManager.ID_Parent_issue_status) {
					success = changeIssueStatus((Status) value, issueToBeTransitioned, author, transitionOptions);
				} else if (id == GeneralizedFieldManager.ID_Execute_transition || id == GeneralizedFieldManager.ID_Parent_execute_transition) {
					success = executeTransitionIssue(value, issueToBeTransitioned, author, transitionOptions);
				} else {
					// Any other field id ends here with success still false, so null is returned.
					log.error("*** UNEXPECTED ERROR: Call to \"directTransitioner()\" method with an invalid field type: " + field.getName() + ". Please report the issue at " + "https://helpdesk.example/portal");
				}
			} else {
				log.error("*** ERROR IN METHOD \"directTransitioner()\": ISSUE TO BE TRANSITIONED IS NULL");
			}
		} else {
			log.error("*** PARENT ISSUE CAN'T BE TRANSITIONED SINCE PARAMETER \"rawIssueKey\" IS NULL.");
		}
		// Returning null on failure lets executeAssignment skip reindexing.
		return success? issueToBeTransitioned : null;
	}
	
	/**
	 * Event-thread blocking skips the pending-assignment check, so it fails only when the key is
	 * already blocked.
	 */
	public static synchronized boolean blockIssueTransitionExecutionFromEvent(String issueKey) {
		return IssueTransitionRepository.blockIssueTransitionExecution(issueKey, IssueTransitionRepository.JIRA_EVENT_THREAD);
	}
	
	public static synchronized void unblockIssueTransitionExecution(String issueKey) {
		IssueTransitionRepository.unblockIssueTransitionExecution(issueKey);
	}
	
	
	// Processes every pending assignment ordered by the given issue:
	public static void processNewAssignments(Issue eventIssue) {
		
		// Each pass peeks first and pops only after handling. While an entry runs it is still in
		// the process queue, so main-thread block attempts on its target see a pending assignment
		// and queue instead.
		DelayedAssignment assignment;
		while(true) {
			// Takes the first entry, in insertion order, whose orderer key equals this issue's
			// key.
			assignment = IssueTransitionRepository.peekNextProcessPendingAssignment(eventIssue.getKey());
			if (assignment != null) {
				// Runs directly only for immediate mode, when the major Jira version from
				// ReflectionHelper is below 7, and when the block succeeds. The event-thread flag
				// matters here, because this very entry still sits in the process queue and would
				// otherwise make the block fail.
				if (assignment.getMode() == 0 && ReflectionHelper.getJiraVersion()[0] < 7 && IssueTransitionRepository.blockIssueTransitionExecution(assignment.getIssueKey(), IssueTransitionRepository.JIRA_EVENT_THREAD)) { 
					// Immediate mode on Jira versions before 7 with the issue blocked, execute it now:
					log.debug("*** DELAYED-IMMEDIATE EXECUTION OF " + eventIssue.getKey());
					
					// The target key is blocked for the whole run and released right after.
					executeAssignment(assignment);
					IssueTransitionRepository.unblockIssueTransitionExecution(assignment.getIssueKey());
				} else {
					// Otherwise it goes to the execution queue:
					log.debug("*** PUSHING ISSUE FOR DELAYED-TASKED EXECUTION: " + eventIssue.getKey());
					// Every other entry, including every tasked one, gets a scheduled time and
					// waits for the writer task.
					IssueTransitionRepository.pushAssignment(assignment);
				}
				// Removes the first entry for this orderer, which is the one peeked above, because
				// new entries are appended at the end.
				IssueTransitionRepository.popNextProcessPendingAssignment(eventIssue.getKey());
			} else {
				// The loop ends only when no entry ordered by this issue remains.
				break;
			}
		}
	}
	
	/**
	 * Reindexing is handed to DelayedReindexerManager and requested only when directTransitioner
	 * returned an issue, which means a transition succeeded.
	 */
	public static void executeAssignment(DelayedAssignment assignment) {
		Issue transitionedIssue = directTransitioner(assignment.getField(), assignment.getValue(), assignment.getIssueKey(), assignment.getParentIssueKey(), assignment.getUser(), assignment.getTransitionOptions());
		if (transitionedIssue != null) {
			DelayedReindexerManager.addIssueToReindex(transitionedIssue);
			log.debug("*** DELAYED-TASKED ASSIGNMENT EXECUTED INTO FIELD " + assignment.getField().getName() + " ON ISSUE " + assignment.getIssueKey() + " WITH VALUE " + assignment.getValue() + " BY USER " + assignment.getUser());
		}
	}
	
	/**
	 * Gathers the transitions leading to the target status: normal actions of the current step
	 * whose unconditional result step links to that status, and global actions found by
	 * WorkflowToolbox. It tries the normal ones first and the global ones only if none succeeds. A
	 * null target returns false.
	 */
	private static boolean changeIssueStatus(Status targetStatus, Issue issue, ApplicationUser user, TransitionOptions transitionOptions) {
		boolean success = false;
		
		if (targetStatus != null) {
			JiraWorkflow workflow = ComponentAccessor.getWorkflowManager().getWorkflow(issue);
			Status currentStatus = issue.getStatusObject();
			StepDescriptor currentStep = workflow.getLinkedStep(currentStatus);
			List<ActionDescriptor> normalActions = currentStep.getActions();
			ArrayList<ActionDescriptor> selectedNormalActions = new ArrayList<ActionDescriptor>();
			
			for (ActionDescriptor action : normalActions) {
				ResultDescriptor result = action.getUnconditionalResult();
				StepDescriptor targetStep = workflow.getDescriptor().getStep(result.getStep());
				// Only the unconditional result is checked, so an action whose conditional results
				// reach the status is not selected.
				if(workflow.getLinkedStatusObject(targetStep).equals(targetStatus)) {
					log.debug("*** TRANSITION \"" + action.getName() + "\" IS AVAILABLE FOR ISSUE \"" + issue.getKey() + "\" FOR GOING FROM STATUS \"" + issue.getStatusObject().getName() + "\" TO STATUS \"" + targetStatus.getName() + "\".");
					selectedNormalActions.add(action);
				}
			}
			
			Collection<ActionDescriptor> globalTransitions = WorkflowToolbox.getGlobalActionsWithTargetStatus(workflow, targetStatus);
			
			// With nothing in either set, the miss is logged at info level and false is returned.
			if (selectedNormalActions.size() == 0 && globalTransitions.size() == 0) {
				log.info("*** THERE ISN'T A TRANSITION FROM STATUS \"" + issue.getStatusObject().getName() + "\" TO STATUS \"" + targetStatus.getName() + "\" IN THE WORKFLOW OF ISSUE \"" + issue.getKey() + "\".");
			} else {
				// transitionIssue returns false for an empty list, so falling through to the
				// global transitions also works when no normal action matched.
				success = transitionIssue(issue, selectedNormalActions, user, targetStatus, transitionOptions);
				if (!success) {
					success = transitionIssue(issue, globalTransitions, user, targetStatus, transitionOptions);
				}
			}
		}
		return success;
	}
	
	/**
	 * Resolves a transition given by name or by descriptor; any other type leaves action null,
	 * which is logged and returns false.
	 */
	private static boolean executeTransitionIssue(Object transition, Issue refinedIssue, ApplicationUser user, TransitionOptions transitionOptions) {
		boolean success = false;
		ActionDescriptor action = null;
		if (transition instanceof String) {
			// The name is resolved against the issue's current status and workflow, using the
			// search order of getActionFromString.
			action = getActionFromString((String) transition, refinedIssue);
		} else if (transition instanceof ActionDescriptor) {
			action = (ActionDescriptor) transition;
		}
		if (action != null) {
			success = executeTransition(action, refinedIssue, user, transitionOptions);
		} else {
			log.info("*** THERE ISN'T A TRANSITION CALLED \"" + transition + "\" FROM STATUS \"" + refinedIssue.getStatusObject().getName() + "\" IN THE WORKFLOW OF ISSUE \"" + refinedIssue.getKey() + "\".");
		}
		return success;
	}
	
	/**
	 * Wraps the single action in a list and computes its target status so that transitionIssue can
	 * update the issue object's status after success.
	 */
	private static boolean executeTransition(ActionDescriptor action, Issue issueToBeTransitioned, ApplicationUser user, TransitionOptions transitionOptions) {
		ArrayList<ActionDescriptor> selectedNormalActions = new ArrayList<ActionDescriptor>();
		selectedNormalActions.add(action);
		
		JiraWorkflow workflow = ComponentAccessor.getWorkflowManager().getWorkflow(issueToBeTransitioned);
		Status targetStatus = WorkflowToolbox.getTargetStatus(action, workflow);
		
		return transitionIssue(issueToBeTransitioned, selectedNormalActions, user, targetStatus, transitionOptions);
	}
	
	/**
	 * Searches in four passes and stops at the first hit: exact name among the current step's
	 * actions, exact name among global actions, then both again comparing trimmed, upper-cased
	 * names. For example " close " misses both exact passes and matches "Close" in the third.
	 * Returns null if every pass misses.
	 */
	private static ActionDescriptor getActionFromString(String transitionName, Issue issue) {
		ActionDescriptor output = null;
		
		JiraWorkflow workflow = ComponentAccessor.getWorkflowManager().getWorkflow(issue);
		Status currentStatus = issue.getStatusObject();
		StepDescriptor currentStep = workflow.getLinkedStep(currentStatus);
		List<ActionDescriptor> normalActions = currentStep.getActions();
		
		// Search one specific normal transition from the available:
		for (ActionDescriptor action: normalActions) {
			if (action.getName().equals(transitionName)) {
				output = action;
				break;
			}
		}
		
		// If not found, search in one specific global transition:
		if (output == null) {
			// Global actions are found by scanning all workflow actions and keeping those for
			// which isGlobalAction is true.
			Collection<ActionDescriptor> actions = workflow.getAllActions();
			for (ActionDescriptor action: actions) {
				if (workflow.isGlobalAction(action)) {
					if (action.getName().equals(transitionName)) {
						output = action;
						break;
					}
				}
			}
		}
		
		// If not found, search in one specific normal transition ignoring case:
		if (output == null) {
			for (ActionDescriptor action: normalActions) {
				// Both sides are trimmed and upper-cased, so spacing and letter case are ignored
				// here.
				if (action.getName().trim().toUpperCase().equals(transitionName.trim().toUpperCase())) {
					output = action;
					break;
				}
			}
		}
		
		// If not found, search in one specific global transition ignoring case:
		if (output == null) {
			Collection<ActionDescriptor> actions = workflow.getAllActions();
			for (ActionDescriptor action: actions) {
				if (workflow.isGlobalAction(action)) {
					if (action.getName().trim().toUpperCase().equals(transitionName.trim().toUpperCase())) {
						output = action;
						break;
					}
				}
			}
		}
		
		return output;
	}
	
	
	/**
	 * Tries the actions in iteration order. Each one is validated first (conditions), then
	 * executed, and the loop stops at the first success. The local status codes only record the
	 * outcome of the last action tried; true is returned only for SUCCEED.
	 */
	private static boolean transitionIssue(Issue issue, Collection<ActionDescriptor> actions, ApplicationUser user, Status targetStatus, TransitionOptions transitionOptions) {
		final int NO_TRANSITIONS_AVAILABLE = 0;
		final int SUCCEED = 1;
		final int CONDITION_FAILED = 2;
		final int VALIDATION_FAILED = 3;
		final int EXCEPTION = 4;
		int succees;
		
		if (actions != null && actions.size() > 0) {
			// Until an action passes validation, the result counts as a failed condition.
			succees = CONDITION_FAILED;
			
			com.atlassian.jira.bc.issue.IssueService issueService = ComponentAccessor.getIssueService();
			IssueService.TransitionValidationResult transitionValidationResult;
			
			for (ActionDescriptor action : actions) {
				// Validation uses empty input parameters, so no field values are submitted with
				// the transition.
				transitionValidationResult = JIRACompatibilityHelper.validateTransition(issueService, user, issue.getId(), action.getId(), new IssueInputParametersImpl(), transitionOptions);
				
				if (transitionValidationResult.isValid()) {
					log.debug("*** EVERY CONDITION IN TRANSITION \"" + action.getName() + "\" FOR ISSUE " + issue.getKey() + " IS SATISFIED. TRANSITION EXECUTION IS GOING TO BE ATTEMPTED.");
					IssueService.IssueResult r = null;
					
					try {
						// Exceptions from the transition are caught, so the loop can go on to the
						// next candidate action; r stays null in that case.
						r = JIRACompatibilityHelper.transition(issueService, user, transitionValidationResult);
					} catch(Exception e) {
						succees = EXCEPTION;
						log.error("*** ERROR: Unexpected error while trying to execute transition " + action.getName() + "\" for issue " + issue.getKey() + ". DETAILS: " + e.getMessage());
					}
					
					// On success the in-memory status is set to the target, so a caller holding
					// the same MutableIssue sees the new status without reloading it.
					if (r != null && r.isValid()) {
						log.debug("*** TRANSITION \"" + action.getName() + "\" ON ISSUE " + issue.getKey() + " HAS BEEN EXECUTED SUCCESSFULLY.");
						succees = SUCCEED;
						
						if (targetStatus != null) {
							// If the object is not mutable, it is reloaded by id and the status is
							// set on that reloaded copy, not on the caller's object.
							if (issue instanceof MutableIssue) {
								((MutableIssue) issue).setStatusObject(targetStatus);
							} else {
								issue = issueManager.getIssueObject(issue.getId());
								((MutableIssue) issue).setStatusObject(targetStatus);
							}
						}
						// Stops after the first executed transition, so at most one transition
						// runs per call.
						break;
					} else {
						log.debug("*** EXECUTION OF TRANSITION \"" + action.getName() + "\" ON ISSUE " + issue.getKey() + " AT STATUS \"" + issue.getStatusObject().getName() + "\", HAS FAILED DUE TO A VALIDATOR NOT BEING SATISFIED.");
						// A failed execution leaves the loop running, so the next candidate action
						// is still tried.
						succees = VALIDATION_FAILED;
					}
					
				} else { // The tested transition doesn't satisfy a condition:
					// Error messages are only collected when debug logging is on, which avoids the
					// work otherwise.
					if (log.isDebugEnabled()) {
						ErrorCollection errorCollection = transitionValidationResult.getErrorCollection();
						Collection<String> messages = errorCollection.getErrorMessages();
						for (String m : messages) {
							log.debug("*** TRANSITION \"" + action.getName() + "\" ON ISSUE " + issue.getKey() + " AT STATUS \"" + issue.getStatusObject().getName() + "\", CAN'T BE EXECUTED DUE TO CONDITION NOT SATISFIED. DETAILS: " + m);
						}
					}
				}
			}
		} else {
			// A null or empty collection returns false without contacting the issue service.
			succees = NO_TRANSITIONS_AVAILABLE;
		}
		return succees == SUCCEED;
	}
	
	/**
	 * Milliseconds until the head of the execution queue is due. The value is negative when it is
	 * overdue and null when the queue is empty; for example, a head due at 1500 read at 1200 gives
	 * 300.
	 */
	public static Long nextSleepTime() {
		Long nextWakeUpTime = IssueTransitionRepository.nextWakeUpTime();
		return nextWakeUpTime != null ? (nextWakeUpTime - System.currentTimeMillis()) : null;
	}
	
	public static ArrayList<DelayedAssignment> getExpiredAssignments() { return IssueTransitionRepository.getExpiredAssignments(); }
	
	/**
	 * Removes the given executed entries and returns the next sleep time computed after any
	 * overdue shift.
	 */
	public static Long confirmAssignmentExecution(ArrayList<DelayedAssignment> assignments) { return IssueTransitionRepository.confirmAssignmentExecution(assignments); }
	
	/**
	 * Holds the process queue, the execution queue, the blocked-key list and the current writer
	 * task. Every mutating method is synchronized on this nested class, and the lists are also
	 * wrapped as synchronized lists.
	 */
	private static class IssueTransitionRepository {
		/**
		 * Passed to blockIssueTransitionExecution; only the event-thread value skips the
		 * pending-assignment check.
		 */
		public static final int JIRA_MAIN_THREAD = 0;
		public static final int JIRA_EVENT_THREAD = 1;
		
		/**
		 * Entries waiting for processNewAssignments, found by orderer key and kept in insertion
		 * order.
		 */
		private static List<DelayedAssignment> processPendingAssignments = Collections.synchronizedList(new LinkedList<DelayedAssignment>());
		/**
		 * Entries waiting for the writer task, kept sorted by scheduled time with the earliest at
		 * index 0.
		 */
		private static List<DelayedAssignment> executionPendingAssignments = Collections.synchronizedList(new LinkedList<DelayedAssignment>());
		/**
		 * Keys of issues with a transition currently running; contains is checked before add, so
		 * each key appears at most once.
		 */
		private static List<String> blockedIssues = Collections.synchronizedList(new LinkedList<String>());
		/**
		 * The writer task started most recently, or null when none is recorded.
		 */
		private static FieldWriterTask fieldWriteTask = null;
		
		/**
		 * Selectors for getNextAssignment: peek or pop, and match by orderer key or by target key.
		 */
		private static final int PEEK_MODE = 0;
		private static final int POP_MODE = 1;
		private static final int ORDERER = 0;
		private static final int TOBEWRITTEN = 1;
		
		// Management of Process Queue (Inmediate and Delayed-Inmediate):
		
		public static synchronized void pushNewAssignment(
				GeneralizedField field, 
				Object value, 
				Issue orderer, 
				Issue rawIssue, 
				ApplicationUser author, 
				int assignmentMode,
				String customDelayAsString,
				TransitionOptions transitionOptions) {
			
			// An entry without an orderer could never be drained, because processNewAssignments
			// searches by orderer key, so it is dropped.
			if (orderer != null) {
				if (rawIssue != null) {
					// Appended at the end, which keeps the first-match lookups in insertion order.
					processPendingAssignments.add(new DelayedAssignment(orderer, rawIssue, field, author, value, assignmentMode, customDelayAsString, transitionOptions));
					log.debug("*** DELAYED ASSIGNMENT ACCEPTED. ODERER: " + orderer + " - FIELD: " + field.getName() + " - VALUE: " + value + " - ISSUE: " + rawIssue + " - MODE: " + assignmentMode);
				} else {
					log.error("*** UNEXPECTED ERROR: DELAYED ASSIGNMENT REJECTED DUE TO PARAMETER 'rawIssue' IS NULL. ODERER: " + orderer + " - FIELD: " + field.getName() + " - VALUE: " + value + " - ISSUE: " + rawIssue + " - MODE: " + assignmentMode + ". Please notify issue to: " + "https://helpdesk.example/portal");
					Thread.dumpStack();
				}
			} else {
				log.debug("*** DELAYED ASSIGNMENT REFUSED DUE TO NULL ORDERER ISSUE. FIELD: " + field.getName() + " - VALUE: " + value + " - ISSUE: " + rawIssue + " - MODE: " + assignmentMode);
			}
		}
		
		
		//===========================================================================================================================================================
		//================================= EXECUTION QUEUE ===========================================================================================
		//===========================================================================================================================================================
		
		
		// Push a new assignment into the execution queue, ordered by its scheduled time, and start the writer task if needed:
		public static synchronized void pushAssignment(DelayedAssignment assignment) {
			// Scheduling uses the latest time already pending for the same issue, or now, as the
			// base, so entries for one issue are not scheduled ahead of earlier ones.
			assignment.scheduleAssignment(getLatestExecutionScheduleForIssue(assignment.getIssueKey()));
			
			// Find the correct position of insertion:
			int i = 0;
			// The insertion index follows every entry with an equal or earlier time. For example,
			// with times 100, 200, 200, 300, a new entry at 200 goes to index 3, so ties keep
			// arrival order.
			for (DelayedAssignment a : executionPendingAssignments) {
				if (a.getScheduledTime() > assignment.getScheduledTime()) {
					break;
				}
				i++;
			}
			
			executionPendingAssignments.add(i, assignment);
			
			// A new writer task starts when none is recorded or when this entry is the only one in
			// the queue; in the second case the previous reference is replaced.
			if (fieldWriteTask == null || executionPendingAssignments.size() == 1) {
				fieldWriteTask = new FieldWriterTask();
				Timer timer = WorkflowToolbox.runOnceLater(fieldWriteTask, WRITER_TASK_BIRTH_LATENCY);
				log.debug("*** CREATED TIMER (" + timer + ") FOR FIELD WRITER TASK: " + fieldWriteTask);
			} 
		}
		
		/**
		 * Returns the largest scheduled time among this issue's execution entries, or the current
		 * time if none is later.
		 */
		private static synchronized long getLatestExecutionScheduleForIssue(String issueKey) {
			long output = System.currentTimeMillis();
			
			for (DelayedAssignment a : executionPendingAssignments) {
				if (a.getIssueKey().equals(issueKey) && a.getScheduledTime() > output) {
					output = a.getScheduledTime();
				}
			}
			
			return output;
		}
		
		
		//===========================================================================================================================================================
		//================================= BLOCK MANAGEMENT ===========================================================================================
		//===========================================================================================================================================================
		
		
		// Block the issue if it isn't blocked yet and, unless called from the event thread, it has no pending assignments:
		public static synchronized boolean blockIssueTransitionExecution(String issueKey, int callerThread) {
			boolean output = false;
			
			// Both callers need the key to be unblocked. Only the main thread also needs the issue
			// to have no pending entry in either queue.
			if ((callerThread == JIRA_EVENT_THREAD || !hasPendingAssignments(issueKey)) && !blockedIssues.contains(issueKey)) {
				blockedIssues.add(issueKey);
				output = true;
				log.debug("*** BLOCKED ISSUE " + issueKey + "; BLOCKED ISSUES SIZE: " + blockedIssues.size());
			}
			
			return output;
		}
		
		// Unblock an already blocked issue.
		public static synchronized void unblockIssueTransitionExecution(String issueKey) {
			// Removes the key if present; unblocking a key that is not blocked does nothing.
			blockedIssues.remove(issueKey);
			log.debug("*** UNBLOCKED ISSUE " + issueKey + "; BLOCKED ISSUES SIZE: " + blockedIssues.size());
		}
		
		// Method to check if an issue has a pending assignment/transition:
		public static synchronized boolean hasPendingAssignments(String issueKey) {
			// Matches by target key, not orderer key, so it covers both queues for entries aimed
			// at this issue.
			return getNextAssignment(issueKey, executionPendingAssignments, PEEK_MODE, TOBEWRITTEN) != null || getNextAssignment(issueKey, processPendingAssignments, PEEK_MODE, TOBEWRITTEN) != null;
		}
		
		// Get and remove the next Delayed Assignment to process for the given key:
		private static DelayedAssignment popNextProcessPendingAssignment(String issueKey) {
			return getNextAssignment(issueKey, processPendingAssignments, POP_MODE, ORDERER);
		}
		
		// Get but not remove the next Delayed Assignment to process for the given key:
		private static DelayedAssignment peekNextProcessPendingAssignment(String issueKey) {
			return getNextAssignment(issueKey, processPendingAssignments, PEEK_MODE, ORDERER);
		}
		
		/**
		 * Linear scan returning the first entry whose orderer key or target key, depending on the
		 * selector, equals issueKey. In pop mode it removes that entry by index before breaking,
		 * so the index shift is harmless.
		 */
		private static synchronized DelayedAssignment getNextAssignment(String issueKey, List<DelayedAssignment> list, int mode, int issueToBeSearched /*ORDERER or TOBEWRITTEN*/) {
			DelayedAssignment a;
			DelayedAssignment output = null;
			// Recorded only so the debug line can show the list size before and after.
			int initialSize = list.size(); // For logging purpose.
			
			for(int i = 0; i < list.size(); i++) {
				a = list.get(i);
				if ((issueToBeSearched == IssueTransitionRepository.ORDERER && a.getOrdererIssueKey() != null && a.getOrdererIssueKey().equals(issueKey)) || (issueToBeSearched == IssueTransitionRepository.TOBEWRITTEN && a.getIssueKey() != null && a.getIssueKey().equals(issueKey))) {
					output = a;
					if (mode == IssueTransitionRepository.POP_MODE) {
						list.remove(i);
					}
					break;
				}
			}
			
			log.debug("*** OPERATION: " + (issueToBeSearched == 0 ? "PROCESS" : "EXECUTE") + "; MODE: " + (mode == PEEK_MODE ? "PEEK" : "POP") + " " + issueKey + "; INITIAL SIZE: " + initialSize + "; FINAL SIZE: " + list.size() + "; RETURNED: " + (output != null ? (output.getIssueKey() + "." + output.getField().getName() + "=" + output.getValue() + "; DELAY: " + output.getDelay() + "; MODE: " + (output.getMode() == 0 ? "INMEDIATE" : "TASKED") + "; PARENT: " + output.getParentIssueKey() + "; ORDERER: " + output.getOrdererIssueKey() + "; AUTHOR: " + output.getUser()) : null));
			
			return output;
		}
		
		
		//===========================================================================================================================================================
		//================================= FIELD WRITTING MANAGEMENT =========================================================================================
		//===========================================================================================================================================================
		
		
		public static synchronized Long nextWakeUpTime() {
			Long output = null;
			
			if (executionPendingAssignments.size() > 0) {
				// Index 0 is the earliest entry because pushAssignment keeps the list sorted.
				output = executionPendingAssignments.get(0).getScheduledTime();
			}
			return output;
		}
		
		// Method for the task to get the assignments to be executed:
		public static synchronized ArrayList<DelayedAssignment> getExpiredAssignments() {
			// Collects the leading run of due entries and stops at the first future one, which is
			// valid because the list is sorted. Entries are not removed here;
			// confirmAssignmentExecution removes them later. The contains check keeps one object
			// from being added twice.
			ArrayList<DelayedAssignment> output = new ArrayList<DelayedAssignment>();
			DelayedAssignment a;
			long now = System.currentTimeMillis();
			
			for(Iterator<DelayedAssignment> it = executionPendingAssignments.iterator(); it.hasNext(); ) {
				a = it.next();
				if (a.getScheduledTime() <= now && !output.contains(a)) {
					output.add(a);
				} else {
					break;
				}
			}
			
			return output;
		}
		
		// Method for the task to remove the procesed items from the main list and prepare the next data time:
		public static synchronized Long confirmAssignmentExecution(ArrayList<DelayedAssignment> assignmentsToBeConfirmed) {
			// Removes the executed entries. If the new head is already overdue, every pending
			// schedule is pushed back by DEFAULT_TASKED_DELAY; for example, now 10000 and head
			// 9800 become a head at 10300.
			executionPendingAssignments.removeAll(assignmentsToBeConfirmed);
			
			if (executionPendingAssignments.size() > 0 && executionPendingAssignments.get(0).getScheduledTime() < System.currentTimeMillis()) {
				for(Iterator<DelayedAssignment> it = executionPendingAssignments.iterator(); it.hasNext(); ) {
					it.next().addOffsetToSchedule(DEFAULT_TASKED_DELAY);
				}
			}
			// Calls the outer nextSleepTime, so the result reflects any shift just applied.
			return nextSleepTime();
		}
		
		public static synchronized void notifyFieldWriterTaskDeath(FieldWriterTask task) {
			// An older task reporting its end does not clear the reference to a newer task started
			// by pushAssignment.
			if (fieldWriteTask == task) {
				fieldWriteTask = null;
			}
		}
	}
}
