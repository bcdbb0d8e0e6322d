/*
 * Post-function that reads a property of a user and stores it in a chosen field. After the base
 * class initializes, execute parses the property name, takes the user name from the field chosen
 * as selectedUserGeneralizedField, looks the value up through UsersHelper and writes it to
 * selectedTarget.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ReadUserPropertyFunction extends AbstractPostfunction implements FunctionProvider {

    private static Logger log = Logger.getLogger(ReadUserPropertyFunction.class);

    public ReadUserPropertyFunction(final PluginLicenseManager licenseManager) {
        super(licenseManager);
    }


    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

        // A false result from initialize ends the function with no change.
        if(!this.initialize(transientVars, args, ps)){
            return;
        }

        // The stored name is parsed before use, and a null or empty result leaves the target
        // unchanged.
        String property = ParsingService.parseInBasicMode((String)args.get("property"), sesionIssue, 3, sesionIssue, transientVars);
        if(property == null || property.equals("")){
            // Nothing to read without a property name
            return;
        }

        GeneralizedField selectedTarget = new GeneralizedField((String)args.get("selectedTarget"));
        GeneralizedField selectedUserGeneralizedField = new GeneralizedField((String)args.get("selectedUserGeneralizedField"));

        String userName = selectedUserGeneralizedField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
        // Whatever the lookup returns, null included, is written to the target.
        String value = UsersHelper.getUserProperty(property, userName);
        selectedTarget.setValue(sesionIssue, value, sesionIssue, 3, transientVars);
    }
}
