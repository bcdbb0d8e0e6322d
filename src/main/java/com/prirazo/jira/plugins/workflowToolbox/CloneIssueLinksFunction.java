/*
 * Post-function that imports issue links for the issues linked to the current issue through
 * outward Cloners links. Each such clone is passed to IssueLinksClonerTask.importIssueLinks
 * together with the current issue and the run-as user. When no clone is linked yet, it schedules a
 * single IssueLinksClonerTask for the issue key so the same work runs later.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.prirazo.jira.plugins.workflowToolbox.tasks.IssueLinksClonerTask;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloneIssueLinksFunction extends AbstractPostfunction implements FunctionProvider {

    private static Logger log = Logger.getLogger(CloneIssueLinksFunction.class);

    private final IssueLinkManager issueLinkManager;

    /**
     * The same delay value is passed both to the task and to runOnceLater.
     */
    private static final long INITIAL_TASKED_DELAY = 75;

    public CloneIssueLinksFunction(
            IssueLinkManager issueLinkManager,
            PluginLicenseManager licenseManager) {

        super(licenseManager);

        this.issueLinkManager = issueLinkManager;
    }


    @Override
    @SuppressWarnings("rawtypes")
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

        if (!initialize(transientVars,args,ps)) {
            return;
        }

        // The user chosen by the run-as option is used for the import, whether it runs at once or
        // later.
        ApplicationUser actingUser = runAs();

        // Links are read with security overridden, so clones the acting user cannot see are still
        // found.
        LinkCollection linkCollection = issueLinkManager.getLinkCollectionOverrideSecurity(sesionIssue);
        List<Issue> clonedIssues = linkCollection.getOutwardIssues("Cloners");

        // A null list and an empty list both take the scheduled path.
        if (clonedIssues != null && clonedIssues.size() > 0) {
            for(Issue cloned : clonedIssues) {
                IssueLinksClonerTask.importIssueLinks(cloned, sesionIssue, actingUser);
            }
        } else {
            // There are no clones yet and the clone links may be added a little later,
            // so a task is scheduled to clone the issue links after a short delay

            WorkflowToolbox.runOnceLater(new IssueLinksClonerTask(sesionIssue.getKey(), actingUser, INITIAL_TASKED_DELAY), INITIAL_TASKED_DELAY);
        }

    }

}
