// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.bc.issue.link.IssueLinkService;

public class IssueLinksSystemField {
    public interface IssueLinkingValue {
        IssueLinkService.AddIssueLinkValidationResult getValidationResult();
    }
}
