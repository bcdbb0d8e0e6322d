/*
 * Runs as a workflow post-function that finds issues related to the transitioning issue and writes
 * field values into them. Starting from the transitioning issue, execute works through a queue.
 * For each issue, processIssue gathers the inward and outward links of the chosen types, links
 * added during the current transition, and optionally subtasks and sibling subtasks, then passes
 * each candidate to evaluateFilteringConditions. That method filters by issue type, status,
 * project and an optional boolean expression, adds passing issues to the write list and, when
 * recursion is on, puts them back onto the queue. Writing happens only after the queue is empty.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.Assignment;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.TransitionsIssueLinks;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WriteLinkedIssuesFunction extends AbstractPostfunction implements FunctionProvider {
	private static Logger log = Logger.getLogger(WriteLinkedIssuesFunction.class);
 	private final IssueLinkManager issueLinkManager;
    /**
     * Set at the start of each execute call and read while the collected issues are written.
     */
    private boolean enableEmailNotification;
    
	public WriteLinkedIssuesFunction(IssueLinkManager issueLinkManager, IssueManager issueManager, PluginLicenseManager licenseManager) {		
		super(licenseManager);
		this.issueLinkManager = issueLinkManager;
	}

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        if (!initialize(transientVars, args, ps)) {
            return;
        }
        enableEmailNotification = getEnableEmailNotification();
		// Work queue for the breadth-first walk; it begins with only the transitioning issue.
		ArrayList<Issue> issuesToBeProcessed = new ArrayList<Issue>();
		issuesToBeProcessed.add(sesionIssue);
		// Issues whose relations have already been followed. Candidates found in this list are
		// skipped, which also keeps the transitioning issue out of the write list.
		ArrayList<Issue> issuesAlreadyProcessed = new ArrayList<Issue>();
		// Issues that passed every filter, kept without duplicates and in the order they were
		// found.
		ArrayList<Issue> issuesToBeWritten = new ArrayList<Issue>();
		String inwardIssueLinkTypes = (String)args.get("inwardIssueLinkTypes");
		String outwardIssueLinkTypes = (String)args.get("outwardIssueLinkTypes");
		String issueTypes = (String)args.get("issueTypes");
		String statuses = (String)args.get("statuses");
		String includeSubtasks = (String)args.get("includeSubtasks");
		// Missing flags default to "false", which turns the matching option off.
		if (includeSubtasks == null) includeSubtasks = "false";
		String recursiveOperation = (String)args.get("recursiveOperation");
		if (recursiveOperation == null) recursiveOperation = "false";
		String includeSisterSubtasks = (String)args.get("includeSisterSubtasks");
		if (includeSisterSubtasks == null) includeSisterSubtasks = "false";
		
		String projectCondition = (String)args.get("projectCondition");
		if (projectCondition == null) { // WITHOUT projectCondition, THE OLDER sameProject OPTION IS USED
			String sameProject = (String)args.get("sameProject");
			if (sameProject.equals("true")) projectCondition = "current";
			else projectCondition = "any";
		}
		String expression = (String)args.get("expression");

        ApplicationUser actingUser = runAs();
		// Without recursion only the transitioning issue is processed, so only its direct
		// relations are written. With recursion each passing issue is queued. An issue reached
		// from two places before it is dequeued can be queued twice, but the write list still
		// holds it once.
		while (!issuesToBeProcessed.isEmpty()){
			Issue issueToProcess = issuesToBeProcessed.get(0);
			issuesToBeProcessed.remove(0);
			processIssue(issueToProcess, inwardIssueLinkTypes, outwardIssueLinkTypes, 
					issueTypes, statuses, includeSubtasks, projectCondition, expression, 
					recursiveOperation, includeSisterSubtasks, issuesAlreadyProcessed, 
					issuesToBeProcessed, issuesToBeWritten);
		}
		//FINALLY, UPDATE THE FIELDS OF THE LINKED ISSUES
		ArrayList<Assignment> assignments = getAssignmentsForWritingIssues(args);
		// Assignment by assignment: each assignment is written into all collected issues before
		// the next assignment starts. dontOverwrite limits a write to issues where the target
		// value, read as a string, is empty.
		for (Assignment a : assignments){
			for (Issue i : issuesToBeWritten){
			    if (!a.getDontOverwrite() || a.getTarget().getStringValue(i, 3, sesionIssue, transientVars).isEmpty() ) 
			        writeRemoteIssue(i, sesionIssue, a, actingUser, enableEmailNotification, transientVars);
			}		
		}
	}
	
	/**
	 * Marks the issue as processed before looking at its relations, so a link leading back to it
	 * is ignored. Inward links contribute their source issue and outward links their destination
	 * issue, each only when the link type id is in the matching configured list. The project used
	 * by the project filter is that of the issue being processed, which with recursion need not be
	 * the transitioning issue.
	 */
	@SuppressWarnings("unchecked")
	private void processIssue(Issue issue, String inwardIssueLinkTypes, String outwardIssueLinkTypes, 
			String issueTypes, String statuses, String includeSubtasks, String projectCondition, String expression, 
			String recursiveOperation, String includeSisterSubtasks, ArrayList<Issue> issuesAlreadyProcessed, 
			ArrayList<Issue> issuesToBeProcessed, ArrayList<Issue> issuesToBeWritten) throws WorkflowException{
		issuesAlreadyProcessed.add(issue);
		List<IssueLink> inwardIssueLinks = this.issueLinkManager.getInwardLinks(issue.getId());
		List<IssueLink> outwardIssueLinks = this.issueLinkManager.getOutwardLinks(issue.getId());
		//IT SEEMS THAT SUB-TASK ARE ALSO RETRIEVED AS "OUTWARD LINKS":
		inwardIssueLinks = WorkflowToolbox.removeSubtaskLinks(inwardIssueLinks);
		outwardIssueLinks = WorkflowToolbox.removeSubtaskLinks(outwardIssueLinks);
		Project project = issue.getProjectObject();
		for (IssueLink link : inwardIssueLinks){
			Long issueLinkType = link.getIssueLinkType().getId();
			if (StringToolbox.contains(inwardIssueLinkTypes, issueLinkType)){
				Issue linkedIssue = link.getSourceObject();
				evaluateFilteringConditions(linkedIssue, issueTypes, statuses, projectCondition, 
						project, expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, 
						issuesToBeWritten, transientVars);
			}
		}
		for (IssueLink link : outwardIssueLinks){
			Long issueLinkType = link.getIssueLinkType().getId();
			if (StringToolbox.contains(outwardIssueLinkTypes, issueLinkType)){
				Issue linkedIssue = link.getDestinationObject();
				evaluateFilteringConditions(linkedIssue, issueTypes, statuses, projectCondition, 
						project, expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, 
						issuesToBeWritten, transientVars);
			}
		}
		//WE ALSO CONSIDER A NEW LINK CREATED IN THE CURRENT ISSUE OPERATION
		if (issue.equals(sesionIssue)){
		    // Built from transientVars; when it reports no link description, this block is
		    // skipped.
		    TransitionsIssueLinks transitionsIssueLinks = new TransitionsIssueLinks(sesionIssue, transientVars);
		    if (transitionsIssueLinks.getIssueLinkDescription() != null){
		        Collection<String> newLinkedIssues = transitionsIssueLinks.getLinkedIssues();
		        String issueLinkType = transitionsIssueLinks.getIssueLinkDescription();
		        // The new link's description is checked against the configured inward and outward
		        // type lists before any of its issues are considered.
		        if (isNewLinkTypeAllowed(issueLinkType, inwardIssueLinkTypes, outwardIssueLinkTypes)){
		            IssueManager issueManager = ComponentAccessor.getIssueManager();
		            // Duplicate keys are dropped so each newly linked issue is looked up and
		            // evaluated once.
		            ArrayList<String> refinedTransitionLinkedIssues = WorkflowToolbox.removeDuplicatedValues(newLinkedIssues);
		            for (String transitionIssueKey : refinedTransitionLinkedIssues) {
		                Issue linkedIssue = issueManager.getIssueObject(transitionIssueKey);
		                evaluateFilteringConditions(linkedIssue, issueTypes, statuses, projectCondition, project, 
		                        expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, 
		                        issuesToBeWritten, transientVars);
		            }
		        }
		    }
		}
		if (includeSubtasks.equals("true")){
			Collection<Issue> subtasks = issue.getSubTaskObjects();
			for (Issue subtask : subtasks){
				evaluateFilteringConditions(subtask, issueTypes, statuses, projectCondition, 
						project, expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, 
						issuesToBeWritten, transientVars);
			}
		}
		// For a subtask, its siblings under the same parent are candidates as well, excluding the
		// subtask itself; the parent is not added here.
		if (includeSisterSubtasks.equals("true") && issue.isSubTask()){
		    Collection<Issue> subtasks = issue.getParentObject().getSubTaskObjects();
		    for (Issue subtask : subtasks){
		        if (!issue.equals(subtask)) evaluateFilteringConditions(subtask, issueTypes, statuses, projectCondition, 
		                project, expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, 
		                issuesToBeWritten, transientVars);
		    }
		}
	}
	
	/**
	 * Applies the filters in order: type, status, project, not yet processed, then expression;
	 * failing any one leaves the issue out. An empty issueTypes or statuses string accepts every
	 * value. projectCondition accepts "any", "current" (same project as the given project) or
	 * "anyButCurrent"; any other value rejects every issue. For example, with statuses empty,
	 * projectCondition "any" and no expression, every not-yet-processed candidate of a listed type
	 * is added.
	 */
	public static void evaluateFilteringConditions(Issue issueToBeEvaluated, String issueTypes, String statuses, 
			String projectCondition, Project project, String expression, String recursiveOperation,
			Issue sesionIssue, ArrayList<Issue> issuesAlreadyProcessed, 
			ArrayList<Issue> issuesToBeProcessed, ArrayList<Issue> issuesToBeReadOrWritten, Map<String,Object> transientVars) throws WorkflowException {
		String issueType = issueToBeEvaluated.getIssueTypeObject().getId();
		if (StringToolbox.contains(issueTypes, issueType) || issueTypes.equals("")) {
			String issueStatus = issueToBeEvaluated.getStatusObject().getId();
			if (StringToolbox.contains(statuses, issueStatus) || statuses.equals("")) {
				boolean sameProject = project.getId().equals(issueToBeEvaluated.getProjectObject().getId());
				if (projectCondition.equals("any") || 
						(projectCondition.equals("current") && sameProject) || (projectCondition.equals("anyButCurrent") && !sameProject)){
					if (!issuesAlreadyProcessed.contains(issueToBeEvaluated)){								
						boolean success = true;
						// A null or blank expression leaves success true, so the issue passes on
						// the earlier filters alone.
						if (expression != null && !expression.trim().isEmpty()) {
							// The candidate is passed as the remote issue alongside the
							// transitioning issue.
							Parser parser = ParsingService.newParserWithRemoteIssue(sesionIssue, issueToBeEvaluated, expression, 3, sesionIssue, transientVars);
							try {
								success = parser.getLogicalValue();
							} catch (ParseException e){   
								String errorMessage ="ERROR IN FORMULA \"" + expression +"\" : " + e.getMessage();		  
								log.error("*** " + errorMessage);
								throw new WorkflowException (errorMessage);
							} catch (TokenMgrError e){
								String errorMessage ="ERROR IN FORMULA \"" + expression +"\" : " + e.getMessage();									  
								log.error("*** " + errorMessage);
								throw new WorkflowException (errorMessage);
							} catch  (WorkflowException e){ 
								success = false; // AN EXPRESSION THAT CAN'T BE EVALUATED COUNTS AS FALSE
							}
						}
						// Queuing depends only on success and the recursion flag, so an issue
						// already in the write list can still be queued again.
						if (success && recursiveOperation.equals("true")) issuesToBeProcessed.add(issueToBeEvaluated);
						if (success && !issuesToBeReadOrWritten.contains(issueToBeEvaluated)) issuesToBeReadOrWritten.add(issueToBeEvaluated);
					}
				}	
			}
		}
	}
}
