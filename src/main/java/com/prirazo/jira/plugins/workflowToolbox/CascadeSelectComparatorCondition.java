/*
 * Workflow condition that compares the first- or second-level value of a configured field on the
 * issue with a literal string. The literal is first expanded by ParsingService against the session
 * issue and the transient variables. The field value at the chosen level is read through
 * GeneralizedField, and the stored operator label decides the result. An unknown level or operator
 * raises a WorkflowException instead of returning false.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class CascadeSelectComparatorCondition extends AbstractCondition implements Condition {

    public CascadeSelectComparatorCondition(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps)
                                  throws WorkflowException {

        // When initialize fails, the condition returns false before reading any args.
        if (!initialize(transientVars, args, ps)) {
            return false;
        }

        boolean retVal = false;

        GeneralizedField field = new GeneralizedField((String) args.get("selectedCustomField"));

        String selectedLevel = (String) args.get("selectedLevel");

        String selectedOperator = (String) args.get("selectedOperator");

        // The literal is expanded in basic mode, with the session issue in both issue positions
        // and the argument 1; the result is the string compared below.
        String literalValue = ParsingService.parseInBasicMode((String) (args.get("literalValue")), sesionIssue,
                                                               1, sesionIssue,
                                                               (Map<String, Object>) transientVars);

        int level;
        // The stored level label maps to a zero-based index: "first level" gives 0 and "second
        // level" gives 1.
        if (selectedLevel.equals("first level")) {
            level = 0;
        } else if (selectedLevel.equals("second level")) {
            level = 1;
        } else {
            throw new WorkflowException("*** ERROR: LEVEL VALUE OUT OF RANGE. Please report the issue at https://helpdesk.example/portal/2");
        }

        // Reads the value at that level index, again with the session issue in both issue
        // positions.
        String storedValue = field.getIndexedValue(sesionIssue, level, 1, sesionIssue);

        // Each negated operator is the exact inverse of its positive pair, and every comparison is
        // case-sensitive; an empty literal makes contain, start with and end with true, so their
        // negations are false.
        if (selectedOperator.equals("be equal to")) {
            retVal = storedValue.equals(literalValue);
        } else if (selectedOperator.equals("not be equal to")) {
            retVal = !storedValue.equals(literalValue);
        } else if (selectedOperator.equals("contain")) {
            retVal = storedValue.contains(literalValue);
        } else if (selectedOperator.equals("not contain")) {
            retVal = !storedValue.contains(literalValue);
        } else if (selectedOperator.equals("start with")) {
            retVal = storedValue.startsWith(literalValue);
        } else if (selectedOperator.equals("not start with")) {
            retVal = !storedValue.startsWith(literalValue);
        } else if (selectedOperator.equals("end with")) {
            retVal = storedValue.endsWith(literalValue);
        } else if (selectedOperator.equals("not end with")) {
            retVal = !storedValue.endsWith(literalValue);
        } else {
            throw new WorkflowException("*** ERROR: UNEXPECTED COMPARISON OPTION. Please report the issue at https://helpdesk.example/portal/2");
        }

        return retVal;
    }
}
