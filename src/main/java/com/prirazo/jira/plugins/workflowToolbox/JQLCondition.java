/*
 * Evaluates a configured JQL query against the issue moving through a workflow transition, for the
 * condition here and, through the static evaluation method, for the JQL validator too.
 * passesCondition runs the inherited initialization first and then delegates with featureMode 1
 * and the run-as user. The evaluation turns stored field references into a runnable query and runs
 * it in one of three modes. The modes are issue in the results, issue not in the results, or the
 * result count fed into a boolean expression. Every caught parse or search failure is logged and
 * yields false rather than an exception.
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
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link Condition} implementation of JQL Query Condition
 */
public class JQLCondition extends AbstractCondition implements Condition {

	/**
	 * Parses the refined query text into a Query; injected through the constructor.
	 */
	private final JqlQueryParser jqlQueryParser;
	/**
	 * Runs the parsed queries; handed to the static helpers instead of being reached through a
	 * global lookup.
	 */
	private final SearchService searchService;
	private static Logger log = Logger.getLogger(JQLCondition.class);

	/**
	 * The license manager goes to the base class, which uses it inside initialize.
	 */
	public JQLCondition(JqlQueryParser jqlQueryParser, SearchService searchService, PluginLicenseManager licenseManager) {
		super(licenseManager);
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
	}

	@SuppressWarnings("unchecked")
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// When initialization does not succeed, the condition fails and no query is run.
		if (!initialize(transientVars, args, ps))
			return false;

		// Mode 1 marks this call as a condition, so error messages say CONDITION.
		return jqlQueryConditionEvaluation(this.searchService, this.jqlQueryParser, transientVars, args, 1, runAs());
	}

	// Evaluates the configured JQL Query condition against the current Issue
	// (featureMode 1 is condition, any other value is validation)
	@SuppressWarnings("unchecked")
	public static boolean jqlQueryConditionEvaluation(SearchService searchService, JqlQueryParser jqlQueryParser, Map transientVars, Map args, int featureMode,
			ApplicationUser actingUser) throws WorkflowException {

		// The issue being transitioned is read from the workflow's transient variables under the
		// key "issue".
		final Issue issue = (Issue) transientVars.get("issue");
		// Stays false unless a branch below sets it, so an unrecognised condition value or any
		// caught exception evaluates to false.
		boolean output = false;

		// All three values come from the stored descriptor arguments; expression is only used by
		// the numberOfIssues mode.
		final String jqlQuery = (String) args.get("jqlQuery");
		final String condition = (String) args.get("condition");
		final String expression = (String) args.get("expression");

		// Parse the JQL Query and refine it for run time
		String refinedParsedString = StringToolbox.perfectJQLQueryInRunTime(ParsingService
				.parseInBasicModeForJQL(jqlQuery, issue, 3, issue, transientVars));
		// Used only to label the log messages below.
		String featureName = ((featureMode == 1) ? "CONDITION" : "VALIDATION");

		// If condition is inQuery add alterations to JQL Query
		if (condition.equals("inQuery")) {
			// Restricting the query to the current issue keeps the search to at most one result,
			// e.g. key PRJ-7 with "status = Open" becomes "issuekey = PRJ-7 and ( status = Open
			// )".
			refinedParsedString = "issuekey = " + issue.getKey() + " and ( " + refinedParsedString + " )";
		}

		try {
			// Throws JqlParseException when the refined text is not valid JQL, which is caught
			// below.
			final Query query = jqlQueryParser.parseQuery(refinedParsedString);

			if (condition.equals("inQuery")) {
				output = jqlQueryResultContainsIssue(searchService, actingUser, query, issue);
			} else if (condition.equals("notInQuery")) {
				// notInQuery runs the unrestricted query and pages through every result looking
				// for the issue.
				output = !jqlQueryResultContainsIssue(searchService, actingUser, query, issue);
			}

			else if (condition.equals("numberOfIssues")) {
				// The count is computed by running the query as the acting user, so it depends on
				// that user's visibility.
				int numberOfIssues = WorkflowToolbox.numberOfIssuesReturnedByJqlQuery(searchService, actingUser, query);

				// Create a new GeneralizedField where to insert number of
				// retrieved issues
				GeneralizedField numberOfIssuesField = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_number_1);

				// Introduce JQL Query result into said GeneralizedFields
				numberOfIssuesField.setValue(issue, Integer.valueOf(numberOfIssues), issue, actingUser, featureMode, transientVars);

				// Compile the parser and get value!
				final Parser parser = ParsingService.newParser(issue, expression, featureMode, issue, transientVars);
				// The expression is expected to read the count through the ephemeral number field
				// filled just above.
				output = parser.getLogicalValue();
			}

		} catch (JqlParseException e) {
			String errorMessage = "INVALID JQL QUERY AT '" + featureName + "' ON JQL QUERY '" + jqlQuery + "' >>> " + e.getMessage();
			log.error("*** " + errorMessage, e);

		} catch (SearchException e) {
			String errorMessage = "ERROR AT EXECUTING JQL QUERY AT '" + featureName + "' ON JQL QUERY '" + jqlQuery + "' >>> " + e.getMessage();
			log.error("*** " + errorMessage, e);

		} catch (IllegalArgumentException e) {
			String errorMessage = "INVALID ARGUMENT ON JQL QUERY AT '" + featureName + "' ON JQL QUERY '" + jqlQuery + "' >>> " + e.getMessage();
			log.error("*** " + errorMessage, e);

		} catch (ParseException e) {
			String errorMessage = "ERROR IN LOGICAL EXPRESSION ENTERED AT '" + featureName + "' ON BOOLEAN EXPRESSION '" + expression + "' >>> " + e.getMessage();
			log.error("*** " + errorMessage, e);

		} catch (TokenMgrError e) {
			String errorMessage = "ERROR IN LOGICAL EXPRESSION ENTERED AT '" + featureName + "' ON BOOLEAN EXPRESSION '" + expression + "' >>> " + e.getMessage();
			log.error("*** " + errorMessage, e);

		} catch (FieldValidationException e) {
			// Logged only at debug level, unlike the other failures, yet it also leaves the result
			// false.
			log.debug("*** JQL QUERY COULDN'T BE EXECUTED DUE TO A FieldValidationException: \"" + refinedParsedString + "\" : " + e.getMessage(), e);
		}

		// Reached on success and after every caught exception.
		return output;
	}

	// Checks whether a Query has a given element inside, paging through the
	// results 1000 issues at a time
	private static boolean jqlQueryResultContainsIssue(SearchService searchService, ApplicationUser user, Query query, Issue issueToBeSearched)
			throws SearchException {

		boolean output = false;
		// Requests the first page of at most 1000 results.
		SearchResults results = JIRACompatibilityHelper.search(searchService, user, query,
				new PagerFilter(1000));
		// Total hits reported by the search, used to know when the last page has been read.
		int totalIssues = results.getTotal();

		// i counts issues seen so far, e.g. 2500 hits are read as pages of 1000, 1000 and 500,
		// stopping when i reaches 2500.
		for (int i = 0;;) {
			// Relies on the issue's equality with the search result objects to find a match.
			if (results.getIssues().contains(issueToBeSearched)) {
				output = true;
				break;
			}

			i += results.getIssues().size();

			// An empty result gives a total of 0 and a first page of size 0, so the loop ends at
			// once and returns false.
			if (i >= totalIssues)
				break;
			else
				results = JIRACompatibilityHelper.search(searchService, user, query, new PagerFilter(results.getNextStart(),
						1000));
		}

		return output;
	}
}
