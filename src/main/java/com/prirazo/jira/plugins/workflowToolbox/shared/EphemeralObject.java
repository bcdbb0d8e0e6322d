/*
 * Holds one value recorded during a workflow execution, together with the issue key, the hash code
 * of the workflow context and a type constant. EphemeralStoreAccesor finds the value again by
 * matching all three.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.opensymphony.workflow.WorkflowContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EphemeralObject {
    private final Object object;

    private final String issueKey;

    private final int context;

    private final int objectType;

    public EphemeralObject(Object objectValue , int type , Issue issueValue , WorkflowContext contex ){
        // A modified-values map is copied into a new HashMap, so later puts or removes on the
        // issue's own map leave this snapshot unchanged. The ModifiedValue entries themselves are
        // shared, not copied.
        if( type == EphemeralStoreAccesor.MODIFIED_VALUES ){
            this.object = cloneModifiedFields( (( Map<String , ModifiedValue>) objectValue ) );
        }else {
            this.object = objectValue;
        }

        this.objectType = type;
        this.issueKey = issueValue.getKey();
        // Only the hash code is kept, so lookups match contexts by hash code rather than by
        // reference.
        this.context = contex.hashCode();

    }

    public Object getObject() {
        return object;
    }

    public String getIssueKey(){
        return issueKey;
    }

    public int getContext(){
        return context;
    }

    public int getObjectType(){
        return objectType;
    }

    private Map<String , ModifiedValue> cloneModifiedFields( Map<String , ModifiedValue> modifiedValues){
        Map<String , ModifiedValue> output = new HashMap<>();
        Set<String> keys = modifiedValues.keySet();
        for( String key : keys ){
            output.put(key,modifiedValues.get(key));
        }
        return output;
    }
}
