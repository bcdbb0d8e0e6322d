/*
 * Post-function that gathers issues related to the transitioning issue and copies field values
 * from them into the transitioning issue. Issues can be related through inward or outward links,
 * subtasks, sister subtasks and links entered on the transition screen. execute reads the filter
 * arguments, seeds a work queue with the current issue and repeatedly hands the head of the queue
 * to processIssue. processIssue marks that issue as processed and passes each candidate to
 * WriteLinkedIssuesFunction.evaluateFilteringConditions. Every such call shares the same
 * processed, to-be-processed and to-be-read lists. When the queue is empty, each assignment is
 * written from the collected issues through the inherited readListOfIssuesAndWriteField.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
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

public class ReadLinkedIssuesFunction extends AbstractPostfunction implements FunctionProvider {
    private static Logger log = Logger.getLogger(ReadLinkedIssuesFunction.class);
    /**
     * Supplies the inward and outward links of each issue taken from the queue.
     */
    private final IssueLinkManager issueLinkManager;

    public ReadLinkedIssuesFunction(IssueLinkManager issueLinkManager, PluginLicenseManager licenseManager) {
        super(licenseManager); // This class is a Post-Function
        this.issueLinkManager = issueLinkManager;
    }

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // Executing always the code to initialize for all post-functions
        if (! initialize(transientVars, args, ps)) return;
        
        ArrayList<Assignment> assignments = getAssignmentsForReadingIssues(args);
        if (assignments == null) return;
        
        // Variable PRE-initialization
        ArrayList<Issue> issuesToBeProcessed = new ArrayList<Issue>();
        // The current issue is the only seed of the queue. It is itself read only when cumulative
        // operation is on.
        issuesToBeProcessed.add(sesionIssue);
        // Filled by processIssue and passed, with the other two lists, to every filtering call.
        ArrayList<Issue> issuesAlreadyProcessed = new ArrayList<Issue>();
        ArrayList<Issue> issuesToBeRead = new ArrayList<Issue>();
        
        String inwardIssueLinkTypes = (String) args.get("inwardIssueLinkTypes");
        String outwardIssueLinkTypes = (String) args.get("outwardIssueLinkTypes");
        String issueTypes = (String) args.get("issueTypes");
        String statuses = (String) args.get("statuses");

        // Flags are stored as strings and compared with equals("true"), so a missing flag is
        // treated as false.
        String includeSubtasks = (String) args.get("includeSubtasks");
        if (includeSubtasks == null) {
            includeSubtasks = "false";
        }
        
        String recursiveOperation = (String) args.get("recursiveOperation");
        if (recursiveOperation == null) {
            recursiveOperation = "false";
        }
        
        String cumulativeOperation = (String) args.get("cumulativeOperation");
        if (cumulativeOperation == null) {
            cumulativeOperation = "false";
        }
        
        String includeSisterSubtasks = (String) args.get("includeSisterSubtasks");
        if (includeSisterSubtasks == null) {
            includeSisterSubtasks = "false";
        }
        
        // When projectCondition is missing, the older sameProject flag is mapped to it: "true"
        // becomes current, and any other value becomes any.
        String projectCondition = (String) args.get("projectCondition");
        if (projectCondition == null) {
            // Backward with deprecated parameter
            String sameProject = (String) args.get("sameProject");
            if (sameProject.equals("true")) {
                projectCondition = "current";
            } else {
                projectCondition = "any";
            }
        }

        // With cumulative operation on, the current issue goes to the front of the read list,
        // ahead of every related issue.
        if (cumulativeOperation.equals("true")) {
            issuesToBeRead.add(sesionIssue);
        }
        
        String expression = (String) args.get("expression");

		// Evaluating run with user
		ApplicationUser actingUser = runAs();
        
        // Each pass removes the head of the queue before processing it, and the loop ends only
        // when the queue is empty. How far the walk reaches beyond direct relations depends on
        // what evaluateFilteringConditions queues, and it receives the recursive flag for that.
        while (! issuesToBeProcessed.isEmpty()) {
            // we read the first object in the list
            Issue issueToProcess = issuesToBeProcessed.get(0);
            issuesToBeProcessed.remove(0);
            processIssue(issueToProcess, inwardIssueLinkTypes, outwardIssueLinkTypes, issueTypes, statuses, includeSubtasks, projectCondition, expression,
                    recursiveOperation, includeSisterSubtasks, issuesAlreadyProcessed, issuesToBeProcessed, issuesToBeRead);
        }
        
        // Reading and writing issue by issue into each field source
        for (Assignment a: assignments) {
			try {
				// The issues are already collected, so both the search service and the query are
				// passed as null.
				readListOfIssuesAndWriteField(sesionIssue, issuesToBeRead, a, actingUser, transientVars, null, null);
			} catch (SearchException e) {
				// Not expected here
	            log.error("*** UNEXPECTED ERROR: " + e.getMessage() + ". Please, notify issue at http://support.example");
	            e.printStackTrace();
			}
        }
    }
    
    private void processIssue(Issue issue, String inwardIssueLinkTypes, String outwardIssueLinkTypes, String issueTypes, String statuses, String includeSubtasks,
            String projectCondition, String expression, String recursiveOperation, String includeSisterSubtasks,
            ArrayList<Issue> issuesAlreadyProcessed, ArrayList<Issue> issuesToBeProcessed, ArrayList<Issue> issuesToBeRead) throws WorkflowException {
        // we mark now this issue as processed
        issuesAlreadyProcessed.add(issue);

        List<IssueLink> inwardIssueLinks = issueLinkManager.getInwardLinks(issue.getId());
        List<IssueLink> outwardIssueLinks = issueLinkManager.getOutwardLinks(issue.getId());
        // The project of the issue being processed, not that of the session issue, is passed to
        // each filtering call as the reference for projectCondition.
        Project project = issue.getProjectObject();
        
        // processing linked issues
        for (IssueLink link : inwardIssueLinks) {
            Long issueLinkType = link.getIssueLinkType().getId();
            // Only link types listed in the configured inward types count. An inward link
            // contributes its source issue; the outward loop below contributes the destination
            // issue.
            if (StringToolbox.contains(inwardIssueLinkTypes, issueLinkType)) {
                Issue linkedIssue = link.getSourceObject(); // inwards, of course
                WriteLinkedIssuesFunction.evaluateFilteringConditions(linkedIssue, issueTypes, statuses, projectCondition, project,
                        expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, issuesToBeRead, transientVars);
            }
        }
        for (IssueLink link : outwardIssueLinks) {
            Long issueLinkType = link.getIssueLinkType().getId();
            if (StringToolbox.contains(outwardIssueLinkTypes, issueLinkType)) {
                Issue linkedIssue = link.getDestinationObject(); // outwards, of course
                WriteLinkedIssuesFunction.evaluateFilteringConditions(linkedIssue, issueTypes, statuses, projectCondition, project,
                        expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, issuesToBeRead, transientVars);
            }
        }
        
        // processing linked issue links
        if (issue.equals(sesionIssue)) { // only for "session issue"
            // link with last transition issue link
            TransitionsIssueLinks transitionsIssueLinks = new TransitionsIssueLinks(sesionIssue, transientVars);
            if (transitionsIssueLinks.getIssueLinkDescription() != null) {
                Collection<String> newLinkedIssues = transitionsIssueLinks.getLinkedIssues();
                String issueLinkType = transitionsIssueLinks.getIssueLinkDescription();
                if (isNewLinkTypeAllowed(issueLinkType, inwardIssueLinkTypes, outwardIssueLinkTypes)) {
                    IssueManager issueManager = ComponentAccessor.getIssueManager();
                    ArrayList<String> refinedTransitionLinkedIssues = WorkflowToolbox.removeDuplicatedValues(newLinkedIssues);
                    // Each key of the refined list is looked up through the IssueManager and then
                    // filtered like any other linked issue.
                    for (String transitionIssueKey: refinedTransitionLinkedIssues) { // maybe several issues have been entered
                        Issue linkedIssue = issueManager.getIssueObject(transitionIssueKey);
                        WriteLinkedIssuesFunction.evaluateFilteringConditions(linkedIssue, issueTypes, statuses, projectCondition, project,
                                expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, issuesToBeRead, transientVars);
                    }
                }
            }
        }
        
        // processing subtasks
        if (includeSubtasks.equals("true")) {
            // When includeSubtasks is true, the subtasks of every processed issue are considered,
            // not only those of the session issue.
            Collection<Issue> subtasks = issue.getSubTaskObjects();
            for (Issue subtask: subtasks) {
                WriteLinkedIssuesFunction.evaluateFilteringConditions(subtask, issueTypes, statuses, projectCondition, project,
                        expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, issuesToBeRead, transientVars);
            }
        }
        
        // processing "sister" subtasks
        if (includeSisterSubtasks.equals("true") && issue.isSubTask()) {
            // Sister subtasks are the other subtasks of the same parent. The issue itself is
            // skipped, and this step does not add the parent.
            Collection<Issue> sisterSubtasks = issue.getParentObject().getSubTaskObjects();
            for (Issue subtask: sisterSubtasks) {
                if (! issue.equals(subtask)) {
                    WriteLinkedIssuesFunction.evaluateFilteringConditions(subtask, issueTypes, statuses, projectCondition, project,
                        expression, recursiveOperation, sesionIssue, issuesAlreadyProcessed, issuesToBeProcessed, issuesToBeRead, transientVars);
                }
            }
        }
    }
}
