/*
 * Workflow post-function that picks a set of issues and copies field values from them into the
 * transitioning issue, following the assignments stored in its arguments. execute first runs the
 * inherited initialization and then reads the assignments, returning silently if either step says
 * there is nothing to do. The issues come from one of two sources. One is a JQL query: field
 * references in it are replaced with values of the current issue, and Jira then parses the result.
 * The other is an issue-list expression evaluated by the plugin's own parser. Each assignment is
 * then handed to the inherited readListOfIssuesAndWriteField, which receives either the parsed
 * Query or the evaluated list, with the other argument null.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.Assignment;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReadIssuesJQL extends AbstractPostfunction implements FunctionProvider {
    private static Logger log = Logger.getLogger(ReadIssuesJQL.class);
    /**
     * Jira's JQL parser, used only in jql mode to turn the substituted query text into a Query
     * object.
     */
    private final JqlQueryParser parser;
    /**
     * Passed to readListOfIssuesAndWriteField in both modes, alongside a null query when an issue
     * list is used instead.
     */
    private final SearchService searchService;

    public ReadIssuesJQL(JqlQueryParser parser, SearchService searchService, PluginLicenseManager licenseManager) {
        super(licenseManager); // This class is a Post-Function
        this.parser = parser;
        this.searchService = searchService;
    }

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // Executing always the code to initialize for all post-functions
        if (! initialize(transientVars, args, ps)) return;
        
        ArrayList<Assignment> assignments = getAssignmentsForReadingIssues(args);
        // A null result stops the post-function before any field is written.
        if (assignments == null) return;
        
        String jqlQuery = (String) args.get("jqlQuery");
        String issueSelectionMode = (String) args.get("issueSelectionMode");
        // Stored configurations without this argument behave as JQL mode.
        if (issueSelectionMode == null) {
            issueSelectionMode = "jql";
        }
        
        // The user returned here is used for every assignment in the loop below.
        ApplicationUser actingUser = runAs();
        
        Query query = null;
        List<Issue> issuesToBeRead = null;
        if (issueSelectionMode.equals("jql")) {
            // Parsing the JQL query in runtime, replacing field values
            String refinedParsedString = StringToolbox.perfectJQLQueryInRunTime(
                    ParsingService.parseInBasicModeForJQL(jqlQuery, sesionIssue, 3, sesionIssue, transientVars));

            // Parse failures become InvalidInputException with a fixed message, which stops the
            // transition. A FieldValidationException is only logged at debug level, and query
            // keeps its null value.
            try {
            	query = parser.parseQuery(refinedParsedString);
            } catch (JqlParseException e) {
            	throw new InvalidInputException("INVALID JQL QUERY IN POST-FUNCTION 'Read field from issues returned by JQL Query or Issue List'");
            } catch (IllegalArgumentException e) {
            	throw new InvalidInputException("INVALID ARGUMENT ON JQL QUERY IN POST-FUNCTION 'Read field from issues returned by JQL Query or Issue List'");
            } catch (FieldValidationException e) {
            	// Not treated as error
            	log.debug("*** JQL QUERY COULDN'T BE EXECUTED DUE TO A FieldValidationException: \"" + refinedParsedString + "\"");
            }
        } else {
			// This local Parser hides the JqlQueryParser field of the same name, so inside this
			// block parser means the plugin's expression parser.
			Parser parser;

			// Creating parser
			parser = ParsingService.newParser(sesionIssue, jqlQuery, 3,
					sesionIssue, transientVars);

			// Parsing incoming expression getting issue list
			try {
				// Lexical, parse and evaluation errors are each logged together with the
				// expression and then rethrown as WorkflowException, so the transition is aborted.
				issuesToBeRead = parser.getIssueListValue();
			} catch (TokenMgrError e) {
				String errorMessage = "Lexical error in issue list expression '" + jqlQuery + "' at 'Read field from issues returned by JQL Query or Issue List' post-function. >>> " + e.getMessage();
				log.error("*** " + errorMessage, e);
				throw new WorkflowException(errorMessage);
			} catch (ParseException e) {
				String errorMessage = "Parse error in issue list expression '" + jqlQuery + "' at 'Read field from issues returned by JQL Query or Issue List' post-function. >>> " + e.getMessage();
				log.error("*** " + errorMessage, e);
				throw new WorkflowException(errorMessage);
			} catch (WorkflowException e) {
				String errorMessage = "Error while evaluating issue list expression '" + jqlQuery + "' at 'Read field from issues returned by JQL Query or Issue List' post-function. >>> " + e.getMessage();
				log.error("*** " + errorMessage, e);
				throw new WorkflowException(errorMessage);
			}
        }
        
        // Reading and writing issue by issue into each field source
        for (Assignment a : assignments) {
			// The mode decides which trailing argument is filled: the parsed Query in JQL mode, or
			// the evaluated issue list otherwise.
			try {
				if (issueSelectionMode.equals("jql")) {
					readListOfIssuesAndWriteField(sesionIssue, null, a, actingUser, transientVars, searchService, query);
				} else {
					readListOfIssuesAndWriteField(sesionIssue, issuesToBeRead, a, actingUser, transientVars, searchService, null);
				}
			} catch (SearchException e) {
				// A SearchException becomes InvalidInputException in JQL mode. In issue-list mode
				// it is logged and rethrown as a WorkflowException that includes the expression.
				if (issueSelectionMode.equals("jql")) {
					throw new InvalidInputException("ERROR AT EXECUTING JQL QUERY IN POST-FUNCTION 'Read field from issues returned by JQL Query or Issue List'");
				} else {
					String errorMessage = "JQL SEARCH UNEXPECTED ERROR while evaluating issue list expression '" + jqlQuery + "' at 'Read field from issues returned by JQL Query or Issue List' post-function. >>> " + e.getMessage();
					errorMessage += "\nPlease notify the issue at https://helpdesk.example/servicedesk/customer/portal/2";
					log.error("*** " + errorMessage, e);
					throw new WorkflowException(errorMessage);
				}
			}
        }
    }
}
