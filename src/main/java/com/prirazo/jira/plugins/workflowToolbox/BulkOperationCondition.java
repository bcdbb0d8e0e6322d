/*
 * Workflow condition that passes only while the current operation is a bulk operation, as reported
 * by ParserToolbox.isBulkOperation.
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

public class BulkOperationCondition extends AbstractCondition implements Condition {

    private static Logger log = Logger.getLogger(BulkOperationCondition.class);

    public BulkOperationCondition(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean passesCondition(final Map transientVars, final Map args, final PropertySet ps) throws WorkflowException {

        // If the shared initialize step fails, the condition answers false without checking for a
        // bulk operation.
        if (!initialize(transientVars, args, ps)) {
            return false;
        }

        return ParserToolbox.isBulkOperation();
    }

}
