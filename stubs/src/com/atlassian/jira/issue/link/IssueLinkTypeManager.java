// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    IssueLinkType getIssueLinkType(Long id);

    Collection<IssueLinkType> getIssueLinkTypes();

    Collection<IssueLinkType> getIssueLinkTypes(Boolean excludeSystemLinks);

    Collection<IssueLinkType> getIssueLinkTypesByInwardDescription(String desc);

    Collection<IssueLinkType> getIssueLinkTypesByOutwardDescription(String desc);
}
