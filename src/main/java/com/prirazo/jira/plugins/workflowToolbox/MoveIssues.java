/*
 * Workflow post-function whose execute method runs the shared initialize step with the
 * transition's variables, arguments and property set. It returns at once when that step reports
 * false.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class MoveIssues extends AbstractPostfunction implements FunctionProvider{
	private static Logger log = Logger.getLogger(MoveIssues.class);

	public MoveIssues(PluginLicenseManager licenseManager){
		super(licenseManager);
	}

	@Override
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// Initialize and test license
		if (initialize(transientVars, args, ps) == false){return;}
		
		
	}
	
}
