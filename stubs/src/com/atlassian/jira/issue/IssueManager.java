// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.ofbiz.core.entity.GenericEntityException;

public interface IssueManager {
    MutableIssue getIssueObject(String key);

    MutableIssue getIssueObject(Long id);

    Issue getIssueByCurrentKey(String key);

    Issue getIssueByKeyIgnoreCase(String key);

    Collection<Long> getIssueIdsForProject(Long projectId) throws GenericEntityException;

    List<Issue> getIssueObjects(Collection<Long> ids);

    Issue createIssueObject(String remoteUserName, Map<String, Object> fields) throws CreateException;

    Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);
}
