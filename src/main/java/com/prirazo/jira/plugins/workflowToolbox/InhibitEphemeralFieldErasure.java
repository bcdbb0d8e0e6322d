package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.EphemeralStoreAccesor;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * This post-function inhibits the erasure of the issue's ephemeral fields.
 */
public class InhibitEphemeralFieldErasure extends AbstractPostfunction implements FunctionProvider {

	public InhibitEphemeralFieldErasure(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	/**
	 * Main function. JIRA invokes this to let this plugin do whatever it needs in the transition.
	 */
	@SuppressWarnings("rawtypes")
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		//Initialization section
		if(!initialize(transientVars, args, ps))
			return;
		
		// Reached only when initialize succeeds. Otherwise execute returns early and the ephemeral
		// fields are purged as usual.
		EphemeralStoreAccesor.inhibitEphemeralFieldPurgation(sesionIssue);
	}//End of execute
}//End of class
