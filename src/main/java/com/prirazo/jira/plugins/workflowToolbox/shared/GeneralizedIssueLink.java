/*
 * Keeps an issue link's type and source issue as an unchangeable pair, taken either from an
 * IssueLink or given directly. It also turns a collection of IssueLink objects into a list of such
 * pairs, in iteration order.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;

import java.util.ArrayList;
import java.util.Collection;

public class GeneralizedIssueLink {
    private final IssueLinkType issueLinkType;
    private final Issue sourceObject;

    public GeneralizedIssueLink( IssueLink issueLink ){
        issueLinkType= issueLink.getIssueLinkType();
        sourceObject= issueLink.getSourceObject();

    }

    public GeneralizedIssueLink( IssueLinkType type, Issue issueObject ){
        issueLinkType = type;
        sourceObject = issueObject;
    }

    public IssueLinkType getIssueLinkType(){
        return  issueLinkType;
    }

    public  Issue   getSourceObject(){
        return sourceObject;
    }

    /**
     * Returns a new list the same size as the input; an empty collection gives an empty list.
     */
    public static ArrayList<GeneralizedIssueLink> getGeneralizedIssueLinks( Collection<IssueLink> issueLinks ){
        ArrayList<GeneralizedIssueLink> output = new ArrayList<>();
        for( IssueLink issueLink : issueLinks ){
            output.add(new GeneralizedIssueLink(issueLink));
        }
        return  output;
    }
}
