// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalculatedCFType<T, S> implements CustomFieldType<T, S> {

    private String key;

    /**
     * Jira gives a custom field type the complete key of its plug-in module when it loads the plug-in; the
     * stand-in takes that key here (the host, or a test, calls it).
     */
    public void init(String completeKey) {
        this.key = completeKey;
    }

    @Override
    public String getKey() {
        return key;
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("issue", issue);
        parameters.put("field", field);
        parameters.put("fieldLayoutItem", fieldLayoutItem);
        return parameters;
    }

    public List<FieldConfigItemType> getConfigurationItemTypes() {
        return new ArrayList<FieldConfigItemType>();
    }

    public abstract S getSingularObjectFromString(String string) throws FieldValidationException;

    public abstract String getStringFromSingularObject(S singularObject);

    public abstract T getValueFromIssue(CustomField field, Issue issue);

    public void setDefaultValue(FieldConfig fieldConfig, T value) {
    }

    public void createValue(CustomField field, Issue issue, T value) {
    }

    public void updateValue(CustomField field, Issue issue, T value) {
    }
}
