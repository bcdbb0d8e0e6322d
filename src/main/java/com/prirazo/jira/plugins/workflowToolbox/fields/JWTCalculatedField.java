package com.prirazo.jira.plugins.workflowToolbox.fields;

/**
 * Marks a Java-Workflow-Toolbox custom field as calculated.
 */
public interface JWTCalculatedField extends JWTCustomField {

}
