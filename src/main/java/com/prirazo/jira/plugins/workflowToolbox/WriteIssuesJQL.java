/*
 * Runs as a workflow post-function that writes field values into a selected set of issues. After
 * the shared initialization succeeds, it reads the selection text from the arguments and picks the
 * issues in one of two ways: it runs the text as a JQL query once its formulas have been turned
 * into literals, or it evaluates the text as an issue-list expression. Both paths feed the same
 * helper, which applies every configured assignment to every selected issue as the acting user.
 * execute stores the email-notification flag on the instance and the helper reads it later, so the
 * helper relies on execute having set it first.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.Assignment;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WriteIssuesJQL extends AbstractPostfunction implements FunctionProvider {
	private static Logger log = Logger.getLogger(WriteIssuesJQL.class);
	private final JqlQueryParser parser;
	private final SearchService searchService;
    /**
     * Set at the start of each execute call and read by writeFieldInIssueSelection when issues are
     * written.
     */
    private boolean enableEmailNotification;

	public WriteIssuesJQL(JqlQueryParser parser, SearchService searchService, PluginLicenseManager licenseManager){
		super(licenseManager);
		this.parser = parser;
		this.searchService = searchService;
	}

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // When initialize returns false, nothing is selected or written and the method returns
        // without error.
        if (!initialize(transientVars, args, ps)) {
            return;
        }
        enableEmailNotification = getEnableEmailNotification();
        String jqlQuery = (String)args.get("jqlQuery");
        String issueSelectionMode = (String)args.get("issueSelectionMode");
        // Configurations saved without a selection mode are treated as JQL.
        if (issueSelectionMode == null) issueSelectionMode = "jql";
	    // A blank query selects no issues, so the post-function then does nothing.
	    if (!jqlQuery.trim().isEmpty()){
	        ApplicationUser actingUser = runAs();
	        ArrayList<Assignment> assignments = getAssignmentsForWritingIssues(args);
	        if (issueSelectionMode.equals("jql")) { // JQL AS SELECTION MODE
	            // Formula values are resolved against the transitioning issue before the JQL
	            // parser sees the string, so the query parsed below contains only literal values.
	            String refinedParsedString = StringToolbox.perfectJQLQueryInRunTime(ParsingService.parseInBasicModeForJQL(jqlQuery, sesionIssue, 
	                    3, sesionIssue, transientVars)); // THIS TRANSFORMS FORMULAS INTO LITERALS
	            try {
	                Query query = parser.parseQuery(refinedParsedString);
	                // The first search asks for a page of up to 1000 issues and also yields the
	                // total, which bounds the loop below.
	                SearchResults results = JIRACompatibilityHelper.search(searchService, actingUser, query, new PagerFilter(1000));
	                int totalIssues = results.getTotal();
	                // ISSUES ARE FETCHED PAGE BY PAGE AND WRITTEN ONCE ALL PAGES HAVE BEEN READ
	                List<Issue> selectedIssues = new ArrayList<Issue>();
	                // i counts the issues collected so far. For a total of 2500 the pages hold
	                // 1000, 1000 and 500, so i goes 1000, 2000, 2500 and the loop stops without a
	                // fourth search. An empty page ends the loop early, even if fewer issues than
	                // the total were collected.
	                for(int i = 0; i < totalIssues;) {
	                    List<Issue> issuesInPage = results.getIssues();
	                    if (issuesInPage.isEmpty()) break;
	                    selectedIssues.addAll(issuesInPage);
	                    i += issuesInPage.size();
	                    // Each further page starts where the previous one ended, as reported by
	                    // getNextStart.
	                    if (i < totalIssues) results = JIRACompatibilityHelper.search(searchService, actingUser, query, 
	                            new PagerFilter(results.getNextStart(), 1000));
	                }
	                writeFieldInIssueSelection(actingUser, assignments, selectedIssues);
	            } catch (JqlParseException e) {
	                throw new InvalidInputException("INVALID JQL QUERY IN POST_FUNCTION \"Write field on issues returned by JQL query\"");
	            } catch (SearchException e) {					
	                throw new InvalidInputException("ERROR AT EXECUTING JQL QUERY IN POST_FUNCTION \"Write field on issues returned by JQL query\"");
	            } catch (IllegalArgumentException e) {					
	                throw new InvalidInputException("INVALID ARGUMENT ON JQL QUERY AT POST_FUNCTION \"Write field on issues returned by JQL query\"");
	            } catch (FieldValidationException e) {
	                // This case is only logged, so no issue is written and the transition is not
	                // blocked.
	                log.debug("*** JQL QUERY COULDN'T BE EXECUTED DUE TO A FieldValidationException: \"" + refinedParsedString + "\"");
	            }
	        } else { // RUN MODE FOR EXPRESSION
		    	// In expression mode the text is parsed as an issue-list expression rather than as
		    	// JQL, and no literal substitution is done beforehand.
		    	Parser parser = ParsingService.newParser(sesionIssue, jqlQuery, 3, sesionIssue, transientVars);	    		
				try {
					// Lexical, parse and evaluation failures below are each logged and rethrown as
					// a WorkflowException that carries the expression and the parser message.
					writeFieldInIssueSelection(actingUser, assignments, parser.getIssueListValue());	    							 
				} catch (TokenMgrError e)  {
		    		String errorMessage = "Lexical error in issue list expression '" + jqlQuery + "'" + " at 'Write field on issues returned by JQL Query or Issue List'" + " post-function. >>> " + e.getMessage();
		    		log.error("*** " + errorMessage, e);
		    		throw new WorkflowException(errorMessage);
		    	} catch (ParseException e) {
		    		String errorMessage =  "Parse error in issue list expression '" + jqlQuery + "'" + " at 'Write field on issues returned by JQL Query or Issue List'" + " post-function. >>> " + e.getMessage();
		    		log.error("*** " + errorMessage, e);
		    		throw new WorkflowException(errorMessage);
				} catch  (WorkflowException e)  {
		    		String errorMessage = "Error while evaluating issue list expression '" + jqlQuery + "'" + " at 'Write field on issues returned by JQL Query or Issue List'" + " post-function. >>> " + e.getMessage(); 
		    		log.error("*** " + errorMessage, e);
		    		throw new WorkflowException(errorMessage);
		    	}   
	        }
	    }
	}

	/**
	 * Loops issue by issue and, within each issue, assignment by assignment, so all assignments
	 * for one issue are written before the next issue starts. An assignment marked dontOverwrite
	 * is written only when the target field's current value on that issue, read as a string, is
	 * empty.
	 */
	private void writeFieldInIssueSelection(ApplicationUser actingUser, ArrayList<Assignment> assignments, List<Issue> issuesInPage) throws WorkflowException {
        for (Issue is : issuesInPage) {
	        for (Assignment a : assignments) {
	            if (!a.getDontOverwrite() || a.getTarget().getStringValue(is, 3, sesionIssue, transientVars).isEmpty() ) 
	                writeRemoteIssue(is, sesionIssue, a, actingUser, enableEmailNotification, transientVars);
	        }
	    }
	}
}
