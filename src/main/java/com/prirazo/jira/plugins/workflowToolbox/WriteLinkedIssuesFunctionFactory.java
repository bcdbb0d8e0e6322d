/*
 * Adds no behaviour of its own: the constructor hands the constants, link-type and license
 * managers to the shared linked-issues read/write factory, and all other behaviour is inherited.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractReadWriteLinkedIssuesFunctionFactory;

public class WriteLinkedIssuesFunctionFactory extends AbstractReadWriteLinkedIssuesFunctionFactory {
	
	public WriteLinkedIssuesFunctionFactory(ConstantsManager constantsManager, IssueLinkTypeManager issueLinkTypeManager, PluginLicenseManager licenseManager){
		super(constantsManager, issueLinkTypeManager, licenseManager);
	}

}
