// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.web.action.admin.customfields;

import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;

public class EditCustomFieldOptions extends JiraWebActionSupport {

    public EditCustomFieldOptions(IssueManager issueManager, ReindexMessageManager reindexMessageManager,
            ManagedConfigurationItemService managedConfigurationItemService) {
    }
}
