package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One readable and/or writable "field" of an issue, told apart by a numeric id: a system field, a
 * computed pseudo-field, an ephemeral variable or a custom field, either of the issue itself or of
 * its parent. Ids below GeneralizedFieldManager.ID_FIRST_CUSTOM_FIELD are the pseudo-fields
 * GeneralizedFieldManager.ID_*; a custom field has its own Jira id, and the same custom field read
 * from the parent issue has that id negated (-10100 for customfield_10100). Two instances with the
 * same id are equal.
 */
public class GeneralizedField {
	private static Logger log = Logger.getLogger(GeneralizedField.class);

	/**
	 * Id given to a field built from a null text; no field has it, so exists() is false.
	 */
	private static final long ID_NONE = -1L;

	private static final String CUSTOM_FIELD_PREFIX = "customfield_";

	// Names for the type codes that GeneralizedFieldManager leaves without one
	private static final String TYPE_NAME_IssueType = "Issue type";
	private static final String TYPE_NAME_MultiSelect = "Multi-select list";
	private static final String TYPE_NAME_CheckList = "Checklist";
	private static final String TYPE_NAME_Sprint = "Sprint";
	private static final String TYPE_NAME_Unknown = "Unknown";
	private static final String TYPE_NAME_Epic_Link = "Epic link";
	private static final String TYPE_NAME_Version = "Version";

	/**
	 * Label and type code of every pseudo-field, keyed by id.
	 */
	private static final Map<Long, String> pseudoFieldNames = new HashMap<Long, String>();
	private static final Map<Long, Integer> pseudoFieldTypes = new HashMap<Long, Integer>();
	/**
	 * Parent pseudo-field id -> id of the same field on the issue itself.
	 */
	private static final Map<Long, Long> parentToIssueIds = new HashMap<Long, Long>();

	private final long id;
	private CustomField customField = null;
	private boolean customFieldLookedUp = false;

	public GeneralizedField(long id) {
		this.id = id;
	}

	/**
	 * Accepts padded ("00020") and unpadded ("20") ids. A null text gives a field that does not
	 * exist; any other non-numeric text throws NumberFormatException.
	 */
	public GeneralizedField(String id) {
		this.id = (id == null ? ID_NONE : Long.parseLong(id.trim()));
	}

	/**
	 * issueOrParent 1 stands for the issue's own value of the custom field, 0 for its parent's.
	 */
	public GeneralizedField(CustomField customField, int issueOrParent) {
		this.id = (issueOrParent == 0 ? -customField.getIdAsLong() : customField.getIdAsLong());
		this.customField = customField;
		this.customFieldLookedUp = true;
	}

	public Long getIdAsLong() {
		return id;
	}

	/**
	 * The id zero-padded to at least 5 digits, as field codes in expressions write it.
	 */
	public String getIdAsString() {
		return String.format("%05d", id);
	}

	private boolean isCustomField() {
		return Math.abs(id) >= GeneralizedFieldManager.ID_FIRST_CUSTOM_FIELD;
	}

	public CustomField getCustomField() {
		if (!customFieldLookedUp) {
			customFieldLookedUp = true;
			if (isCustomField()) {
				customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(CUSTOM_FIELD_PREFIX + Math.abs(id));
			}
		}
		return customField;
	}

	public boolean exists() {
		if (isCustomField()) {
			return getCustomField() != null;
		}
		return pseudoFieldNames.containsKey(id);
	}

	public String getName() {
		if (isCustomField()) {
			CustomField cf = getCustomField();
			if (cf == null) {
				return "Unknown field " + getIdAsString();
			}
			return (id < 0 ? GeneralizedFieldManager.PREFIX_Parent_Customfields : "") + cf.getName();
		}
		String name = pseudoFieldNames.get(id);
		return name != null ? name : "Unknown field " + getIdAsString();
	}

	public int getType() {
		return GeneralizedFieldManager.TYPE_None;
	}

	public String getTypeName() {
		return GeneralizedFieldManager.TYPE_NAME_None;
	}

	public int maximumAdmittedIndex() {
		return 0;
	}

	public boolean isIndexable() {
		return maximumAdmittedIndex() > 0;
	}

	public boolean isMultiValued() {
		return false;
	}

	public boolean isSubtaskOnlyField() {
		return false;
	}

	public boolean isStringEphemeral() {
		return EphemeralStoreAccesor.isStringEphemeral(this);
	}

	public boolean isNumericEphemeral() {
		return EphemeralStoreAccesor.isNumericEphemeral(this);
	}

	public boolean isVirtualField() {
		return false;
	}

	public boolean supportsHistoricValues() {
		return false;
	}

	public boolean supportsHasChangedInTransition() {
		return false;
	}

	public boolean canBeSetInTransitionScreen() {
		return false;
	}

	public boolean hasBeenSetInTransition() {
		return false;
	}

	public Object getExampleValue() {
		return "";
	}

	public GeneralizedField getInmediate() {
		return this;
	}

	public long getCorrespondingSourceId() {
		return id;
	}

	/**
	 * True when writing the value means clearing the field: null, a blank text or an empty
	 * collection.
	 */
	public static boolean clearCondition(Object value) {
		return value == null
				|| (value instanceof String && ((String) value).trim().isEmpty())
				|| (value instanceof Collection && ((Collection<?>) value).isEmpty());
	}

	public Object getValue(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		return null;
	}

	public String getStringValue(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		return null;
	}

	public String getStringValueForJQL(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		return null;
	}

	public Double getDoubleValue(Issue issueToBeRead, int mode, Issue sesionIssue) {
		return null;
	}

	public String getIndexedValue(Issue issueToBeRead, int index, int mode, Issue sesionIssue) throws WorkflowException {
		return null;
	}

	public ArrayList<String> getValueAsStringCollection(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		return new ArrayList<String>();
	}

	public int getSelectedItems(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		return 0;
	}

	public ArrayList<String> getAvailableItems(Issue issue, ApplicationUser user, String path, boolean allOptions) throws WorkflowException {
		return new ArrayList<String>();
	}

	public ArrayList<String> getStringValueHistory(Issue issueToBeRead, Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		return new ArrayList<String>();
	}

	public ArrayList<String> getIndexedValueHistory(Issue issueToBeRead, Issue sesionIssue, int index, Map<String, Object> transientVars) throws WorkflowException {
		return new ArrayList<String>();
	}

	public ArrayList<Double> getNumericValueHistory(Issue issueToBeRead, Issue sesionIssue, int mode, Map<String, Object> transientVars) throws WorkflowException {
		return new ArrayList<Double>();
	}

	public boolean hasChangedInTransition(Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		return false;
	}

	public boolean hasChangedIndexValueInTransition(Issue issue, int index, int mode, Issue sesionIssue) throws WorkflowException {
		return false;
	}

	public void setValue(Issue sesionIssue, Object value, Issue issueToBeWritten, ApplicationUser user, int mode, Map<String, Object> transientVars) {
		setValue(sesionIssue, value, issueToBeWritten, user, mode, true, transientVars);
	}

	public void setValue(Issue sesionIssue, Object value, Issue issueToBeWritten, int mode, Map<String, Object> transientVars) {
		setValue(sesionIssue, value, issueToBeWritten, null, mode, true, transientVars);
	}

	public void setValue(Issue sesionIssue, Object value, Issue issueToBeWritten, ApplicationUser user, int mode, boolean sendNotifications, Map<String, Object> transientVars) {
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof GeneralizedField) && ((GeneralizedField) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(id).hashCode();
	}

	@Override
	public String toString() {
		return getName() + " (" + getIdAsString() + ")";
	}
}
