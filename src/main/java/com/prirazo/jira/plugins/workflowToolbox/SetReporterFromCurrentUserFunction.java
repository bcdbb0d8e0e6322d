/*
 * Sets the issue's reporter to the user who runs the transition. execute returns without changing
 * anything when initialize reports false. Otherwise it builds a current-user field and copies that
 * field's value into the reporter field of sesionIssue.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

public class SetReporterFromCurrentUserFunction extends AbstractPostfunction implements FunctionProvider  
{    

    public SetReporterFromCurrentUserFunction(PluginLicenseManager licenseManager) {
    	super (licenseManager);
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.opensymphony.workflow.FunctionProvider#execute(java.util.Map,
     * java.util.Map, com.opensymphony.module.propertyset.PropertySet)
     */
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
    	// A false result from the base class's initialize ends the function before any field is
    	// touched.
    	if (!initialize(transientVars, args, ps)) {
    		return;
    	}
    	
    	// Do actual setup
        GeneralizedField currentUser = new GeneralizedField(GeneralizedFieldManager.ID_Current_user); 
        GeneralizedField reporter = new GeneralizedField(GeneralizedFieldManager.ID_Reporter_user);
        // The current-user field is the source and the reporter field is the target; sesionIssue
        // is passed both as the issue written to and as the issue the source is read from.
        reporter.setValue(sesionIssue, currentUser, sesionIssue, 3, transientVars);
    }
}
