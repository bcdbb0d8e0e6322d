/*
 * Contract for turning a raw value into what an add-on's field expects before it is set, given the
 * working, previous and current issues, the edit type and workflow transient variables.
 */
package com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport;

import com.atlassian.jira.issue.Issue;

import java.util.Map;

public interface ThirdPartySupport
{
	public Object processValueToBeAssigned(Object newValue, Issue workingIssue, Issue previousIssue, int editType, Issue currentIssue, Map<String,Object> transientVars);
}
