package com.prirazo.jira.plugins.workflowToolbox.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

/**
 * Allows to get a custom fields string value.
 */
public interface JWTCustomField {
	
	/**
	 * Returns the custom fields string value.
	 * @param issue - The issue that is currently viewed.
	 * @param customField - The field itself.
	 */
	public String getStringValue(Issue issue, CustomField customField);

}
