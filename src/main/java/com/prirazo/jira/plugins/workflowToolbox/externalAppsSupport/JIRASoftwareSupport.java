package com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.ReflectionHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Support methods for JIRA Software (GreenHopper) add-on.
 */
public class JIRASoftwareSupport implements ThirdPartySupport {

    /**
     * Add-on key. This is more like the ID. It uniquely identifies this add-on in the JVM.
     */
    public static final String ADDON_KEY = "com.pyxis.greenhopper.jira";

    /**
     * Custom field type keys for JIRA Software custom fields. They allow a unique identification of these fields.
     */
    public static final String SPRINT = "gh-sprint";
    public static final String EPIC_LINK = "gh-epic-link"; // contains the epic to which an issue is "linked"
    public static final String EPIC_NAME = "gh-epic-label"; // custom field containing an epic's name

    /**
     * Custom field type keys corresponding to JIRA Software fields.
     */
    public static final String EPIC_LINK_CF_TYPE_KEY = ADDON_KEY + ":" + EPIC_LINK;
    public static final String EPIC_NAME_CF_TYPE_KEY = ADDON_KEY + ":" + EPIC_NAME;

    /**
     * Custom field type key of the Epic link field
     */
    public static final String EPIC_CUSTOMFIELD_LINK = "com.pyxis.greenhopper.jira:gh-epic-link";

    /**
     * Issue link types that represent links between an issue and its epic
     */
    public static final String INWARD_EPIC_ISSUE_LINK_TYPE = "has Epic";
    public static final String OUTWARD_EPIC_ISSUE_LINK_TYPE = "is Epic of";

    // ID to the Sprint custom field. It will be set if it ever is used.
    private static Long sprintCFID = null;

    // Logger
    private static Logger log = Logger.getLogger(JIRASoftwareSupport.class);

    // Field to be manipulated
    private final GeneralizedField field;

//***********************************************************************************************************************
// Constructor
//***********************************************************************************************************************

// Public methods

    /**
     * Basic constructor.
     *
     * @param field
     */
    public JIRASoftwareSupport(GeneralizedField field) {

        this.field = field;
    }

//***********************************************************************************************************************
// Static methods
//***********************************************************************************************************************

// Public Methods

    /**
     * Determine if the given field comprises JIRA Software settable fields.
     *
     * @param field
     * @return
     */
    public static boolean isSettableField(GeneralizedField field) {
        // Only Sprint and Epic Link are settable here. Epic Name is used only to recognise epics.
        boolean output = false;

        CustomField customField = field.getCustomField(); // if the field is, indeed, a custom field:
        if (customField != null) {

            String customFieldTypeKey = customField.getCustomFieldType().getKey();

            output = customFieldTypeKey.equals(ADDON_KEY + ":" + SPRINT)
                    || customFieldTypeKey.equals(ADDON_KEY + ":" + EPIC_LINK);
        }

        return output;
    }


    /**
     * Process the input value to be assigned to the given field. This is meant to enable cross referencing between
     * issues.
     *
     * @param input
     * @param rawIssue
     * @param refinedIssue
     * @param mode
     * @param sesionIssue
     * @param transientVars
     * @return
     */
    @Override
    public Object processValueToBeAssigned(Object input, Issue rawIssue, Issue refinedIssue
            , int mode, Issue sesionIssue, Map<String, Object> transientVars) {
        // Input is returned unchanged unless it is a clear condition or a Sprint or Epic Link
        // value that can be resolved.
        Object output = input;

        // if it's a clear condition, clear and move on
        if (GeneralizedField.clearCondition(input)) {
            // This is checked before the field type, so a clear condition empties any field
            // handled here.
            return null;
        }

        // if input is a String and the custom field is a JIRA Software field bearing an object reference, pull that object
        CustomField customField = field.getCustomField(); // if the field is, indeed, a custom field:
        if (customField != null) {

            String customFieldTypeKey = customField.getCustomFieldType().getKey();

            if (customFieldTypeKey.equals(ADDON_KEY + ":" + SPRINT)) {
                // if input is a String for sure, then it indicates the name of the Sprint to be assigned.
                // otherwise, assume it's an integer
                String inputAsString = null;
                if (input instanceof String) {
                    inputAsString = (String) input;
                } else if (input instanceof Number) {
                    Number n = (Number) input;
                    // Only whole numbers are converted, so 12.5 is returned as given. The test
                    // compares against intValue, so a Long outside the int range, such as
                    // 5000000000, also fails it and is left unconverted.
                    if (n.doubleValue() == n.intValue()) {
                        inputAsString = n.toString();
                    }
                }
                if (inputAsString != null) {
                    // The field holds a list, so the resolved sprint is wrapped as the list's only
                    // element.
                    Object sprint = customField.getCustomFieldType().getSingularObjectFromString(inputAsString); // No need to use reflection here.
                    ArrayList<Object> sprints = new ArrayList<Object>();
                    sprints.add(sprint);
                    output = sprints;
                }
            } else if (customFieldTypeKey.equals(ADDON_KEY + ":" + EPIC_LINK)) {
                // if input is an a String, this indicates either the key or the name of an epic to be assigned.
                if (input instanceof String) {
                    // Backslashes are doubled before quotes are escaped, so the backslashes added
                    // for quotes are not doubled again. For example, a"b\c becomes a\"b\\c.
                    String epicName = (String) input;
                    // escape backslashes and quotes so the name stays inside the JQL string literal
                    String escapedEpicName = epicName.replace("\\", "\\\\").replace("\"", "\\\"");

                    // try to get epic through the issue string
                    String query = "\"Epic Name\" = \"" + escapedEpicName + "\" OR issuekey = \"" + escapedEpicName.trim() + "\"";
                    List<Issue> issues;
                    // The first query matches either an Epic Name or an issue key and must return
                    // exactly one issue. Its exceptions are swallowed, while the retry below has
                    // no such guard and its exceptions propagate.
                    try {
                        issues = WorkflowToolbox.getIssuesFromSQLQuery(sesionIssue, query);
                    } catch (Exception e) {
                        issues = null;
                    }
                    // Zero or several hits fall through to a name-only search with the trimmed
                    // name.
                    if (issues != null && issues.size() == 1) {
                        output = issues.get(0);
                    } else {
                        // in case the element refers to an epic name, search for that name
                        query = "\"Epic Name\" = \"" + escapedEpicName.trim() + "\"";
                        issues = WorkflowToolbox.getIssuesFromSQLQuery(sesionIssue, query);
                        if (issues != null && issues.size() == 1) {
                            output = issues.get(0);
                        } else {
                            // When neither query yields exactly one epic, the output stays the
                            // original String.
                            log.warn("*** Number of Epic issues found for epic name '" + epicName + "':" + (issues != null ? issues.size() : null));
                        }
                    }
                }
            }
        }

        return output;
    }

//***********************************************************************************************************************
// Implementation-specific public methods (not in interface)
//***********************************************************************************************************************

    /**
     * Get the epic that an issue is under, if it exists.
     *
     * @param issueUnderEpic Issue whose epic is being retrieved
     * @return
     */
    @Nullable
    public static Issue getLinkedEpic(@Nullable Issue issueUnderEpic) {

        // A null issue, a missing Epic Link field or an empty value all give null.
        if (issueUnderEpic == null) {
            return null;
        }

        // obtain the populated Epic link custom field
        CustomField cf = getEpicLinkCustomField();

        if (cf != null) {
            Object o = issueUnderEpic.getCustomFieldValue(cf);
            if (o != null) {
                // The Epic Link value is taken to be the epic Issue itself.
                return (Issue) o;
            }
        }

        return null;
    }

    /**
     * Get ID of the Sprint issue is being part of.
     *
     * @param issueToBeRead
     * @param mode
     * @param sesionIssue
     * @param transientVars
     * @return
     */
    public static String getSprintID(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
        // Null when the issue has no sprint or the sprint has no id.
        String output = null;

        // Obtain sprint to which the issue corresponds
        Object sprint = getSprint(issueToBeRead, mode, sesionIssue, transientVars);

        // obtain field value
        if (sprint != null) {
            // The sprint is only known as Object, so its getters are reached through reflection.
            Object sprintID = ReflectionHelper.invokeMethod(sprint, "getId");
            if (sprintID != null) {
                output = sprintID.toString();
            }
        }

        return output;
    }

    /**
     * Get start date of the Sprint issue is being part of.
     *
     * @param issueToBeRead
     * @param mode
     * @param sesionIssue
     * @param transientVars
     * @return
     */
    public static Timestamp getSprintStartDate(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
        Timestamp output = null;

        // Obtain sprint to which the issue corresponds
        Object sprint = getSprint(issueToBeRead, mode, sesionIssue, transientVars);

        // obtain field value
        if (sprint != null) {
            Object startDate = ReflectionHelper.invokeMethod(sprint, "getStartDate");
            if (startDate != null) {
                // The date getter is expected to return a Joda DateTime, which is converted
                // through epoch milliseconds.
                output = new Timestamp(((DateTime) startDate).getMillis());
            }
        }
        return output;
    }

    /**
     * Get end date of the Sprint issue is being part of.
     *
     * @param issueToBeRead
     * @param mode
     * @param sesionIssue
     * @param transientVars
     * @return
     */
    public static Timestamp getSprintEndDate(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
        Timestamp output = null;

        // Obtain sprint to which the issue corresponds
        Object sprint = getSprint(issueToBeRead, mode, sesionIssue, transientVars);

        // obtain field value
        if (sprint != null) {
            Object endDate = ReflectionHelper.invokeMethod(sprint, "getEndDate");
            if (endDate != null) {
                output = new Timestamp(((DateTime) endDate).getMillis());
            }
        }
        return output;
    }

    /**
     * Get complete date of the Sprint issue is being part of.
     *
     * @param issueToBeRead
     * @param mode
     * @param sesionIssue
     * @param transientVars
     * @return
     */
    public static Timestamp getSprintCompleteDate(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
        Timestamp output = null;

        // Obtain sprint to which the issue corresponds
        Object sprint = getSprint(issueToBeRead, mode, sesionIssue, transientVars);

        // obtain field value
        if (sprint != null) {
            Object completeDate = ReflectionHelper.invokeMethod(sprint, "getCompleteDate");
            if (completeDate != null) {
                output = new Timestamp(((DateTime) completeDate).getMillis());
            }
        }
        return output;
    }

    /**
     * Return the Sprint Object that corresponds to the Sprint the given issue belongs to.
     *
     * @param issueToBeRead
     * @param mode
     * @param sesionIssue
     * @param transientVars
     * @return
     */
    private static Object getSprint(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
        // Returns the issue's first sprint, or null when there is no Sprint field, the value is
        // not a list, or its first element is not a Sprint.
        Object output = null;

        // obtain custom field ID of the Sprint field
        if (sprintCFID == null) {
            // The field id found here is cached in a static shared by all instances and never
            // reset. While no Sprint field exists, the full scan repeats on every call.
            String sprintCFKey = JIRASoftwareSupport.ADDON_KEY + ":" + JIRASoftwareSupport.SPRINT;
            CustomField customField;
            // Iterate all custom fields to find and get that of interest (i.e. contains the Sprint information)
            Collection<CustomField> allCustomFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
            for (CustomField cf : allCustomFields) {
                customField = cf;
                if (customField.getCustomFieldType().getKey().equals(sprintCFKey)) {
                    sprintCFID = customField.getIdAsLong();
                    break;
                }
            }
        }

        // Obtain Sprint to which the issue corresponds
        if (sprintCFID != null) {
            GeneralizedField sprintField = new GeneralizedField(sprintCFID);
            Object value = sprintField.getValue(issueToBeRead, mode, sesionIssue, transientVars);
            if (value instanceof List) {
                // only the first element of the list is taken as the issue's Sprint
                value = ((List) value).isEmpty() ? null : ((List) value).get(0);

                // The fully qualified class name is compared, which needs no compile-time
                // reference to the Sprint class. A subclass would not match.
                if (value != null && value.getClass().getName().equals("com.atlassian.greenhopper.service.sprint.Sprint")) {
                    output = value;
                }

            } else {
                // A null field value is not a List either, so it also reaches this error log.
                log.error("*** An instance of 'List' was expected as value of Sprint field.");
            }
        }
        return output;
    }

    /**
     * Return the Epic link CustomField.
     *
     * @return
     */
    @Nullable
    public static CustomField getEpicLinkCustomField() {

        // Obtain Epic link custom field
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        // The first field with the Epic Link type key wins. The scan runs on every call, since
        // nothing is cached.
        for (CustomField cf : customFieldManager.getCustomFieldObjects()) {
            if (cf.getCustomFieldType().getKey().equals(EPIC_LINK_CF_TYPE_KEY)) {

                return cf;
            }
        }

        return null;
    }

    /**
     * Return the Epic name CustomField.
     *
     * @return
     */
    @Nullable
    public static CustomField getEpicNamekCustomField() {
        CustomField output = null;

        // Obtain Epic name custom field
        CustomFieldManager customFieldManager = ComponentAccessor.getCustomFieldManager();
        for (CustomField cf : customFieldManager.getCustomFieldObjects()) {
            if (cf.getCustomFieldType().getKey().equals(EPIC_NAME_CF_TYPE_KEY)) {
                output = cf;
                break;
            }
        }

        return output;
    }


    /**
     * Determine whether the given issue is an epic, i.e. it has a value in the Epic name custom field.
     *
     * @param issue Issue to be checked.
     * @return
     */
    public static boolean isEpic(@Nullable Issue issue) {
        CustomField epicNameCF = JIRASoftwareSupport.getEpicNamekCustomField();

        // An issue counts as an epic only when its Epic Name value is non-null. The result is
        // always false when no Epic Name field exists.
        return issue != null && epicNameCF != null && issue.getCustomFieldValue(epicNameCF) != null;

    }

    /**
     * Look for an epic assignment in the transition screen, returning the new value of the Epic link custom field
     * if it has been modified.
     *
     * @param sesionIssue
     * @return
     */
    @Nullable
    public static Issue getModifiedEpicInTransitionScreen(@Nullable Issue sesionIssue) {
        Issue output = null;

        if ((sesionIssue == null) || (sesionIssue instanceof DocumentIssueImpl)) {
            return null; // need a real issue, not an index issue.
        }

        // The cast requires a MutableIssue, whose modified fields hold the values entered on the
        // transition screen.
        Map<String, ModifiedValue> modifiedValues = ((MutableIssue) sesionIssue).getModifiedFields();

        if (modifiedValues != null) {
            Set<String> keys = modifiedValues.keySet();
            for (String k : keys) {
                // find if any of the modified fields is the Epic link custom field.
                if (k.matches("^customfield_\\d+$")) {
                    CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(k);
                    if (cf != null && cf.getCustomFieldType().getKey().equals(EPIC_LINK_CF_TYPE_KEY)) {
                        // Obtain cf value
                        output = (Issue) modifiedValues.get(k).getNewValue();
                        break;
                    }
                }
            }
        }

        return output;
    }
}
