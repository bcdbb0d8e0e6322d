/*
 * Removes issue links from one or more reference issues during a workflow transition, keeping only
 * links that pass link-type, issue-type, status, project and optional opposite-end filters.
 * execute first picks the reference issues, which are the current issue, the issue keys listed in
 * a field or a JQL result. It then optionally builds a list of allowed opposite-end issues the
 * same way, reads the filter arguments and walks each reference issue's inward and outward links.
 * Each link passes the link-type check inline and the remaining checks in evaluateAndBreakLink,
 * which removes it as the acting user. The two static helpers turn a field value or a JQL query
 * into issues.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class IssueLinkBreakerFunction extends AbstractPostfunction implements FunctionProvider {

	private static Logger log = Logger.getLogger(IssueLinkBreakerFunction.class);
	/**
	 * Injected manager used both to read each issue's links and to remove them.
	 */
	private final IssueLinkManager issueLinkManager;
		

	public IssueLinkBreakerFunction(IssueLinkManager issueLinkManager, PluginLicenseManager licenseManager) {
		super(licenseManager);
		this.issueLinkManager = issueLinkManager;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// When initialize returns false the post-function does nothing.
		if (! initialize(transientVars, args, ps)) {
			return;
		}
		
		String typeOfInputForReferenceEnd = (String)args.get("typeOfInputForReferenceEnd");
		
		/* Default to the current issue when the parameter is missing */
		if (typeOfInputForReferenceEnd == null) {
			typeOfInputForReferenceEnd = "currentIssue";
		}
			
		// Starts empty, so an unrecognized input type, which is only logged below, leaves no
		// issues to process.
		List<Issue> issuesToBeProcessed = new ArrayList<Issue>();
		if (typeOfInputForReferenceEnd.equals("currentIssue")) {
			issuesToBeProcessed.add(sesionIssue);
		} else if (typeOfInputForReferenceEnd.equals("issuesInField")) {
			
			String idfieldForReferenceEnd = ((String) args.get("fieldForReferenceEnd"));
			issuesToBeProcessed = getIssuesFromCSLInField(sesionIssue, idfieldForReferenceEnd, transientVars);
		} else if (typeOfInputForReferenceEnd.equals("issuesJQLSelected")) {
			String jqlQueryForReferenceEnd = (String) args.get("jqlQueryForReferenceEnd");
			List<Issue> returnedIssues = getIssuesFromSQLQuery(sesionIssue, jqlQueryForReferenceEnd, transientVars);
			// A null result, from a blank query or a query stopped by a field validation error,
			// keeps the empty list so no links are broken.
			if (returnedIssues != null) {
				issuesToBeProcessed = returnedIssues;
			}
		} else {
			log.error("*** ERROR: Unexpected value at parameter typeOfInputForReferenceEnd: \"" + typeOfInputForReferenceEnd + "\". Please, report bug at " + "https://support.example/servicedesk/customer/portal/2");
		}
		
		/* Potential additional filtering */
		List<Issue> oppositeEndFilteringIssues = null;
		// oppositeEndFilteringIssues stays null unless filtering is enabled; null means the linked
		// issue is not checked against any list.
		String enableOppositeEndFiltering = ((String) args.get("enableOppositeEndFiltering"));
		if (enableOppositeEndFiltering != null && enableOppositeEndFiltering.equals("true")) {
			String typeOfInputForOppositeEnd = (String)args.get("typeOfInputForOppositeEnd");
			if (typeOfInputForOppositeEnd.equals("issuesInField")) {
				String idfieldForOppositeEnd = ((String) args.get("fieldForOppositeEnd"));
				oppositeEndFilteringIssues = getIssuesFromCSLInField(sesionIssue, idfieldForOppositeEnd, transientVars);
			} else if(typeOfInputForOppositeEnd.equals("issuesJQLSelected")) {
				String jqlQueryForOppositeEnd = (String) args.get("jqlQueryForOppositeEnd");
				oppositeEndFilteringIssues = getIssuesFromSQLQuery(sesionIssue, jqlQueryForOppositeEnd, transientVars);
				// A non-empty query that returned null hit a field validation error; an empty list
				// then lets no link through. A blank query keeps null and disables the filter.
				if (oppositeEndFilteringIssues == null && !jqlQueryForOppositeEnd.trim().isEmpty()) {
					oppositeEndFilteringIssues = new ArrayList<Issue>();
				}
			} else {
				log.error("*** ERROR: Unexpected value at parameter typeOfInputForOppositeEnd: \"" + typeOfInputForOppositeEnd + "\". Please, report bug at " + "https://support.example/servicedesk/customer/portal/2");
			}
		}
		
		String inwardIssueLinkTypes = (String)args.get("inwardIssueLinkTypes");
		String outwardIssueLinkTypes = (String)args.get("outwardIssueLinkTypes");		
		String issueTypes = (String)args.get("issueTypes");
		String statuses = (String)args.get("statuses");
		String sameProject = (String)args.get("sameProject");
		
		// The acting user is resolved once and used for every link removal.
		ApplicationUser actingUser = runAs();

		/* Implementation */
		for (Issue issueToBeProcessed: issuesToBeProcessed) {	

			List<IssueLink> inwardIssueLinks = issueLinkManager.getInwardLinks(issueToBeProcessed.getId());
			List<IssueLink> outwardIssueLinks = issueLinkManager.getOutwardLinks(issueToBeProcessed.getId());

			inwardIssueLinks = WorkflowToolbox.removeSubtaskLinks(inwardIssueLinks);
			outwardIssueLinks = WorkflowToolbox.removeSubtaskLinks(outwardIssueLinks);
			
			// The reference issue's project is compared with each linked issue's project unless
			// sameProject is "false".
			Project project = issueToBeProcessed.getProjectObject();
			
			/* Find correspondant links; when no link types are selected, every link is considered */
			for (IssueLink link : inwardIssueLinks) {
				Long issueLinkType = link.getIssueLinkType().getId();
				// A link is skipped when its type is not in this direction's list while at least
				// one of the two lists is non-empty; with both lists empty, every link passes.
				if (!StringToolbox.contains(inwardIssueLinkTypes,issueLinkType) && (!inwardIssueLinkTypes.equals("") || !outwardIssueLinkTypes.equals(""))) {
					continue;
				}

				// For an inward link the other end is the source issue; for an outward link,
				// below, it is the destination.
				Issue linkedIssue = link.getSourceObject(); // Inward
				evaluateAndBreakLink(link, linkedIssue, issueTypes, statuses, sameProject, project, issueToBeProcessed, oppositeEndFilteringIssues,actingUser);
			}
			
			for (IssueLink link : outwardIssueLinks) {
				Long issueLinkType = link.getIssueLinkType().getId();
				if (!StringToolbox.contains(outwardIssueLinkTypes,issueLinkType) && (!inwardIssueLinkTypes.equals("") || !outwardIssueLinkTypes.equals(""))) {
					continue;
				}
				
				Issue linkedIssue = link.getDestinationObject(); // Outward
				evaluateAndBreakLink(link, linkedIssue, issueTypes, statuses, sameProject, project, issueToBeProcessed, oppositeEndFilteringIssues,actingUser);
			}
		}
	}
	
	
	/* Obtain a set of issues related to the current session issue from the issues keys at the comma separated list contained in a field */
	public static ArrayList<Issue> getIssuesFromCSLInField(Issue issue, String ifField, Map<String, Object> transientVars) {
		// Returns an empty list, never null, when the field id is null, the field does not exist
		// or no key resolves to an issue.
		ArrayList<Issue> output = new ArrayList<Issue>();

		/* Obtain the issues keys stored at the field */
		if (ifField != null) {
			/* General field (either system or custom one) */
			GeneralizedField gf = new GeneralizedField(ifField);
			if (gf.exists()) {
				String listOfIssueKeys = gf.getStringValue(issue, 3, issue, transientVars);
				// Keys may be separated by commas or any whitespace, so "AB-1, AB-2" yields the
				// tokens AB-1 and AB-2 with no empty token between them.
				StringTokenizer st = new StringTokenizer(listOfIssueKeys," \t\n\r\f,");
				
				IssueManager issueManager = ComponentAccessor.getIssueManager();				
				/* Split the list on single issue keys and obtain the corresponding issues objects */
				while(st.hasMoreElements()) {
				    String key = st.nextToken().trim();
				    
				    Issue i = issueManager.getIssueObject(key);
				    // Keys that match no issue are skipped silently.
				    if (i != null) {
				    	output.add(i);
				    }
				}
				
			}		
			
		}
		
		return output;
	}
	
	/* Obtain a set of issues related to the current session issue from a JQL query */
	public static List<Issue> getIssuesFromSQLQuery(Issue issue, String jqlQuery, Map<String, Object> transientVars) throws InvalidInputException {
		// Stays null when the query is blank or a FieldValidationException is caught; callers
		// treat null differently from an empty result.
		List<Issue> output = null;
		
		if (!jqlQuery.trim().isEmpty()) {
			JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
			SearchService searchService = ComponentAccessor.getComponent(SearchService.class);

			/* Collect the indicated macros */
			String refinedParsedString = StringToolbox.perfectJQLQueryInRunTime(ParsingService.parseInBasicModeForJQL(jqlQuery, issue, 3, issue, transientVars));

			ApplicationUser user = UsersHelper.getResilientLoggedUser(issue);
			try {
				Query query = jqlQueryParser.parseQuery(refinedParsedString);
				// PagerFilter.getUnlimitedFilter returns every matching issue in one page, with
				// the search run as the user from UsersHelper.getResilientLoggedUser.
				SearchResults results = JIRACompatibilityHelper.search(searchService, user, query, PagerFilter.getUnlimitedFilter());
				output = results.getIssues();
			} catch (JqlParseException e) {			
				throw new InvalidInputException("INVALID JQL QUERY IN POST_FUNCTION \"Create issue link\"");
			} catch (SearchException e) {
				throw new InvalidInputException("ERROR AT EXECUTING JQL QUERY IN POST_FUNCTION \"Create issue link\"");
			} catch (IllegalArgumentException e) {
				throw new InvalidInputException("INVALID ARGUMENT ON JQL QUERY AT POST_FUNCTION \"Create issue link\"");
			} catch (FieldValidationException e) {
				log.debug("*** JQL QUERY COULDN'T BE EXECUTED DUE TO A FieldValidationException: \"" + refinedParsedString + "\"");
			}				
		}
		
		return output;
	}
	
	private void evaluateAndBreakLink(IssueLink link, Issue linkedIssue, String issueTypes, String statuses, String sameProject, Project project,Issue sesionIssue, List<Issue> oppositeEndFilteringIssues, ApplicationUser actingUser) {
		// An empty issueTypes or statuses string accepts any type or status; otherwise the linked
		// issue's id must be found in the list.
		String issueType = linkedIssue.getIssueTypeObject().getId();
		if (StringToolbox.contains(issueTypes,issueType) || issueTypes.equals("")) {
			String issueStatus = linkedIssue.getStatusObject().getId();

			// Any sameProject value other than "false" requires both issues to share a project id,
			// and a null opposite-end list skips the membership test.
			if ((StringToolbox.contains(statuses,issueStatus) || statuses.equals("")) && 
					(sameProject.equals("false") || project.getId().equals(linkedIssue.getProjectObject().getId())) && 
					(oppositeEndFilteringIssues == null || oppositeEndFilteringIssues.contains(linkedIssue))) {

				try {
					JIRACompatibilityHelper.removeIssueLink(issueLinkManager, link, actingUser);
				} catch (Exception e) {
					log.error("*** Couldn't break link between issues " + link.getSourceObject().getKey() + " and " + link.getDestinationObject().getKey() + ".");
					e.printStackTrace();
				}				    			
			}
		}
	}
	
}
