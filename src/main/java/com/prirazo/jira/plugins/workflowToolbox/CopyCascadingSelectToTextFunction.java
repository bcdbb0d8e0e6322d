/*
 * Copies a cascading select field into a text field when a workflow transition runs. The first-
 * and second-level values are read from the session issue by index. Depending on the configured
 * level, one level or a combination of both is written into the target field.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents the Post-Function that sets the value of a specific field.
 */
public class CopyCascadingSelectToTextFunction extends AbstractPostfunction implements FunctionProvider {
	private static Logger log = Logger.getLogger(CopyCascadingSelectToTextFunction.class);

	public CopyCascadingSelectToTextFunction(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// Returns without touching the issue when initialisation reports the function should not
		// run.
		if (!this.initialize(transientVars, args, ps)) {
			return;
		}

		// Fetching fields
		GeneralizedField sourceField = new GeneralizedField((String) args.get("selectedSourceCustomField"));
		GeneralizedField targetField = new GeneralizedField((String) args.get("selectedTargetCustomField"));
		String level = (String) args.get("selectedLevel");

		// Get values
		String firstLevelValue = sourceField.getIndexedValue(sesionIssue, 0, 3, sesionIssue);
		String secondLevelValue = sourceField.getIndexedValue(sesionIssue, 1, 3, sesionIssue);
		String value;
		if (firstLevelValue == null)
			firstLevelValue = "";
		if (secondLevelValue == null)
			secondLevelValue = "";
		// The level must match one of the three literal strings exactly; any other value fails the
		// transition with a WorkflowException.
		if (level.equals("first level")) {
			value = firstLevelValue;
		} else if (level.equals("second level")) {
			value = secondLevelValue;
		} else if (level.equals("both levels")) {
			// For an indexable target, commas inside each level are escaped and the levels are
			// joined with ", ". For example, levels "A,B" and "C" become "A\,B, C". Other targets
			// get "A - C", or just "A" when the second level is empty.
			if (targetField.isIndexable()) {
				firstLevelValue = firstLevelValue.replace(",", "\\,");
				secondLevelValue = secondLevelValue.replace(",", "\\,");
				value = firstLevelValue + ", " + secondLevelValue;
			} else {								// A both levels formatted string
				value = firstLevelValue + (secondLevelValue.isEmpty() ? "" : " - " + secondLevelValue);
			}
		} else {
			// Unknown level in the post-function configuration
			throw new WorkflowException();
		}

		// Set target value
		targetField.setValue(sesionIssue, value, sesionIssue, 3, transientVars);
	}
}
