/*
 * Workflow validator that reuses the parsed texts comparison in ParsedTextsCondition and blocks
 * the transition with the configured failure message when the comparison is false.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ParsedTextsValidator extends AbstractValidator implements Validator {
    private static Logger log = Logger.getLogger(ParsedTextsValidator.class);

    public ParsedTextsValidator(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }
    
    /**
     * Rejects the transition when the parsed texts comparison is not satisfied.
     */
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
        // When initialize returns false the method returns without throwing, so the transition is
        // not blocked.
        if (!initialize(transientVars, args, ps)) { return; }
        
        // Mode 2 is passed to the shared evaluation, and a false result becomes an
        // InvalidInputException carrying the text from getFailureMessage.
        if (!ParsedTextsCondition.evaluateParsedTextCondition(sesionIssue, 2, transientVars, args)) {
            throw new InvalidInputException(getFailureMessage(args));
        }
    }
}
