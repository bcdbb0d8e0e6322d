/*
 * Creates issue links between two sets of issues, both chosen from the post-function's stored
 * arguments. execute first lets the inherited initialize decide whether to run at all. It then
 * builds the reference-end list from the transitioned issue, from issues named in a field, or from
 * a JQL result. The opposite-end list comes from a field or a JQL result, both through static
 * helpers of IssueLinkBreakerFunction. The two lists are paired either as a cross product or index
 * by index, and createLink turns each pair into one link as the user returned by runAs.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IssueLinkCreatorFunction extends AbstractPostfunction implements FunctionProvider{
	
	private static Logger log = Logger.getLogger(IssueLinkCreatorFunction.class);
	
	/**
	 * Used only in createLink, where it is passed through to the compatibility helper that creates
	 * each link.
	 */
	private final IssueLinkManager issueLinkManager;
	
	public IssueLinkCreatorFunction(IssueLinkManager issueLinkManager, PluginLicenseManager licenseManager){
		super(licenseManager);
		this.issueLinkManager = issueLinkManager;
	}
	
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
    	// When the inherited initialize returns false, the transition continues and no link is
    	// created; sesionIssue is read only after this check.
    	if (!initialize(transientVars, args, ps)) {
    		return;
    	}
    	String typeOfInputForReferenceEnd = (String)args.get("typeOfInputForReferenceEnd");
    	// Configurations saved without this key behave as if the current issue were chosen, which
    	// is the same default the factory uses when it shows the configuration.
    	if (typeOfInputForReferenceEnd == null) {
			typeOfInputForReferenceEnd = "currentIssue";
		}
    	// Starts as an empty list, so an unrecognised input type leaves no reference issues and
    	// the loops below create nothing.
    	List<Issue> referenceEndIssues = new ArrayList<Issue>();
    	if (typeOfInputForReferenceEnd.equals("currentIssue")) {
			referenceEndIssues.add(sesionIssue);			
		} else if (typeOfInputForReferenceEnd.equals("issuesInField")) {
			String idfieldForReferenceEnd = (String)args.get("fieldForReferenceEnd");
			referenceEndIssues = IssueLinkBreakerFunction.getIssuesFromCSLInField(sesionIssue, idfieldForReferenceEnd, transientVars);
		} else if (typeOfInputForReferenceEnd.equals("issuesJQLSelected")) {
			String jqlQueryForReferenceEnd = (String)args.get("jqlQueryForReferenceEnd");
			referenceEndIssues = IssueLinkBreakerFunction.getIssuesFromSQLQuery(sesionIssue, jqlQueryForReferenceEnd, transientVars);
		} else {
			log.error("*** ERROR: Unexpected value at parameter \"typeOfInputForReferenceEnd\": \""
					+ typeOfInputForReferenceEnd + "\". Please, report bug at https://support.example/servicedesk/customer/portal/2");
		}
    	// A missing operation defaults to the cross product, matching the factory's view default.
    	String operation = (String)args.get("operation");
		if (operation == null) {
			operation = "all_to_all";
		}
    	ApplicationUser actingUser = runAs();
    	String selectedInwardIssueLinkTypeId = (String)args.get("selectedInwardIssueLinkTypeId");
        String selectedOutwardIssueLinkTypeId = (String)args.get("selectedOutwardIssueLinkTypeId");
        String typeOfInputForOppositeEnd = (String)args.get("typeOfInput");
		if (typeOfInputForOppositeEnd == null) {
			typeOfInputForOppositeEnd = "field";
		}
		// Stays null for an unrecognised input type, and the null check below then skips all link
		// creation.
		List<Issue> oppositeEndIssues = null;
        if (typeOfInputForOppositeEnd.equals("field")) {
        	String idfieldForOppositeEnd = (String)args.get("fieldContainingIssueKey");
        	oppositeEndIssues = IssueLinkBreakerFunction.getIssuesFromCSLInField(sesionIssue, idfieldForOppositeEnd, transientVars);
        } else if (typeOfInputForOppositeEnd.equals("jql")) {
        	String jqlQueryForOppositeEnd = (String)args.get("jqlQuery");
        	oppositeEndIssues = IssueLinkBreakerFunction.getIssuesFromSQLQuery(sesionIssue, jqlQueryForOppositeEnd, transientVars);
        } else {
        	log.error("*** ERROR: Unexpected value at parameter \"typeOfInput\": \""
        			+ typeOfInputForOppositeEnd + "\". Please, report bug at https://support.example/servicedesk/customer/portal/2");
		}
        // A null list from either end skips linking entirely, while an empty list just makes the
        // loops run zero times.
        if (referenceEndIssues != null && oppositeEndIssues != null) {
        	if (operation.equals("all_to_all")) {
        		// Cross product: 2 reference issues and 3 opposite issues give 6 createLink calls.
        		for (Issue referenceIssue : referenceEndIssues) {
					for (Issue oppositeIssue : oppositeEndIssues) {
						createLink(referenceIssue, oppositeIssue, selectedInwardIssueLinkTypeId, selectedOutwardIssueLinkTypeId, actingUser);
					}
				}
			} else if (operation.equals("one_to_one")) {
				// Pairs issues by position and ignores the surplus of the longer list: sizes 3 and
				// 5 give links for indices 0, 1 and 2 only.
				int numLinks = Math.min(referenceEndIssues.size(), oppositeEndIssues.size());
				for (int i = 0; i < numLinks; i++) {
					Issue referenceIssue = referenceEndIssues.get(i);
					Issue oppositeIssue = oppositeEndIssues.get(i);
					createLink(referenceIssue, oppositeIssue, selectedInwardIssueLinkTypeId, selectedOutwardIssueLinkTypeId, actingUser);
				}
			} else {
				log.error("*** ERROR: Unexpected value at parameter \"operation\": \""
						+ operation + "\". Please, report bug at https://support.example/servicedesk/customer/portal/2");
			}
		}
	}

	/**
	 * Creates one link for a reference and opposite issue pair. The factory stores one of the two
	 * type ids as digits and the other as an empty string. An empty inward id means the outward
	 * type is used, with the reference issue as source and the opposite issue as destination.
	 * Otherwise the inward type is used and the roles swap. A CreateException is logged and
	 * swallowed, so one failed pair does not stop the remaining pairs.
	 */
	private void createLink(Issue currentIssue, Issue issueToBeLinked, String selectedInwardIssueLinkTypeId,
			 String selectedOutwardIssueLinkTypeId, ApplicationUser actingUser) {
    	Long destinationIssueId;
    	Long sourceIssueId;
    	Long issueLinkTypeId;
    	// An inward link type makes the issue to be linked the source of the link
        if ( selectedInwardIssueLinkTypeId.equals("")) {
        	destinationIssueId = issueToBeLinked.getId();
        	sourceIssueId = currentIssue.getId();
        	issueLinkTypeId = Long.valueOf(selectedOutwardIssueLinkTypeId);
		} else {
			destinationIssueId = currentIssue.getId();
			sourceIssueId = issueToBeLinked.getId();
			issueLinkTypeId = Long.valueOf(selectedInwardIssueLinkTypeId);
		}
		try {
			JIRACompatibilityHelper.createIssueLink(
					issueLinkManager, sourceIssueId, destinationIssueId,
					issueLinkTypeId, Long.valueOf(0), actingUser);
		} catch (CreateException e) {
			log.error("*** COULDN'T BE CREATED AN ISSUE LINK BETWEEN \"" + currentIssue.getKey() + "\" AND \"" + issueToBeLinked.getKey() + "\".", e);
		}
	}
}
