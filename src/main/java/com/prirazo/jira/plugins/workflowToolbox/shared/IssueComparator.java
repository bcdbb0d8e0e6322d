/*
 * Orders issues by the value of one GeneralizedField, read in the given mode relative to a session
 * issue, with the given transient variables. Number, Date and DateTime fields are compared as
 * doubles through ParserToolbox. Other fields are compared as strings, using either one indexed
 * element or the whole string value. A comparator built without an index always uses the whole
 * string value for non-numeric fields.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserToolbox;
import com.opensymphony.workflow.WorkflowException;

import java.util.Comparator;
import java.util.Map;

public class IssueComparator implements Comparator<Issue> {
    private final GeneralizedField field;

    /**
     * Null when built with the first constructor.
     */
    private final Integer index;

    private final int mode;

    private final Issue sesionIssue;

    private final String fieldId;

    private final Map<String , Object> transientVars;

    public IssueComparator( GeneralizedField field, int mode, Issue sesionIssue, Map<String , Object> transientVars ){
        this.field=field;
        this.index=null;
        this.mode=mode;
        this.sesionIssue=sesionIssue;
        this.fieldId=field.getIdAsString();
        this.transientVars= transientVars;
    }


    public IssueComparator( GeneralizedField field , int index , int mode, Issue sesionIssue, Map<String , Object> transientVars ){
        this.field = field;
        this.index=index;
        this.mode=mode;
        this.sesionIssue=sesionIssue;
        this.fieldId=field.getIdAsString();
        this.transientVars= transientVars;
    }

    public int compare( Issue o1, Issue o2){
        int output;

        if( this.field.getType()== GeneralizedFieldManager.TYPE_Number
                    || this.field.getType() == GeneralizedFieldManager.TYPE_Date
                    || this.field.getType() == GeneralizedFieldManager.TYPE_DateTime ){
            //numeric field types are compared as doubles; null values go first
            Double o1Value = ParserToolbox.getDoubleValue( this.fieldId , o1 , mode , sesionIssue,transientVars );
            Double o2Value = ParserToolbox.getDoubleValue( this.fieldId , o2 , mode , sesionIssue , transientVars);

            // Example: values 3.0 and null give 1, so the issue without a value sorts first.
            // Values 2.0 and 2.0 fail both checks and reach the final branch, giving 0.
            if( o1Value== null && o2Value== null )
                {output=0; }
            else if( o1Value== null || (o2Value!=null && o1Value < o2Value) )
                {output=-1; }
                else{
                if( o2Value==null || o1Value>o2Value)
                {output=1;}
                else{
                    output=0;
                }
            }
        }else{ //any string version
            // The indexed comparison needs both a set index and a field whose maximumAdmittedIndex
            // is above zero. Otherwise the whole string value is compared.
            if( index !=null && field.maximumAdmittedIndex() > 0 ){
                String o1Value = "";
                String o2Value = "";

                // A missing element or a WorkflowException leaves the empty string. Such an issue
                // then sorts before any issue whose element is non-empty.
                try
                {
                    o1Value = field.getIndexedValue( o1 , index , mode, sesionIssue );
                }
                catch ( IndexOutOfBoundsException e )
                { }
                catch ( WorkflowException e )
                { }

                try
                {
                    o2Value = field.getIndexedValue( o2 , index , mode, sesionIssue );
                }
                catch ( IndexOutOfBoundsException e )
                { }
                catch ( WorkflowException e )
                { }
                // String.compareTo is lexicographic and case-sensitive, so "10" sorts before "9"
                // and "B" before "a".
                output = o1Value.compareTo( o2Value );
            }else {
                String o1Value = field.getStringValue( o1, mode , sesionIssue , transientVars );
                String o2Value = field.getStringValue( o2, mode , sesionIssue , transientVars );
                output = o1Value.compareTo( o2Value );
            }

        }
        return  output;
    }
}
