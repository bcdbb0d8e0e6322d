/*
 * Jira workflow post-function that picks a set of issues related to the issue being transitioned
 * and queues a transition or status change for each of them. execute selects targets by the
 * "issueSelectionMode" argument: some modes hand one issue straight to transitionIssue, some build
 * a collection, and others build a JQL Query that is searched in pages. Collections always pass
 * through filterIssues, which removes duplicates and applies the issue type, status and resolution
 * filters; query results are filtered only in the story modes. The whole run happens with the
 * runAs user set as the logged-in user, and the previous user is restored in a finally block.
 */
package com.prirazo.jira.plugins.workflowToolbox.postfunctions;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.query.Query;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.JIRASoftwareSupport;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueTransitionManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.TransitionOptionsHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.TransitionsIssueLinks;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Keeps the JQL parser, search service and authentication context given to the constructor; the
 * license manager goes only to the superclass, and sesionIssue, args and runAs used below are
 * inherited from it.
 */
public class TransitionIssues extends AbstractPostfunction implements FunctionProvider {

    private static Logger log = Logger.getLogger(TransitionIssues.class);

	/**
	 * Used only in "jql" mode to turn the expanded query text into a Query; the "issueList" branch
	 * declares a local Parser with the same name that hides this field.
	 */
	private final JqlQueryParser parser;
	private final SearchService searchService;
  	/**
  	 * Used to swap the logged-in user for the acting user while execute runs, and to swap it back
  	 * afterwards.
  	 */
  	private final JiraAuthenticationContext jiraAuthenticationContext;

    public TransitionIssues(JqlQueryParser parser, SearchService searchService, PluginLicenseManager licenseManager, JiraAuthenticationContext jiraAuthenticationContext) {
        super(licenseManager);
        this.parser = parser;
        this.searchService = searchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // When initialize returns false the method returns before the user swap, so nothing is
        // changed.
        if (! initialize(transientVars, args, ps)) return;

        // The mode picks one branch of the switch; an unknown value matches no case, so issues and
        // query stay null and nothing is transitioned.
        String issueSelectionMode = (String) args.get("issueSelectionMode");

        // Cancel if issueSelectionMode isn't set
        if (issueSelectionMode == null) return;

        log.debug(issueSelectionMode);

        // The acting user serves both as the logged-in user during the run and as the searcher for
        // JQL queries.
        final ApplicationUser actingUser = this.runAs();

        // Remembered before the swap so the finally block can restore it even when a branch
        // throws.
        ApplicationUser currentUser = jiraAuthenticationContext.getUser();

        jiraAuthenticationContext.setLoggedInUser(actingUser);
        try {

        String jqlQuery = (String) args.get("jqlQuery");
        // Options, the delayed flag and the delay are read once and shared by every target issue.
        final TransitionOptions transitionOptions = TransitionOptionsHelper.getTransitionOptions(args);
        boolean executedDelayed = TransitionOptionsHelper.checkOption(args, "delayedExecution");

        int delay = TransitionOptionsHelper.getDelay(args);

        // After the switch, a non-null issues collection is filtered and transitioned, and a
        // non-null query is searched; the modes that transition a single issue set neither.
        Collection<Issue> issues = null;

        Query query = null;

        switch (issueSelectionMode) {
            case "currentIssue":
                // transitionIssue always forces delayed execution for the session issue itself.
                transitionIssue(sesionIssue, transitionOptions, executedDelayed, delay);
                break;
            case "parentIssue":
                // For an issue that is not a subtask this mode does nothing.
                if (sesionIssue.isSubTask()) transitionIssue(sesionIssue.getParentObject(), transitionOptions, executedDelayed, delay);
                break;
            case "linkedEpic":
                // If no epic is found, the null result is skipped by transitionIssue.
                transitionIssue(JIRASoftwareSupport.getLinkedEpic(sesionIssue), transitionOptions, executedDelayed, delay);
                break;
            case "jql":
                // A blank expression builds no query, so nothing is transitioned in this mode.
                if (! jqlQuery.trim().isEmpty()) {
                    // Generate the JQL query that returns the targeted issues
                    String refinedParsedString = StringToolbox.perfectJQLQueryInRunTime(ParsingService.parseInBasicModeForJQL(jqlQuery, sesionIssue, 3, sesionIssue, transientVars));
                    // JQL syntax or argument errors abort the post-function with
                    // InvalidInputException, while a FieldValidationException is only logged.
                    try {
                        query = parser.parseQuery(refinedParsedString);
                    } catch (JqlParseException jpe) {
                        throw new InvalidInputException ("INVALID JQL QUERY IN POST_FUNCTION \"Transition Issues\"");
                    } catch (IllegalArgumentException jpe) {
                        throw new InvalidInputException ("INVALID ARGUMENT ON JQL QUERY AT POST_FUNCTION \"Transition Issues\"");
                    } catch (FieldValidationException e) {
                        // query stays null here, so the search step below is skipped.
                        log.debug("*** JQL QUERY COULDN'T BE EXECUTED DUE TO A FieldValidationException: \"" + refinedParsedString + "\"");
                    }
                }
                break;
            case "issueList":
                if (! jqlQuery.trim().isEmpty()) {
                    // Evaluates the expression against the session issue, yielding a collection of
                    // issues instead of JQL.
                    Parser parser = ParsingService.newParser(sesionIssue, jqlQuery, 3, sesionIssue, transientVars);
                    try {
                        // Each failure is rethrown as a WorkflowException whose message includes
                        // the expression, so the triggering transition fails.
                        issues = parser.getIssueListValue();
                    } catch (TokenMgrError tme) {
                        String errorMessage = "Lexical error in issue list expression '" + jqlQuery + "' at 'Transition Issues' post-function. >>> " + tme.getMessage();
                        log.error("*** " + errorMessage, tme);
                        throw new WorkflowException(errorMessage);
                    } catch (ParseException pe) {
                        String errorMessage = "Parse error in issue list expression '" + jqlQuery + "' at 'Transition Issues' post-function. >>> " + pe.getMessage();
                        log.error("*** " + errorMessage, pe);
                        throw new WorkflowException(errorMessage);
                    } catch (WorkflowException we) {
                        String errorMessage = "Error while evaluating issue list expression '" + jqlQuery + "' at 'Transition Issues' post-function. >>> " + we.getMessage();
                        log.error("*** " + errorMessage, we);
                        throw new WorkflowException(errorMessage);
                    }
                }
                break;
            case "siblingSubtasks":
                IssueManager issueManager =  ComponentAccessor.getIssueManager();
                // Reloads the parent through IssueManager and takes all of its subtasks; a
                // top-level issue gets an empty list.
                issues = sesionIssue.isSubTask() ? issueManager.getIssueObject(sesionIssue.getParentObject().getId()).getSubTaskObjects() : Collections.<Issue>emptyList();
                // Excludes the current subtask so that only its siblings are targeted.
                issues.remove(sesionIssue);
                break;
            case "subtasks":
                issues = sesionIssue.getSubTaskObjects();
                break;
            case "siblingStories":
                Issue issue = JIRASoftwareSupport.getLinkedEpic(sesionIssue);
                CustomField epicLink = JIRASoftwareSupport.getEpicLinkCustomField();
                // Without an epic link field or a linked epic, query stays null and nothing is
                // transitioned.
                if (epicLink != null && issue != null) {
                    JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
                    // Example: epic ABC-1 and current story ABC-5 give "Epic Link = ABC-1 AND
                    // issue != ABC-5", which matches every other story in that epic.
                    query = jqlClauseBuilder.customField(epicLink.getIdAsLong()).eq().string(issue.getKey()).and().issue().notEq(sesionIssue.getId()).buildQuery();
                    JqlStringSupport jqlStringSupport = ComponentAccessor.getComponent(JqlStringSupport.class);
                    // Logs the JQL text of the built query for debugging only.
                    log.debug("jql: " + jqlStringSupport.generateJqlString(query));
                }
                break;
            case "stories":
                epicLink = JIRASoftwareSupport.getEpicLinkCustomField();
                if (epicLink != null) {
                    JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
                    // Treats the current issue as the epic and matches every issue whose epic link
                    // holds its key.
                    query = jqlClauseBuilder.customField(epicLink.getIdAsLong()).eq().string(sesionIssue.getKey()).buildQuery();
                }
                break;
            case "linkedIssues":
                // Built from the session issue and transientVars; its link type, link description
                // and issue list are merged in below alongside the stored links.
                TransitionsIssueLinks transitionsIssueLinks = new TransitionsIssueLinks(sesionIssue,transientVars);

                String issueLinkTypes = (String) args.get("issueLinkTypes");

                // The value is a comma list such as "inward_10000,outward_10001"; when it is blank
                // or missing, every linked issue is taken instead.
                if (issueLinkTypes != null && issueLinkTypes.trim().length() > 0) {
                    // An issue will be considered if its issue links are of the specified issueLinkTypes,
                    // and they're the same direction (inward or outward).

                    issues = new LinkedList<>();

                    // The same string is parsed twice, once per direction, keeping only the ids
                    // with the matching prefix.
                    Collection<Long> selectedInwardLinkTypesIds = getSelectedLinkTypesIds(issueLinkTypes,true);
                    Collection<Long> selectedOutwardLinkTypesIds = getSelectedLinkTypesIds(issueLinkTypes,false);

                    IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
                    IssueLinkTypeManager issueLinkTypeManager  = ComponentAccessor.getComponent(IssueLinkTypeManager.class);

                    List<IssueLinkType> selectedInwardIssueLinkTypes = new LinkedList<>();
                    List<IssueLinkType> selectedOutwardIssueLinkTypes = new LinkedList<>();


                    IssueLinkType issueLinkType;

                    // Ids with no existing link type are dropped silently.
                    for (Long issueLinkTypeId : selectedInwardLinkTypesIds) {
                        issueLinkType = issueLinkTypeManager.getIssueLinkType(issueLinkTypeId);
                        if (issueLinkType != null) {
                            selectedInwardIssueLinkTypes.add(issueLinkType);
                        }
                    }

                    for (Long issueLinkTypeId : selectedOutwardLinkTypesIds) {
                        issueLinkType = issueLinkTypeManager.getIssueLinkType(issueLinkTypeId);
                        if (issueLinkType != null) {
                            selectedOutwardIssueLinkTypes.add(issueLinkType);
                        }
                    }

                    // Reads the links without checking the acting user's permissions.
                    LinkCollection linkCollection = issueLinkManager.getLinkCollectionOverrideSecurity(sesionIssue);

                    List<Issue> linkedIssues;

                    // An issue reached through several types or directions is added more than
                    // once; filterIssues removes the duplicates.
                    for (IssueLinkType ilt : selectedInwardIssueLinkTypes) {
                        linkedIssues = linkCollection.getInwardIssues(ilt.getName());
                        if (linkedIssues != null && ! linkedIssues.isEmpty())
                            issues.addAll(linkedIssues);
                        // The extra issues are added only when both the type and the inward
                        // description match, which keeps the direction apart for types whose two
                        // descriptions differ.
                        if (ilt.equals(transitionsIssueLinks.getIssueLinkType()) && ilt.getInward().equals(transitionsIssueLinks.getIssueLinkDescription()))
                            issues.addAll(transitionsIssueLinks.getLinkedIssueObjetcs());
                    }

                    for (IssueLinkType ilt : selectedOutwardIssueLinkTypes) {
                        linkedIssues = linkCollection.getOutwardIssues(ilt.getName());
                        if (linkedIssues != null && ! linkedIssues.isEmpty())
                            issues.addAll(linkedIssues);
                        // Same check as the inward loop, compared with the outward description
                        // instead.
                        if (ilt.equals(transitionsIssueLinks.getIssueLinkType()) && ilt.getOutward().equals(transitionsIssueLinks.getIssueLinkDescription()))
                            issues.addAll(transitionsIssueLinks.getLinkedIssueObjetcs());
                    }

                } else {
                    IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
                    LinkCollection linkCollection = issueLinkManager.getLinkCollectionOverrideSecurity(sesionIssue);
                    // With no types selected, every linked issue in either direction is a target.
                    issues = linkCollection.getAllIssues();
                    if (transitionsIssueLinks.getLinkedIssues() != null) issues.addAll(transitionsIssueLinks.getLinkedIssueObjetcs());
                }
                break;
        }

        if (issues != null) {
            if (! issues.isEmpty()) {
                // Filtering is skipped on an empty collection, and the second check covers the
                // case where filtering removes everything.
                issues = filterIssues(issues);
            }

            if (! issues.isEmpty()) {
                for (Issue issue : issues) {
                    transitionIssue(issue, transitionOptions, executedDelayed, delay);
                }
            }
        }

        if (query != null) {
            // query stays null when the JQL couldn't be parsed
            try {
                // The first page holds up to 1000 results and is fetched as the acting user.
                SearchResults results = JIRACompatibilityHelper.search(searchService, actingUser, query, new PagerFilter(1000));
                int totalIssues = results.getTotal();
                // All pages are read before any issue is transitioned, since a transition can make
                // an issue stop matching the query.
                List<Issue> selectedIssues = new LinkedList<Issue>();
                // Example: 2500 matches come in pages of 1000, 1000 and 500, so i becomes 1000,
                // 2000 and then 2500, which reaches the total and ends the loop; an empty page
                // also ends it.
                for (int i = 0; true; ) {
                    List<Issue> issuesInPage = results.getIssues();
                    if (issuesInPage.isEmpty()) break;
                    
                    i += issuesInPage.size();
                    
                    // Only siblingStories and stories contain "stories", so a plain "jql" query is
                    // never filtered by type, status or resolution.
                    if (issueSelectionMode.toLowerCase().contains("stories")) {
                        issuesInPage = filterIssues(issuesInPage);
                    }

                    selectedIssues.addAll(issuesInPage);
                    if (i >= totalIssues) break;
                    // Fetch the next page of at most 1000 issues
                    results = JIRACompatibilityHelper.search(searchService, actingUser, query, new PagerFilter(results.getNextStart(), 1000));
                }
                // Transitions start only after every page has been collected.
                for (Issue issueResult : selectedIssues) {
                    transitionIssue(issueResult, transitionOptions, executedDelayed, delay);
                }
            } catch (SearchException se) {
                // Search failures abort the post-function with InvalidInputException.
                throw new InvalidInputException ("ERROR AT EXECUTING JQL QUERY IN POST_FUNCTION \"Transition Issues\"");
            } catch (IllegalArgumentException jpe) {
                throw new InvalidInputException ("INVALID ARGUMENT ON JQL QUERY AT POST_FUNCTION \"Transition Issues\"");
            }
        }

        } finally {
        // Runs on both normal and exceptional exit, so the previous logged-in user is always
        // restored.
        jiraAuthenticationContext.setLoggedInUser(currentUser);
        }
    }

    /**
     * Queues one change for one issue and skips null. When "actionType" is "transition",
     * "transitionSelection" is split on "_X_X_": for example "Sales_X_X_31" gives workflow "Sales"
     * and action id 31, and every action in that workflow with that id is pushed. Any other string
     * value moves the issue to the status held in "statusSelection". A missing or non-string
     * actionType only logs an error, and nothing is queued.
     */
    @SuppressWarnings("deprecation")
	private void transitionIssue(Issue issue, TransitionOptions transitionOptions, boolean executedDelayed, int delay) {
        if (issue == null) return;
        // The issue currently being transitioned always takes the delayed path, so its configured
        // delay is kept even when delayedExecution is off.
        if (issue.equals(sesionIssue)) executedDelayed = true;
        // Without delayed execution the change is pushed with a delay of zero.
        if (! executedDelayed) delay = 0;
        if (this.args.get("actionType") instanceof String) {
            String actionType = (String) this.args.get("actionType");
            if ("transition".equals(actionType)) {
                String transitionKey = (String) this.args.get("transitionSelection");
                String workflowName = transitionKey.split("_X_X_")[0];
                String transitionId = transitionKey.split("_X_X_")[1];
                for (ActionDescriptor ad : ComponentAccessor.getWorkflowManager().getWorkflow(workflowName).getAllActions()) {
                    // Integer.valueOf is unboxed for the int comparison, so ids are compared by
                    // value.
                    if (ad.getId() == Integer.valueOf(transitionId)) {
                        IssueTransitionManager.pushTransitionExecution(ad, issue, this.sesionIssue, this.runAs(), delay, transitionOptions);
                    }
                }
            } else {
                // Otherwise move the issue to the selected status
                String statusId = (String) this.args.get("statusSelection");
                com.atlassian.jira.issue.status.Status status = ComponentAccessor.getConstantsManager().getStatusObject(statusId);
                IssueTransitionManager.pushTransitionToStatus(status, issue, this.sesionIssue, this.runAs(), delay, transitionOptions);
            }
        } else {
            log.error ("INVALID ARGUMENT ON ACTION TYPE AT POST_FUNCTION \\\"Transition Issues\\\"");
        }
    }

    /**
     * Returns a new list that holds each input issue once and meets the configured filters. The
     * ids in "issueTypes", "subtaskIssueTypes", "statuses" and "resolutions" are resolved through
     * ConstantsManager, and unknown ids are dropped. An empty selection places no restriction on
     * that attribute. Modes whose name contains "subtask" check the subtask type list, and all
     * other modes check the issue type list.
     */
    @SuppressWarnings("unchecked")
    private List<Issue> filterIssues(Collection<Issue> unfilteredIssues) {
        log.debug(unfilteredIssues);
        
        String issueSelectionMode = (String) args.get("issueSelectionMode");

        LinkedList<Issue> issues = new LinkedList<>();

        Collection<String> selectedIssueTypesIds = getSelectedIds("issueTypes");
        Collection<String> selectedSubtaskIssueTypesIds = getSelectedIds("subtaskIssueTypes");
        Collection<String> selectedStatusesIds = getSelectedIds("statuses");
        Collection<String> selectedResolutionIds = getSelectedIds("resolutions");

        List<IssueType> selectedIssueTypes = new LinkedList<>();
        List<IssueType> selectedSubtaskIssueTypes = new LinkedList<>();
        List<Status> selectedStatuses = new LinkedList<>();
        List<Resolution> selectedResolutions = new LinkedList<>();

        ConstantsManager constantsManager = ComponentAccessor.getConstantsManager();

        IssueType issueType;
        Status status;
        Resolution resolution;

        for (String issueTypeId : selectedIssueTypesIds) {
            issueType = constantsManager.getIssueTypeObject(issueTypeId);
            if (issueType != null) selectedIssueTypes.add(issueType);
        }

        for (String issueTypeId : selectedSubtaskIssueTypesIds) {
            issueType = constantsManager.getIssueTypeObject(issueTypeId);
            if (issueType != null) selectedSubtaskIssueTypes.add(issueType);
        }

        for (String statusId : selectedStatusesIds) {
             status = constantsManager.getStatusObject(statusId);
            if (status != null) selectedStatuses.add(status);
        }

        for (String resolutionId : selectedResolutionIds) {
            resolution = constantsManager.getResolutionObject(resolutionId);
            if (resolution != null) selectedResolutions.add(resolution);
        }
        
        for (Issue issue : unfilteredIssues) {            
        	// Duplicates are skipped by a linear contains check, which keeps the first occurrence
        	// and the input order.
        	if (! issues.contains(issue)) {
                issueType = issue.getIssueTypeObject();
                if (issueSelectionMode.toLowerCase().contains("subtask")) {
                    if (! selectedSubtaskIssueTypes.isEmpty() && ! selectedSubtaskIssueTypes.contains(issueType)) continue;
                    status = issue.getStatusObject();
                    if (! selectedStatuses.isEmpty() && ! selectedStatuses.contains(status)) continue;
                    resolution = issue.getResolutionObject();
                    // When any resolution is selected, an unresolved issue is excluded.
                    if (! selectedResolutions.isEmpty() && (resolution == null || ! selectedResolutions.contains(resolution))) continue;
                    issues.add(issue);
                } else {
                    if (! selectedIssueTypes.isEmpty() && ! selectedIssueTypes.contains(issueType)) continue;
                    status = issue.getStatusObject();
                    if (! selectedStatuses.isEmpty() && ! selectedStatuses.contains(status)) continue;
                    resolution = issue.getResolutionObject();
                    if (! selectedResolutions.isEmpty() && (resolution == null || ! selectedResolutions.contains(resolution))) continue;
                    issues.add(issue);
                }
            }
        }
        log.debug(issues);
        return issues;
    }

    /**
     * Splits the comma list and keeps the tokens with the requested "inward_" or "outward_"
     * prefix, turning the rest of each token into a Long. For example,
     * "inward_10000,outward_10001" gives [10000] for inward and [10001] for outward. A non-numeric
     * remainder throws NumberFormatException.
     */
    private Collection<Long> getSelectedLinkTypesIds(String issueLinkTypes, boolean inward) {
        Collection<Long> selectedIssueLinkTypesIds = new LinkedList<>();

        if (issueLinkTypes != null) {
            StringTokenizer st = new StringTokenizer(issueLinkTypes, ",");

            String id;

            while (st.hasMoreTokens()) {
                id = st.nextToken();
                if (inward && id.startsWith("inward_")) {
                    selectedIssueLinkTypesIds.add(Long.valueOf(id.replace("inward_","")));
                } else if (! inward && id.startsWith("outward_")) {
                    selectedIssueLinkTypesIds.add(Long.valueOf(id.replace("outward_","")));
                }
            }
        }

        return selectedIssueLinkTypesIds;
    }

    /**
     * Returns the comma-separated tokens of a string argument in their given order; a missing or
     * non-string argument gives an empty list, and StringTokenizer skips empty tokens between
     * adjacent commas.
     */
    private Collection<String> getSelectedIds(String paramName) {
        Collection<String> selectedIds = new LinkedList<>();

        Object param = this.args.get(paramName);

        if (param != null && param instanceof String) {
            if (param != null) {
                StringTokenizer st = new StringTokenizer((String) param, ",");

                while (st.hasMoreTokens()) {
                    selectedIds.add(st.nextToken());
                }
            }
        }

        return selectedIds;
    }

}
