/*
 * Workflow validator that reuses ProjectPropertyCondition.checkProjectProperty and rejects the
 * transition with the configured failure message when the project property check is false.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ProjectPropertyValidator extends AbstractValidator implements Validator {
    
    public ProjectPropertyValidator(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }
    
    /**
     * Rejects the transition when the project property check is not satisfied.
     */
    public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException {
        // A failed initialize returns without throwing, so the transition is not blocked.
        if (!initialize(transientVars, args, ps)) { return; }
        
        // Mode 2 is passed where the condition passes 1; a false result, including a project
        // lacking the property, throws InvalidInputException.
        if (!ProjectPropertyCondition.checkProjectProperty(sesionIssue, 2, transientVars, args)) {
            throw new InvalidInputException(getFailureMessage(args));
        }
    }    
}
