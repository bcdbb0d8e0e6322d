/*
 * Validates a transition with the same JQL evaluation as JQLCondition, passing mode 2 so failures
 * are logged as VALIDATION. A false result rejects the transition with the configured failure
 * message.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link Validator} implementation of JQL Query Validation
 */
public class JQLValidator extends AbstractValidator implements Validator {
    
	/**
	 * Both services are passed straight through to the shared static evaluation.
	 */
	private final JqlQueryParser jqlQueryParser;
	private final SearchService searchService;
	private static Logger log = Logger.getLogger(JQLValidator.class);

    public JQLValidator(JqlQueryParser jqlQueryParser, SearchService searchService, PluginLicenseManager licenseManager)
    {
        super(licenseManager);
		this.jqlQueryParser = jqlQueryParser;
		this.searchService = searchService;
    }
    
    @SuppressWarnings("unchecked")
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException
    {
       // If initialization does not succeed, validation passes without running the query.
       if (!initialize(transientVars, args, ps))
           return;

	   // Any JQL, search or expression error evaluates to false, so such errors also block the
	   // transition.
	   boolean evaluation = JQLCondition.jqlQueryConditionEvaluation(this.searchService, this.jqlQueryParser, transientVars, args, 2, runAs());
       
       if (!evaluation) {
    	   // The message comes from the descriptor arguments through the base class.
    	   throw new InvalidInputException(getFailureMessage(args));
       }
    }

    
}
