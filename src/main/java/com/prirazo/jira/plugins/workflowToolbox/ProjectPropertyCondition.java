/*
 * Workflow condition that reads a named property from the description of the issue's project and
 * compares it with a literal value using one of eight text operators. passesCondition checks
 * initialize and then delegates to the static checkProjectProperty, which ProjectPropertyValidator
 * also calls with its own mode number. Both the property name and the literal are parsed against
 * the issue and the transient variables before the lookup, so either may hold an expression. A
 * project that lacks the property makes the check false for every operator, the negated ones
 * included.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class ProjectPropertyCondition extends AbstractCondition implements Condition {
    
    public ProjectPropertyCondition(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }
    
    /**
     * Check if condition passes the rule specified in the transition.
     */
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // A failed initialize makes the condition report false rather than throw.
        if (!initialize(transientVars, args, ps)) { return false; }       
        
        // Mode 1 is passed here; the validator passes 2 to the same method.
        return checkProjectProperty(sesionIssue, 1, transientVars, args);
    }
    
    /**
     * Returns false when WorkflowToolbox.getProjectPropertyValue finds no value, otherwise applies
     * the operator. Example: a property value of "alpha-beta" with operator "start with" and
     * literal "alpha" gives true; "not contain" with "gamma" also gives true.
     */
    public static boolean checkProjectProperty(Issue issue, int executionMode, Map transientVars, Map args) throws WorkflowException {
        
        Project project = issue.getProjectObject();
        String property = (String) args.get("property");
        String selectedOperator = (String) args.get("selectedOperator");
        String literalValue = (String) args.get("literalValue");
        String projectDescription = project.getDescription();
        
        // The property name is parsed before the lookup, so the lookup uses the resolved name
        // rather than the raw expression.
        property = ParsingService.parseInBasicMode(property, issue, executionMode, issue, transientVars);
        literalValue = ParsingService.parseInBasicMode(literalValue, issue, executionMode, issue, transientVars);
        String propertyValue = WorkflowToolbox.getProjectPropertyValue(property, projectDescription);
        
        boolean output = false;
        
        // A null property value skips every operator, so output stays false even for "not be equal
        // to".
        if (propertyValue != null) {
            if (selectedOperator.equals("be equal to")) {
                output = (propertyValue.equals(literalValue));
            } else if (selectedOperator.equals("not be equal to")) {
                output = !(propertyValue.equals(literalValue));
            } else if (selectedOperator.equals("contain")) {
                output = propertyValue.contains(literalValue);
            } else if (selectedOperator.equals("not contain")) {
                output = !propertyValue.contains(literalValue);
            } else if (selectedOperator.equals("start with")) {
                output = propertyValue.startsWith(literalValue);
            } else if (selectedOperator.equals("not start with")) {
                output = !propertyValue.startsWith(literalValue);
            } else if (selectedOperator.equals("end with")) {
                output = propertyValue.endsWith(literalValue);
            } else if (selectedOperator.equals("not end with")) {
                output = !propertyValue.endsWith(literalValue);  
            } else {
                // The operator must exactly match one of the eight strings above; any other value
                // throws instead of returning false.
                throw new WorkflowException("UNEXPECTED ERROR: Unexpected value at parameter \"selectedOperator\". Please notify the issue at https://vendor-support.example/servicedesk/customer/portal/2");
            }
        }
        return output;        
    }
}
