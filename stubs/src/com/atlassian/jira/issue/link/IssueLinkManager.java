// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface IssueLinkManager {
    List<IssueLink> getInwardLinks(Long issueId);

    List<IssueLink> getOutwardLinks(Long issueId);

    LinkCollection getLinkCollectionOverrideSecurity(Issue issue);

    void createIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser) throws CreateException;

    void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser);
}
