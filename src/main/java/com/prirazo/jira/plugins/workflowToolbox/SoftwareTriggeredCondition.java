/*
 * Workflow condition that lets a transition through only when ParserToolbox reports that the
 * current transition was triggered from a post-function, checked after the shared initialization
 * that AbstractCondition performs on the transient variables, arguments and property set of the
 * call.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class SoftwareTriggeredCondition extends AbstractCondition implements Condition {
	
	private static Logger log = Logger.getLogger(SoftwareTriggeredCondition.class);
	
	public SoftwareTriggeredCondition(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	@Override
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		
		// A failed initialization makes the condition fail instead of falling through to the
		// trigger check.
		if (! initialize(transientVars, args, ps)) {
			return false;
		}
		
		return ParserToolbox.isPostfunctionTriggeredTransition();
	}
	
	
}
