/*
 * Rewrites an issue's description from another field during a workflow transition. execute reads
 * the configured source field and the current description as strings, combines them according to
 * the stored operation (replace, prepend or append, joined by a newline), and writes the result
 * into the description field. Both reads happen before the single write, so the source value and
 * the old text come from the issue as it stood when the function began.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class CopyToIssueDescriptionFunction extends AbstractPostfunction implements FunctionProvider {

    public CopyToIssueDescriptionFunction(PluginLicenseManager licenseManager) {
        // Constructor
        super(licenseManager);
    }

    @SuppressWarnings("rawtypes")
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // Initialize AbstractPostfunction class
        if (!initialize(transientVars, args, ps)) {
            // When initialize reports false the function ends here and the description is left as
            // it was.
            return;
        }

        // Get parameters
        GeneralizedField field = new GeneralizedField((String)args.get("selectedCustomField"));
        String selectedOperation = (String)args.get("selectedOperation");

        // Get desired field value
        String fieldStringValue = field.getStringValue(sesionIssue, 3, sesionIssue, transientVars);

        // Get description
        GeneralizedField descriptionField = new GeneralizedField(GeneralizedFieldManager.ID_Description);
        String descripcionActual = descriptionField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);

        // Calculate new description
        String nuevaDescripcion = "";
        if (selectedOperation.equals("replace")) {
            nuevaDescripcion = fieldStringValue;
        } else if (selectedOperation.equals("addToBeginning")) {
            // Example: source "abc" and description "xyz" give "abc\nxyz" here and "xyz\nabc" for
            // addToEnd, while replace keeps only "abc".
            nuevaDescripcion = fieldStringValue + "\n" + descripcionActual;
        } else if (selectedOperation.equals("addToEnd")) {
            nuevaDescripcion = descripcionActual + "\n" + fieldStringValue;
        } else {
            // Any other operation name aborts with an InvalidInputException before anything is
            // written.
            throw new InvalidInputException(selectedOperation + " is not a valid operation.");
        }

        // Set new description
        descriptionField.setValue(sesionIssue, nuevaDescripcion, sesionIssue, 3, transientVars);
    }

}
