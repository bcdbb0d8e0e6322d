package com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigItem;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.ReflectionHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapter for Insight object custom fields. Every Insight call goes through reflection, so the
 * add-on's API types appear only as Object. One instance serves one field on one issue: the object
 * type and the child-type flag are read once, in the constructor, from the field configuration
 * relevant to that issue.
 */
public class InsightSupport implements ThirdPartySupport {

    /**
     * Add-on key. This is more like the ID. It uniquely identifies this add-on in the JVM.
     */
    public static final String ADDON_KEY = "com.riadalabs.jira.plugins.insight";

    /**
     * Custom field type keys for Insight. This allows to uniquely identify Insight fields.
     */
    public static final String INSIGHT_OBJECT_SINGLE_SELECT = "rlabs-customfield-object";
    public static final String INSIGHT_OBJECT_MULTI_SELECT = "rlabs-customfield-object-multi";
    public static final String INSIGHT_OBJECT_READ_ONLY = "rlabs-customfield-object-readonly";
    public static final String INSIGHT_REFERENCED_OBJECT_SINGLE_SELECT = "rlabs-customfield-object-reference";
    public static final String INSIGHT_REFERENCED_OBJECT_MULTI_SELECT = "rlabs-customfield-object-reference-multi";

    // Logger
    private static Logger log = Logger.getLogger(InsightSupport.class);

    // Handlers to objects in Insight API. Used to avoid the need to use the API JAR in compile time
    private final Object objectFacade;

    // The field being manipulated.
    private final GeneralizedField field;

    // Issue being processed
    private final Issue issue;

    // Insight custom field management
    private final Integer objectTypeId;
    /**
     * Both stay null when no connect bean is found for the issue's field configuration. They are
     * passed unchanged into every facade lookup.
     */
    private final Boolean includeObjectTypesChilds;

    /**
     * Constructor.
     *
     * @param field
     */
    public InsightSupport(GeneralizedField field, Issue issue) {

        // Assign issue and field before anything else, because getCustomFieldConnectBean reads
        // both to locate the relevant field configuration.
        this.issue = issue;
        this.field = field;

        // Retrieve object facade.
        this.objectFacade = getObjectFacade();

        // get custom field management
        Object customFieldConnectBean = getCustomFieldConnectBean();
        if (customFieldConnectBean != null) {
            objectTypeId = (Integer) ReflectionHelper.invokeMethodAmongAll(customFieldConnectBean, "getObjectTypeId");
            includeObjectTypesChilds = ((Boolean) ReflectionHelper.invokeMethod(customFieldConnectBean, "isIncludeChildObjectTypes")).booleanValue();
        } else {
            objectTypeId = null;
            includeObjectTypesChilds = null;
        }

        //DEBUG
        log.debug("*** CREATED InsightSupport object: " + objectTypeId + ", " + includeObjectTypesChilds);
    }

//***********************************************************************************************************************
// Static Methods
//***********************************************************************************************************************

// Public

    /**
     * Disseminates the existence of settable fields.
     *
     * @param field
     * @return
     */
    public static boolean isSettableField(GeneralizedField field) {
        // Only the four object types whose value can be written count. The read-only type is
        // excluded, and non-custom fields always give false. Keys are compared in
        // "addonKey:typeKey" form, e.g.
        // "com.riadalabs.jira.plugins.insight:rlabs-customfield-object".
        boolean output = false;

        CustomField customField = field.getCustomField();
        if (customField != null) {
            String customFieldTypeKey = customField.getCustomFieldType().getKey();
            if (customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_OBJECT_SINGLE_SELECT)
                    || customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_OBJECT_MULTI_SELECT)
                    || customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_REFERENCED_OBJECT_SINGLE_SELECT)
                    || customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_REFERENCED_OBJECT_MULTI_SELECT)) {
                output = true;
            }
        }

        return output;
    }

    /**
     * Disseminates the existence of readable fields.
     *
     * @param field
     * @return
     */
    public static boolean isReadableField(GeneralizedField field) {
        // && binds tighter than ||, so this reads as settable OR (custom field AND read-only
        // type).
        return isSettableField(field)
                || (field.getCustomField() != null)
                && (field.getCustomField().getCustomFieldType().getKey().equals(ADDON_KEY + ":" + INSIGHT_OBJECT_READ_ONLY));
    }

    /**
     * Disseminates the existence of selectable fields.
     *
     * @param field
     * @return
     */
    public static boolean isSelectableField(GeneralizedField field) {
        return isSettableField(field); // Insight fields which value can be set  are selectable.
    }

    /**
     * Disseminates the existence of multi-valued  fields.
     *
     * @param field
     * @return
     */
    public static boolean isMultiValued(GeneralizedField field) {
        // Only the plain and referenced multi-select types are multi-valued. Single-select and
        // read-only fields give false.
        boolean output = false;

        CustomField customField = field.getCustomField();
        if (customField != null
                && ((customField.getCustomFieldType().getKey().equals(ADDON_KEY + ":" + INSIGHT_OBJECT_MULTI_SELECT))
                || (customField.getCustomFieldType().getKey().equals(ADDON_KEY + ":" + INSIGHT_REFERENCED_OBJECT_MULTI_SELECT)))) {

            output = true;
        }

        return output;
    }

    /**
     * Transforms a meaningful value into a String, if possible.
     *
     * @param value
     * @return
     */
    public static String getStringValue(Object value) {
        // note: value must be a List of objectBeans
        StringBuilder output = new StringBuilder();
        // Collections are joined with ", " after trimming each element's name suffix. A null
        // element adds no text but keeps its separator, so [A, null, B] gives "A, , B". Any other
        // value is used through toString without trimming, and null gives "".
        if (value instanceof Collection) {
            // Counting down from the size leaves out the separator after the last element.
            int i = ((Collection) value).size();
            for (Object o : (Collection) value) {
                i--;
                if (o != null) {
                    output.append(refineObjectBeanName(o.toString()));
                }
                if (i > 0) {
                    output.append(", ");
                }
            }
        } else {
            if (value != null) {
                output.append(value.toString());
            }
        }
        return (output.toString());
    }

//***********************************************************************************************************************
// ThirdPartySupport implementation
//***********************************************************************************************************************

// Public

    /**
     * Obtain all items in the given field.
     *
     * @return
     */
    public ArrayList<String> getAvailableItems() {
        ArrayList<String> output = new ArrayList<String>();

        Method findObjectBeans = ReflectionHelper.getMethod(objectFacade.getClass(), "findObjectBeans", int.class, boolean.class, String.class, int.class, Integer.class);
        List<Object> objectBeans = (List<Object>) ReflectionHelper.invokeMethod(objectFacade, findObjectBeans, objectTypeId, includeObjectTypesChilds, "", 0, 99999);
        // A null lookup result leaves the list empty.
        if (objectBeans != null) {
            for (Object o : objectBeans) {
                // Names go through the same suffix trimming as getStringValue, so listed items
                // match the text shown for field values.
                output.add(refineObjectBeanName(o.toString()));
            }
        }

        return output;
    }

    /**
     * Process input to be assigned to Insight custom field.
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
        // Only String input for a settable field is resolved to object beans. Any other input,
        // including lists, passes through unchanged.
        Object output = input;

        if (isSettableField(field) && (input instanceof String)) {
            output = processStringForAssignment((String) output, rawIssue, refinedIssue, mode, sesionIssue, transientVars);

        } // else we only expect string input here

        return output;
    }

    /**
     * Prepare string for assignment.
     *
     * @param input
     * @param rawIssue
     * @param refinedIssue
     * @param mode
     * @param sesionIssue
     * @param transientVars
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<Object> processStringForAssignment(String input, Issue rawIssue, Issue refinedIssue
            , int mode, Issue sesionIssue, Map<String, Object> transientVars) {
        // For multi-select types, this empty list is what is returned when the input yields no
        // fragments.
        List<Object> output = new ArrayList<Object>();

        Method findObjectBeansByName = ReflectionHelper.getMethod(objectFacade.getClass(), "findObjectBeansByName", int.class, boolean.class, String.class);

        // getCustomField() is not null-checked here. processValueToBeAssigned only calls in after
        // isSettableField, which requires a custom field.
        String customFieldTypeKey = field.getCustomField().getCustomFieldType().getKey();
        if (customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_OBJECT_SINGLE_SELECT)
                || customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_REFERENCED_OBJECT_SINGLE_SELECT)) {
            // For single-select, the whole input is one name, neither split nor trimmed. The
            // facade's list is returned as is, so it may hold several matches or be null.
            output = (List<Object>) ReflectionHelper.invokeMethod(objectFacade, findObjectBeansByName, objectTypeId, includeObjectTypesChilds, input);

        } else {
            if (customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_OBJECT_MULTI_SELECT)
                    || customFieldTypeKey.equals(ADDON_KEY + ":" + INSIGHT_REFERENCED_OBJECT_MULTI_SELECT)) {
                // first, retrieve the current values of the field, in order to support additions and substractions
                List<Object> currentValue = (List<Object>) field.getValue(rawIssue, mode, sesionIssue, transientVars);

                // second, decompose input into fragments
                Collection<String> fragments = StringToolbox.getFragments(input, field.getType());

                // Fragments run in order, and each result becomes the current value for the next.
                // With current [B, C], fragments "+A" then "-B" give [B, C, A] and then [C, A]. A
                // fragment without a sign replaces everything accumulated so far.
                for (String fragment : fragments) {
                    // The leading sign is stripped before splitting on "," or ";", so tokens are
                    // bare names. The sign is read again from the fragment afterwards.
                    ArrayList<Object> selectedObjectBeans = new ArrayList<Object>();

                    // third, cut each group and obtain the items out of it
                    ArrayList<String> tokens = StringToolbox.getTokens(fragment.trim().replaceFirst("^[+-]", ""), ",;");
                    for (String token : tokens) {
                        // fourth, find objectBeans related to these strings
                        List<Object> objectBeans = (List<Object>) ReflectionHelper.invokeMethod(objectFacade, findObjectBeansByName, objectTypeId, includeObjectTypesChilds, token);
                        // One token can match several beans, and all are taken. A token with no
                        // match is logged and skipped without failing the assignment.
                        if ((objectBeans != null) && (objectBeans.size() > 0)) {
                            // 5th, assign the value to each new element in the list only if it corresponds to a field option
                            selectedObjectBeans.addAll(objectBeans);
                            if (log.isDebugEnabled()) {
                                log.debug("Updated field '" + field.getName() + "' for issue '" + refinedIssue.getKey() + "' setting '" + token + "'.");
                            }
                        } else {
                            if (log.isInfoEnabled()) {
                                log.info("Can't set field value to " + token + " because it doesn't correspond to a valid field option for field " + field.getName());
                            }
                        }
                    }
                    output = selectedObjectBeans;

                    // determine if output list should be replaced by the assignment
                    output = getListOfItemsAfterAddOrRemoveOperation(fragment, output, refinedIssue, currentValue);

                    // send output to currentValue, in case there are more fragments to be added or removed
                    currentValue = output;
                }
            }
        }

        return output;
    }

//***********************************************************************************************************************
// Auxiliary methods
//***********************************************************************************************************************

    /**
     * Determine if the input string indicates that an addition or removal  of the given list of items should be performed
     * over the current value of the field.
     *
     * @param input
     * @param itemsToBeAddedOrRemoved
     * @param issue
     * @param currentValues
     * @return
     */
    private List<Object> getListOfItemsAfterAddOrRemoveOperation(String input
            , List<Object> itemsToBeAddedOrRemoved, Issue issue, List<Object> currentValues) {
        List<Object> output = currentValues;

        String operation = null;

        // The sign is tested after trimming, so " +A" counts as an addition.
        if ((input.trim().length() > 0) && (input.trim().charAt(0) == '+')) {
            operation = "+";
        } else {
            if ((input.trim().length() > 0) && (input.trim().charAt(0) == '-')) {
                operation = "-";

            } else { // it's not string indicating intention of adding or removing
                output = itemsToBeAddedOrRemoved; // just copy
            }
        }

        if (operation != null) {
            List<Object> auxOutput = new ArrayList<Object>();

            // obtain current value of field
            if (output == null) {
                // A null current value is treated as empty for both additions and removals.
                output = new ArrayList<Object>();
            }

            if (operation.equals("-")) {
                // remove values that have been selected for elimination
                for (Object o : output) {
                    boolean toRemove = false;
                    for (Object optionToBeRemoved : itemsToBeAddedOrRemoved) {
                        // Matching relies on the beans' equals, and every equal occurrence is
                        // dropped, so removing [A] from [A, B, A] leaves [B].
                        if (o.equals(optionToBeRemoved)) {
                            toRemove = true;
                            break;
                        }
                    }
                    if (!toRemove) {
                        auxOutput.add(o);
                    }
                }
            } else {
                if (operation.equals("+")) {
                    // add values to the already selected options
                    auxOutput = output;
                    for (Object optionToBeAdded : itemsToBeAddedOrRemoved) {
                        // auxOutput is the same list as output, so an item appended earlier in
                        // this loop is seen by contains, and a repeated item is added once.
                        if (!output.contains(optionToBeAdded)) {
                            auxOutput.add(optionToBeAdded);
                        }
                    }
                }
            }
            output = auxOutput;
        }

        return output;
    }

    /**
     * Obtain Insight custom field configuration bean.
     */
    @SuppressWarnings("unchecked")
    private Object getCustomFieldConnectBean() {
        // Returns null when no config item qualifies. Only the first item whose object key is
        // "COS" is used.
        Object output = null;

        Object customFieldDal = ReflectionHelper.invokeDeclaredMethod(field.getCustomField().getCustomFieldType(), "getCustomFieldDal");
        List<FieldConfigItem> configItems = field.getCustomField().getRelevantConfig(issue).getConfigItems();
        for (FieldConfigItem item : configItems) {
            if (item.getObjectKey().equals("COS")) {
                output = ReflectionHelper.invokeMethod(customFieldDal, "loadCustomFieldConnectBean", item.getFieldConfig().getId());
                break;
            }
        }

        return output;
    }

    /**
     * Obtain a handler to the RiadaLabs Object Facade.
     */
    private Object getObjectFacade() {
        // Returns null, after logging, when the Insight facade class cannot be loaded or the
        // lookup fails for any other reason.
        Object output = null;

        // This checks if the add-on is active in the JVM
        try {
            // Probing with loadClass first makes an absent add-on surface as
            // ClassNotFoundException, with its own log message, before the OSGi lookup is
            // attempted.
            WorkflowToolbox.class.getClassLoader().loadClass("com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade");
            output = ComponentAccessor.getOSGiComponentInstanceOfType(Class.forName("com.riadalabs.jira.plugins.insight.channel.external.api.facade.ObjectFacade"));

        } catch (ClassNotFoundException e) {
            // This would mean the add-on is unavailable on Jira at all!
            log.error("*** Insight Add-on is not available.", e);

        } catch (Exception e) {
            // This would account for any other reason.
            log.error("*** Unexpected exception.", e);
        }

        return output;
    }

    /**
     * Refine object bean name.
     *
     * @param rawName
     * @return
     */
    private static String refineObjectBeanName(String rawName) {

        // Drops a trailing parenthesised suffix that contains a hyphen, together with the
        // whitespace before it. "Server (ABC-12)" becomes "Server", while "Server (main)" is
        // unchanged. The match starts at the first "(" that can reach the end, so "A (x) b (Y-1)"
        // becomes "A".
        return rawName.replaceFirst("\\s*\\(.*-.*\\)$", "");
    }
}
