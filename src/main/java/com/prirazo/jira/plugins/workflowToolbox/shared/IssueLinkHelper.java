/*
 * Finds epic-related data for issues. It can look up the system link type whose inward text is
 * "has Epic". It can also return the epic issue chosen on a transition screen, read from the
 * issue's pending modified values.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkType;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class IssueLinkHelper {

    private static final String EPIC_CUSTOMFIELD_LINK = "com.pyxis.greenhopper.jira:gh-epic-link";

    /** The inward relationship text for an epic link  */
    public static final String INWARD_EPIC_ISSUE_LINK_TYPE = "has Epic";

    /**
     * Returns the system IssueLinkType whose inward description is "has Epic".
     * If this type does not exist returns null.
     * @return
     */
    public static IssueLinkType getHasEpicIssueLinkType(){
        // The result stays null when no system link type matches. Otherwise the first match in
        // iteration order is returned.
        IssueLinkType output = null;

        Collection<IssueLinkType> issueLinkTypes = WorkflowToolbox.getIssueLinkTypes();

        for( IssueLinkType issueLinkType : issueLinkTypes ){
            if( issueLinkType.isSystemLinkType() ){
                if ( issueLinkType.getInward().equals( INWARD_EPIC_ISSUE_LINK_TYPE ) ){
                    output = issueLinkType;
                    break;
                }
            }
        }
        return output;
    }

    public static Issue getEpicEditedInTransitionScreen( Issue sesionIssue ){
        Issue output = null;
        // DocumentIssueImpl instances give null. Every other issue is cast to MutableIssue so that
        // its modified fields can be read.
        if( sesionIssue != null && !(sesionIssue instanceof DocumentIssueImpl) ){

            Map<String , ModifiedValue> modifiedValues = (( MutableIssue )sesionIssue).getModifiedFields();
            if( modifiedValues != null ){
                Set<String> keys =modifiedValues.keySet();
                for( String key : keys ){
                    // Only keys made of "customfield_" and digits, such as customfield_123, are
                    // looked up as custom fields. Keys of modified system fields are skipped.
                    if( key.matches( "^customfield_\\d+$" )){
                        CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject( key );
                        // A key with no matching custom field yields null here and is skipped.
                        if( cf != null ){
                            if( cf.getCustomFieldType().getKey().equals( EPIC_CUSTOMFIELD_LINK )
                                    ){
                                // Returns the new value of the first epic-link custom field found,
                                // cast to Issue. Later keys are not examined.
                                output = (Issue) (modifiedValues.get( key ).getNewValue());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return output;
    }
}
