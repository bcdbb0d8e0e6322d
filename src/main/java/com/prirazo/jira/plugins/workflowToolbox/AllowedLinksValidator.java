package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.project.Project;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.JIRASoftwareSupport;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedIssueLink;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.TransitionsIssueLinks;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * AllowedLinksValidator, a validator which checks the issue links of the current issue.
 */
public class AllowedLinksValidator extends AbstractValidator implements Validator {

    private final IssueLinkManager issueLinkManager;
    private final IssueManager issueManager;
    private static Logger log = Logger.getLogger(AllowedLinksValidator.class);
    
    /**
     * Constructs the AllowedLinksValidator.
     * 
     * @param issueLinkManager The 'IssueLinkManager' injected.
     * @param issueManager The 'IssueManager' injected.
     * @param licenseManager The 'PluginLicenseManager' injected.
     */
    public AllowedLinksValidator(IssueLinkManager issueLinkManager, 
    		                     IssueManager issueManager, 
    		                     PluginLicenseManager licenseManager) {
    	super(licenseManager);
        this.issueLinkManager = issueLinkManager;
        this.issueManager = issueManager;
    }

    /**
     * Validates the workflow transition.
     * 
     * @param transientVars Workflow variables injected.
     * @param args A map with the validator's arguments including those typed by the admin.
     * @param ps Workflow parameters injected.
     * @throws InvalidInputException if the transition is not valid.
     * @throws WorkflowException if an error occurs during the validation.
     * @see com.opensymphony.workflow.Validator#validate(java.util.Map, java.util.Map, com.opensymphony.module.propertyset.PropertySet)
     */
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
		
		// When initialize reports the plugin as not valid, the validator returns without throwing,
		// so the transition is allowed.
		if (!initialize(transientVars, args, ps)) {
			return; //In case of not valid plugin.
		}
		
		boolean result = true;
		String inwardIssueLinkTypes = (String) args.get("inwardIssueLinkTypes");
		String outwardIssueLinkTypes = (String) args.get("outwardIssueLinkTypes");
		String issueTypes = (String) args.get("issueTypes");
		String statuses = (String) args.get("statuses");		
		// Integer.valueOf throws NumberFormatException when minLinks or maxLinks is missing or not
		// numeric.
		int minLinks = Integer.valueOf((String) args.get("minLinks"));
		int maxLinks = Integer.valueOf((String) args.get("maxLinks"));
		String projectCondition = (String) args.get("projectCondition");
		String restOfLinkTypesAreAllowed = (String) args.get("restOfLinkTypesAreAllowed");
		String restOfIssueTypesAreAllowed = (String) args.get("restOfIssueTypesAreAllowed");
		String restOfStatusesAreAllowed = (String) args.get("restOfStatusesAreAllowed");
		String expression = (String) args.get("expression");
		String failureMessage = getFailureMessage(args);
		String projectKeys = (String) args.get("projectKeys");
		if (projectKeys == null) {
			projectKeys = "";
		}
		String ignoreOtherProjects = (String) args.get("ignoreOtherProjects");
		if (ignoreOtherProjects == null) {
			ignoreOtherProjects = "false";
		}
		String resolutions = (String) args.get("resolutions"); 		
		if (resolutions == null) { //Missing argument defaults to no resolutions.
			resolutions = "";
		}
		String restOfResolutionsAreAllowed = (String) args.get("restOfResolutionsAreAllowed");	
		if (restOfResolutionsAreAllowed == null) { //Missing argument allows the rest.
			restOfResolutionsAreAllowed = "true";
		}
		String restOfFieldValuesAreAllowed = (String) args.get("restOfFieldValuesAreAllowed");	
		if (restOfFieldValuesAreAllowed == null) { //Missing argument allows the rest.
			restOfFieldValuesAreAllowed = "true";
		}
			
		Project project = sesionIssue.getProjectObject();	
		
		// Get the unchanged inward links by the current request. (Links that are 
		// not removed nor added with the transition screen.)
		List<GeneralizedIssueLink> inwardIssueLinks;
		List<IssueLink> outwardIssueLinks;
		Long issueId = sesionIssue.getId();
		
		// An issue with no id has no stored links, so only links added on the transition screen
		// are checked.
		if(issueId!=null){
			inwardIssueLinks = GeneralizedIssueLink.getGeneralizedIssueLinks(issueLinkManager.getInwardLinks(issueId));
			// Subtask links are removed so that parent and subtask relations never count toward
			// the limits.
			inwardIssueLinks = WorkflowToolbox.removeSubtaskGeneralizedLinks(inwardIssueLinks);
			outwardIssueLinks = issueLinkManager.getOutwardLinks(issueId);
			outwardIssueLinks = WorkflowToolbox.removeSubtaskLinks(outwardIssueLinks);
		}
		else{
			inwardIssueLinks = new ArrayList<>();
			outwardIssueLinks = new ArrayList<>();
		}

		// This must run before the loops and before isAlreadyLinked, so that an epic chosen on the
		// transition screen replaces the stored one in the count.
		inwardIssueLinks = refineHasEpicLinkWithHttpRequest(inwardIssueLinks);
		
		int i = 0;
		
		for (GeneralizedIssueLink link : inwardIssueLinks) {
			Long issueLinkType = link.getIssueLinkType().getId();
			// A link type qualifies if it is listed, or if rest-of-types is "true" and both lists
			// are empty. An unlisted type with rest-of-types "true" but a non-empty list is
			// neither counted nor rejected.
			if (StringToolbox.contains(inwardIssueLinkTypes, issueLinkType) || (restOfLinkTypesAreAllowed.equals("true") && inwardIssueLinkTypes.equals("") && outwardIssueLinkTypes.equals("")) ) {
				// For an inward link the other issue is the source. In the outward loop it is the
				// destination.
				Issue issueObject = link.getSourceObject();
				// A result of -1 rejects the whole transition and 1 counts the link. Any other
				// value leaves the link uncounted without rejecting it.
				int evaluation = AllowedLinksCondition.evaluateRestOfConditions(issueObject, issueTypes, statuses, resolutions, restOfIssueTypesAreAllowed, restOfLinkTypesAreAllowed, restOfStatusesAreAllowed, restOfResolutionsAreAllowed, restOfFieldValuesAreAllowed, projectCondition, project, projectKeys, ignoreOtherProjects, expression, 2, sesionIssue, transientVars);
				if (evaluation == -1) {
					result = false;
				}
				else
					if (evaluation == 1) {
						i++;
					}
			} else {
				if (restOfLinkTypesAreAllowed.equals("false")) {
					result = false;
				}
			}			
			// This fails on the first rejected link, so later links are never evaluated.
			if (!result) {
				throw new InvalidInputException(failureMessage);
			}
		}			

		for (IssueLink link : outwardIssueLinks) {
			Long issueLinkType = link.getIssueLinkType().getId();
			if (StringToolbox.contains(outwardIssueLinkTypes, issueLinkType) || (restOfLinkTypesAreAllowed.equals("true") && inwardIssueLinkTypes.equals("") && outwardIssueLinkTypes.equals("")) ) {
				Issue issueObject = link.getDestinationObject();
				int evaluation = AllowedLinksCondition.evaluateRestOfConditions(issueObject, issueTypes, statuses, resolutions, restOfIssueTypesAreAllowed, restOfLinkTypesAreAllowed, restOfStatusesAreAllowed, restOfResolutionsAreAllowed, restOfFieldValuesAreAllowed, projectCondition, project, projectKeys, ignoreOtherProjects, expression, 2, sesionIssue, transientVars);
				if (evaluation == -1) {
					result = false;
				}
				else
					if (evaluation == 1) {
						i++;
					}
			} else {
				if (restOfLinkTypesAreAllowed.equals("false")) {
					result = false;
				}
			}		
			if (!result) {
				throw new InvalidInputException(failureMessage);
			}
		}			
			
		// Check the workflow variables that identifies an issue link with an
		// other issue and if its found, evaluates the the new added links with the restrictions
		// configured.
		TransitionsIssueLinks transitionsIssueLinks = new TransitionsIssueLinks(sesionIssue, transientVars);
		// A null description means the transition adds no link, so only existing links are
		// counted.
		if (transitionsIssueLinks.getIssueLinkDescription() != null) {
			Collection<String> newLinkedIssues = transitionsIssueLinks.getLinkedIssues();
			String newLinkType = transitionsIssueLinks.getIssueLinkDescription();	
			if (isNewLinkTypeAllowed(newLinkType, inwardIssueLinkTypes, outwardIssueLinkTypes) || (restOfLinkTypesAreAllowed.equals("true") && inwardIssueLinkTypes.equals("") && outwardIssueLinkTypes.equals("")) ) {
				// Duplicate keys are removed so that one issue entered twice counts once.
				ArrayList<String> refinedTransitionLinkedIssues = WorkflowToolbox.removeDuplicatedValues(newLinkedIssues);
				for (String transitionIssueKey : refinedTransitionLinkedIssues) {
					Issue issueObject = issueManager.getIssueObject(transitionIssueKey);					
					// A key already linked with the same description was counted in the loops
					// above. Skipping it keeps one link from being counted twice.
					if (!isAlreadyLinked(sesionIssue, issueObject, newLinkType, inwardIssueLinks, outwardIssueLinks)) {					
						int evaluation = AllowedLinksCondition.evaluateRestOfConditions(issueObject, issueTypes, statuses, resolutions, restOfIssueTypesAreAllowed, restOfLinkTypesAreAllowed, restOfStatusesAreAllowed, restOfResolutionsAreAllowed, restOfFieldValuesAreAllowed, projectCondition, project, projectKeys, ignoreOtherProjects, expression, 2, sesionIssue, transientVars);
						if (evaluation == -1) {
							result = false;
						}
						else
							if (evaluation == 1) {
								i++;
							}
						if (!result) {
							throw new InvalidInputException(failureMessage);
						}
					}
				}					
			} else {
				if (restOfLinkTypesAreAllowed.equals("false")) {
					// An unlisted new link type rejects the transition only when the rest are not
					// allowed. Otherwise the new links are ignored.
					throw new InvalidInputException(failureMessage);
				}
			}									
		}			
		// Both bounds are inclusive. With minLinks 1 and maxLinks 3, a count of 3 passes and a
		// count of 0 or 4 fails.
		if (i >= minLinks && i <= maxLinks) { 
			return;
		}
		throw new InvalidInputException(failureMessage);
    }
       
    /**
     * Refine the hasEpic link presented with the HttpRequest from the issue edit process with a screen, because the issueObject has not modified by the previous process.
     *
     * @param inwardIssueLinks The unchanged inward links by the current request.
     * @return A list with the refined inward links.
     */
    private List<GeneralizedIssueLink> refineHasEpicLinkWithHttpRequest(List<GeneralizedIssueLink> inwardIssueLinks){
    	// The input list is returned unchanged unless an epic was set on the transition screen.
    	List<GeneralizedIssueLink> output = inwardIssueLinks;
    	
    	IssueLinkType hasEpicIssueLinkType = null;
    	Collection<IssueLinkType> issueLinkTypes = WorkflowToolbox.getIssueLinkTypes();
    	for(IssueLinkType lT : issueLinkTypes){
    		// The epic link type is recognised as the system link type whose inward name is "has
    		// Epic".
    		if(lT.isSystemLinkType() && lT.getInward().equals("has Epic")){
    			hasEpicIssueLinkType = lT;
    			break;
    		}
    	}    	
    	
    	if(hasEpicIssueLinkType != null){
    		Issue httpRequestEpic = JIRASoftwareSupport.getModifiedEpicInTransitionScreen(sesionIssue);
    		if(httpRequestEpic != null){
    			output = new ArrayList<>();
    			for(GeneralizedIssueLink l : inwardIssueLinks){
    				// Every stored "has Epic" link is dropped and one link to the screen's epic is
    				// added, leaving at most one.
    				if(!l.getIssueLinkType().equals(hasEpicIssueLinkType)){
    					output.add(l);
    				}
    			}
    			output.add(new GeneralizedIssueLink(hasEpicIssueLinkType, httpRequestEpic));
    		}
    	}
    	
    	return output;
    }

	/**
     * Compares the currentIssue with the linkedIssue to check if the linkedIssue is already a link of the currentIssue.
     *
     * @param currentIssue The current issue.
     * @param linkedIssue The issue that we want to know if it is already linked with the currentIssue with the current linkType.
     * @param newLinkType The issue link type.
     * @param inwardIssueLinks The existing inward links of the current issue.
     * @param outwardIssueLinks The existing outward links of the current issue.
     * @return true if the linkedIssue is already a link of the currentIssue. False in other cases.
     */
    private boolean isAlreadyLinked(Issue currentIssue, Issue linkedIssue, String newLinkType, List<GeneralizedIssueLink> inwardIssueLinks, List<IssueLink> outwardIssueLinks) {
		boolean output = false;
		
		for(GeneralizedIssueLink l: inwardIssueLinks){
			// Link types are matched by their description text: the inward name for inward links
			// and the outward name for outward links.
			if(linkedIssue.equals(l.getSourceObject()) && l.getIssueLinkType().getInward().equals(newLinkType)){
				output = true;
				break;
			}
		}
		if(!output){
			for(IssueLink l: outwardIssueLinks){
				if(linkedIssue.equals(l.getDestinationObject()) && l.getIssueLinkType().getOutward().equals(newLinkType)){
					output = true;
					break;
				}
			}
		}
		return output;
	}
}
