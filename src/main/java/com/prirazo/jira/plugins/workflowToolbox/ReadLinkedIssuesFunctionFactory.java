/*
 * Configuration factory for the post-function that reads fields from linked issues. It reuses the
 * shared linked-issue factory with the same constructor arguments and only labels the source as a
 * field in the selected issues.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractReadWriteLinkedIssuesFunctionFactory;

public class ReadLinkedIssuesFunctionFactory extends AbstractReadWriteLinkedIssuesFunctionFactory {
    public ReadLinkedIssuesFunctionFactory(ConstantsManager constantsManager, IssueLinkTypeManager issueLinkTypeManager, PluginLicenseManager licenseManager) {
        super(constantsManager, issueLinkTypeManager, licenseManager);
    }

    @Override
    protected String getSourceTypeDescription(String sourceType) {
        return "Field in selected issues";
    }
}
