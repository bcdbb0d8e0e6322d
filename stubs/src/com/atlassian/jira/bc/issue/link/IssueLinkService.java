// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLinkType;

import java.util.Collection;

public interface IssueLinkService {

    interface AddIssueLinkValidationResult {

        Collection<String> getLinkKeys();

        IssueLinkType getLinkType();

        Direction getDirection();
    }
}
