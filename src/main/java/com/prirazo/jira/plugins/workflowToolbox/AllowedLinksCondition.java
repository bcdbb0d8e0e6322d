/*
 * Decides whether a workflow transition may proceed, based on the issues linked to the issue in
 * transition. passesCondition reads its settings from the workflow arguments and drops links
 * through WorkflowToolbox.removeSubtaskLinks. It then hands the source issue of each inward link
 * and the destination issue of each outward link to evaluateRestOfConditions, which checks issue
 * type, status, resolution, project and an optional boolean expression, in that order. A score of
 * -1 for any link, or an evaluation error, fails the condition at once. Links scoring 1 are
 * counted, and the count must fall between minLinks and maxLinks inclusive. sesionIssue, inherited
 * from AbstractCondition, is read only after initialize has succeeded.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class AllowedLinksCondition extends AbstractCondition implements Condition {
    private final IssueLinkManager issueLinkManager;

    private static Logger log = Logger.getLogger(AllowedLinksCondition.class);

    public AllowedLinksCondition(IssueLinkManager issueLinkManager, PluginLicenseManager licenseManager) {
        super(licenseManager);
        this.issueLinkManager = issueLinkManager;
    }

    /**
     * Returns false as soon as initialize fails, a link is rejected, or a formula error occurs;
     * otherwise the result depends only on how many links were counted.
     */
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        if (!initialize(transientVars, args, ps))
            return false;

        String inwardIssueLinkTypes = (String) args.get("inwardIssueLinkTypes");
        String outwardIssueLinkTypes = (String) args.get("outwardIssueLinkTypes");

        String issueTypes = (String) args.get("issueTypes");
        String statuses = (String) args.get("statuses");
        // minLinks and maxLinks must be present and numeric: a missing or non-numeric value makes
        // Integer.valueOf throw rather than return false.
        int minLinks = Integer.valueOf((String) args.get("minLinks")).intValue();
        int maxLinks = Integer.valueOf((String) args.get("maxLinks")).intValue();
        String projectCondition = (String) args.get("projectCondition");
        // Unlike the arguments defaulted below, these flags, the link-type lists and
        // projectCondition are compared with equals without a null check, so the workflow
        // arguments must contain them.
        String restOfLinkTypesAreAllowed = (String) args.get("restOfLinkTypesAreAllowed");
        String restOfIssueTypesAreAllowed = (String) args.get("restOfIssueTypesAreAllowed");
        String restOfStatusesAreAllowed = (String) args.get("restOfStatusesAreAllowed");
        String expression = (String) args.get("expression");

        List<IssueLink> inwardIssueLinks = issueLinkManager.getInwardLinks(sesionIssue.getId());
        List<IssueLink> outwardIssueLinks = issueLinkManager.getOutwardLinks(sesionIssue.getId());

        // Links that removeSubtaskLinks filters out are neither counted nor able to fail the
        // condition.
        inwardIssueLinks = WorkflowToolbox.removeSubtaskLinks(inwardIssueLinks);
        outwardIssueLinks = WorkflowToolbox.removeSubtaskLinks(outwardIssueLinks);

        String projectKeys = (String) args.get("projectKeys");
        if (projectKeys == null) projectKeys = "";
        String ignoreOtherProjects = (String) args.get("ignoreOtherProjects");
        if (ignoreOtherProjects == null) ignoreOtherProjects = "false";

        // optional parameters, defaulted when missing
        String resolutions = (String) args.get("resolutions");
        if (resolutions == null) resolutions = "";

        String restOfResolutionsAreAllowed = (String) args.get("restOfResolutionsAreAllowed");
        // When these two flags are missing they default to "true", so such a configuration accepts
        // any resolution and any expression result.
        if (restOfResolutionsAreAllowed == null) restOfResolutionsAreAllowed = "true";

        String restOfFieldValuesAreAllowed = (String) args.get("restOfFieldValuesAreAllowed");
        if (restOfFieldValuesAreAllowed == null) restOfFieldValuesAreAllowed = "true";

        Project project = sesionIssue.getProjectObject();
        // i counts the linked issues that evaluateRestOfConditions scores 1; links scored 0 are
        // accepted but not counted.
        int i = 0;
        for (IssueLink link : inwardIssueLinks) {
            Long issueLinkType = link.getIssueLinkType().getId();
            // A link is examined when its type id is listed for this direction, or when no types
            // are listed in either direction and the flag allows other types. Example: with the
            // outward list "10000" and the flag "true", an inward link whose type is not in the
            // inward list goes to the else branch and is skipped, not rejected, because the flag
            // is not "false".
            if (StringToolbox.contains(inwardIssueLinkTypes, issueLinkType) || 
                   (restOfLinkTypesAreAllowed.equals("true") && 
                    inwardIssueLinkTypes.equals("") && outwardIssueLinkTypes.equals(""))) {
                Issue issueObject = link.getSourceObject();

                int evaluation;
                try {
                    evaluation = AllowedLinksCondition.evaluateRestOfConditions(issueObject, issueTypes, statuses, resolutions,
                                                                          restOfIssueTypesAreAllowed, restOfLinkTypesAreAllowed, 
                                                                          restOfStatusesAreAllowed, restOfResolutionsAreAllowed, restOfFieldValuesAreAllowed,
                                                                          projectCondition, project, projectKeys, ignoreOtherProjects,
                                                                          expression, 1, sesionIssue, transientVars);
                }
                catch(com.opensymphony.workflow.WorkflowException e) {
                    // An error in the formula fails the whole condition instead of just ignoring
                    // this link.
                    log.error("*** ERROR WHILE EVALUATING FORMULA \"" + expression + "\" DUE TO " + e.getMessage());
                    return false;
                }
                if (evaluation == -1) {
                    return false;
                }
                else if (evaluation == 1) {
                    i++;
                }
            }
            else if (restOfLinkTypesAreAllowed.equals("false")) {
                return false;
            }
        }

        // Same rules as the inward loop, but the issue examined is the destination of the link.
        for (IssueLink link : outwardIssueLinks) {
            Long issueLinkType = link.getIssueLinkType().getId();
            if (StringToolbox.contains(outwardIssueLinkTypes, issueLinkType) ||
                (restOfLinkTypesAreAllowed.equals("true") && 
                 inwardIssueLinkTypes.equals("") && outwardIssueLinkTypes.equals(""))) {
                Issue issueObject = link.getDestinationObject();

                int evaluation;
                try {
                    evaluation = AllowedLinksCondition.evaluateRestOfConditions(issueObject, issueTypes, statuses, resolutions,
                                                                          restOfIssueTypesAreAllowed, restOfLinkTypesAreAllowed, 
                                                                          restOfStatusesAreAllowed, restOfResolutionsAreAllowed, restOfFieldValuesAreAllowed,
                                                                          projectCondition, project, projectKeys, ignoreOtherProjects,
                                                                          expression, 1, sesionIssue, transientVars);
                }
                catch(com.opensymphony.workflow.WorkflowException e) {
                    log.error("*** ERROR WHILE EVALUATING FORMULA \"" + expression + "\" DUE TO " + e.getMessage());
                    return false;
                }
                
                if (evaluation == -1) {
                    return false;
                }
                else if (evaluation == 1) {
                    i++;
                }
            }
            else if (restOfLinkTypesAreAllowed.equals("false")) {
                return false;
            }
        }

        // Both bounds are inclusive. With minLinks 1 and maxLinks 3, two links scored 1 plus any
        // number scored 0 pass, while zero or four links scored 1 fail.
        if ((i >= minLinks) && (i <= maxLinks)) {
            return true;
        }
        else {
            return false;
        }
    }



    /**
     * Returns 1 if the given issue passes all the conditions; -1 if it doesn't pass some condition, 0 otherwise.
     */
    public static int evaluateRestOfConditions(Issue issueObject, String issueTypes, String statuses, String resolutions,
                                               String restOfIssueTypesAreAllowed, String restOfLinkTypesAreAllowed, 
                                               String restOfStatusesAreAllowed, String restOfResolutionsAreAllowed, String restOfFieldValuesAreAllowed,
                                               String projectCondition, Project project, String projectKeys, String ignoreOtherProjects, 
                                               String expression, int mode, Issue sesionIssue, Map<String,Object> transientVars) 
                                                                                                      throws com.opensymphony.workflow.WorkflowException {
        String issueType = issueObject.getIssueTypeObject().getId();
        // Each of the type, status and resolution checks returns -1 only when its rest flag is
        // exactly "false"; otherwise a failed check falls through to return 0 and the issue is
        // ignored. Example: issueTypes "1,3", restOfIssueTypesAreAllowed "true", issue type 2. The
        // type is not listed and the list is not empty, so the else branch is skipped and the
        // method returns 0.
        if (!StringToolbox.contains(issueTypes, issueType) && !(restOfIssueTypesAreAllowed.equals("true") && (issueTypes.equals("")))) {
            if (restOfIssueTypesAreAllowed.equals("false")) {
                return -1;
            }
        }
        else {
            String issueStatus = issueObject.getStatusObject().getId();
            if (!StringToolbox.contains(statuses, issueStatus) && !(restOfStatusesAreAllowed.equals("true") && (statuses.equals("")))) {
                if (restOfStatusesAreAllowed.equals("false")) {
                    return -1;
                }
            }
            else {
                Resolution resolutionObject = issueObject.getResolutionObject();
                // An unresolved issue is compared using the token UNRESOLVED, so that word can
                // appear in the resolutions list next to resolution ids.
                String resolution = "UNRESOLVED";
                if (resolutionObject != null) {
                    resolution = resolutionObject.getId();
                }

                if (StringToolbox.contains(resolutions, resolution) ||
                    (restOfResolutionsAreAllowed.equals("true") && (resolutions.equals("")))) {
                    // project condition
                    int projectEvaluation = 0;
                    if (projectCondition.equals("introducedProjects")) {
                        // The keys text goes through ParsingService.parseInBasicMode first and is
                        // then split on semicolons, commas, colons, tabs, line breaks and spaces.
                        String keys = ParsingService.parseInBasicMode(projectKeys, issueObject, mode, sesionIssue, transientVars);
                        StringTokenizer tokenizer = new StringTokenizer(keys, ";,:\t\r\n ");
                        // With ignoreOtherProjects "false" the start value is -1, so a linked
                        // issue outside the listed projects rejects the transition; otherwise it
                        // stays 0 and that issue is only ignored. Example: keys "ABC, DEF" give 1
                        // for an issue in DEF, and -1 or 0 for an issue in XYZ.
                        if (ignoreOtherProjects.equals("false")) {
                            projectEvaluation = -1;
                        }
                        // The loop stops at the first key that matches the project of the linked
                        // issue.
                        while (tokenizer.hasMoreTokens() && (projectEvaluation != 1)) {
                            String token = tokenizer.nextToken();
                            if (token.equals(issueObject.getProjectObject().getKey())) {
                                projectEvaluation = 1;
                            }
                        }
                    }
                    else if (project.equals(issueObject.getProjectObject())) {
                        // The linked issue is in the same project as the issue in transition: only
                        // "anyButCurrent" rejects it, and every other value accepts it.
                        if (projectCondition.equals("anyButCurrent")) {
                            projectEvaluation = -1;
                        }
                        else {
                            projectEvaluation = 1;
                        }
                    }
                    else {
                        // The linked issue is in a different project: "current" rejects it, while
                        // "any" and "anyButCurrent" accept it.
                        if (projectCondition.equals("current")) {
                            projectEvaluation = -1;
                        }
                        else if (projectCondition.equals("any") || projectCondition.equals("anyButCurrent")) {
                            projectEvaluation = 1;
                        }
                        else {
                            // Any other value is logged and leaves projectEvaluation at 0, so the
                            // linked issue is ignored rather than rejected.
                            log.error("*** ERROR: Unexpected value in \"projectCondition\" parameter. Please, notify issue at " +
                                      "https://helpdesk.example/servicedesk/customer/portal/2");
                        }
                    }

                    // The expression is evaluated only for issues that passed the project check; a
                    // missing or blank expression leaves the project result as the final answer.
                    if (projectEvaluation == 1 && expression != null && !expression.trim().isEmpty()) {
                        // The parser receives both the issue in transition and the linked issue
                        // along with the formula.
                        Parser parser = ParsingService.newParserWithRemoteIssue(sesionIssue, issueObject, expression, mode, sesionIssue, transientVars);
                        boolean parseResult;
                        try {
                            parseResult = parser.getLogicalValue();
                        }
                        catch(ParseException e) {
                            // Syntax and token errors are rethrown as WorkflowException;
                            // passesCondition catches it, logs it and fails the condition.
                            String errorMessage = "ERROR IN FORMULA \"" + expression + "\" : " + e.getMessage();
                            log.error("*** " + errorMessage);
                            throw new com.opensymphony.workflow.WorkflowException(errorMessage);
                        }
                        catch(TokenMgrError e) {
                            String errorMessage = "ERROR IN FORMULA \"" + expression + "\" : " + e.getMessage();
                            log.error("*** " + errorMessage);
                            throw new com.opensymphony.workflow.WorkflowException(errorMessage);
                        }
                        catch(com.opensymphony.workflow.WorkflowException e) {
                            // A WorkflowException raised while evaluating counts as a false
                            // result, not as an error.
                            parseResult = false;
                        }

                        // When restOfFieldValuesAreAllowed is "false", a false result rejects the
                        // transition.
                        if (!parseResult && restOfFieldValuesAreAllowed.equals("false")) {
                            return -1;
                        }

                        if (!parseResult) {
                            // With "true" a false result only leaves the issue uncounted; any
                            // other flag value reaches the else branch and also gives -1.
                            if (restOfFieldValuesAreAllowed.equals("true")) {
                                projectEvaluation = 0;
                            }
                            else {
                                projectEvaluation = -1;
                            }
                        }
                    }

                    // The result is 1 only when the project check passed and the expression, if
                    // there is one, was true.
                    return projectEvaluation;
                }
                else {
                    // A resolution that is not listed rejects the transition only when the flag is
                    // exactly "false".
                    if (restOfResolutionsAreAllowed.equals("false")) {
                        return -1;
                    }
                }
            }
        }

        // Reached when a type, status or resolution check failed with a flag other than "false";
        // the issue is then neither counted nor rejected.
        return 0;
    }
}
