/*
 * Resolves a numeric id to a pseudo-field of the static tables or to a Jira custom field looked up
 * once per instance, and reads or writes it in an issue or its parent. Reads go through getValue,
 * which picks the issue with getRefinedIssue and dispatches to getCustomFieldValue or
 * getPseudoFieldValue; the string, number, indexed, collection and history views build on that
 * value. Writes go through setValue, which checks existence and writability, then routes to the
 * ephemeral store, the transition manager, a stored-issue action or writeFieldValue. The static
 * maps are filled at class load and only read afterwards.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.DocumentIssueImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.InsightSupport;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.JIRASoftwareSupport;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.JSDSupport;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.TempoTimesheetSupport;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.ThirdPartySupport;
import com.prirazo.jira.plugins.workflowToolbox.fields.JWTCustomField;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

/**
 * One readable and/or writable "field" of an issue, told apart by a numeric id: a system field, a
 * computed pseudo-field, an ephemeral variable or a custom field, either of the issue itself or of
 * its parent. Ids below GeneralizedFieldManager.ID_FIRST_CUSTOM_FIELD are the pseudo-fields
 * GeneralizedFieldManager.ID_*; a custom field keeps its Jira id, and the same custom field read
 * from the parent issue has that id negated (-10100 for customfield_10100), the form the field
 * codes of expressions accept. Two instances with the same id are equal.
 * <br><br>
 * Reads take the issue to be read, the workflow feature mode (1 condition, 2 validator, 3
 * post-function), the issue of the running transition and its transient variables. Writes take the
 * session issue first and the issue to be written third; a parent field writes the parent of that
 * issue.
 */
public class GeneralizedField {
	private static Logger log = Logger.getLogger(GeneralizedField.class);

	/**
	 * Id given to a field built from a null text; no field has it, so exists() is false.
	 */
	private static final long ID_NONE = -1L;

	/**
	 * Followed by the absolute id it forms Jira's custom field id, so 10100 and its parent twin
	 * -10100 both give "customfield_10100"; getCustomField and getJiraFieldId build it this way.
	 */
	private static final String CUSTOM_FIELD_PREFIX = "customfield_";

	// Custom field type keys (Jira's own, Jira Software's and the toolbox's)
	private static final String JIRA_CF_PREFIX = "com.atlassian.jira.plugin.system.customfieldtypes:";
	/**
	 * Exact type keys compared with equals in getCustomFieldTypeCode.
	 */
	private static final String SPRINT_CF_KEY = "com.pyxis.greenhopper.jira:gh-sprint";
	private static final String EPIC_LINK_CF_KEY = "com.pyxis.greenhopper.jira:gh-epic-link";
	private static final String CHECKLIST_CF_KEY = "com.okapya.jira.checklist:checklist";
	/**
	 * Matched with startsWith, so every custom field type whose key carries this prefix gets
	 * TYPE_DatabaseValuesSelect.
	 */
	private static final String DATABASE_VALUES_CF_KEY_PREFIX = "org.deblauwe.jira.plugin.database-values-plugin:";
	private static final String MULTI_LEVEL_CASCADING_CF_KEY = "com.sourcesense.jira.plugin.cascadingselect:multi-level-cascading-select";
	/**
	 * Joined with the type names of the toolbox's calculated fields, which getCustomFieldTypeCode
	 * maps to string, number and date-time.
	 */
	private static final String OWN_CF_PREFIX = "com.prirazo.jira.plugins.workflowToolbox.workflow-toolbox:";

	/**
	 * Levels a multi-level cascading select is read with: indexes 0 to MULTI_LEVEL_CASCADING_LEVELS - 1.
	 */
	private static final int MULTI_LEVEL_CASCADING_LEVELS = 10;

	/**
	 * Value of a multi-level cascading level left unselected.
	 */
	private static final String ANY_OPTION_VALUE = "Any";

	// Names for the type codes that GeneralizedFieldManager leaves without one
	private static final String TYPE_NAME_IssueType = "Issue type";
	private static final String TYPE_NAME_MultiSelect = "Multi-select list";
	private static final String TYPE_NAME_CheckList = "Checklist";
	private static final String TYPE_NAME_Sprint = "Sprint";
	private static final String TYPE_NAME_Unknown = "Unknown";
	private static final String TYPE_NAME_Epic_Link = "Epic link";
	private static final String TYPE_NAME_Version = "Version";

	/**
	 * Date formats of the JQL-ready string values.
	 */
	private static final String JQL_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Also tried by parseHistoryDate before JQL_DATE_FORMAT; minute precision means seconds are
	 * dropped in the JQL texts.
	 */
	private static final String JQL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	/**
	 * Label and type code of every pseudo-field, keyed by id.
	 */
	private static final Map<Long, String> pseudoFieldNames = new HashMap<Long, String>();
	/**
	 * Filled by register; registerParent copies the type of the issue twin from here, so a twin
	 * must be registered before its parent id.
	 */
	private static final Map<Long, Integer> pseudoFieldTypes = new HashMap<Long, Integer>();
	/**
	 * Parent pseudo-field id -> id of the same field on the issue itself.
	 */
	private static final Map<Long, Long> parentToIssueIds = new HashMap<Long, Long>();

	/**
	 * Issue pseudo-fields that stand for a field Jira stores, keyed by the id Jira gives that field
	 * in its change history, its modified fields and the transition screen's request parameters.
	 */
	private static final Map<Long, String> jiraFieldIds = new HashMap<Long, String>();
	/**
	 * Name of the field in the items of Jira's change history, where it differs from its field id.
	 */
	private static final Map<Long, String> historyFieldNames = new HashMap<Long, String>();

	/**
	 * Issue ids that can be written: those GeneralizedFieldManager.getWritableGeneralizedFieldObjects()
	 * lists, and the ephemeral string H, which ConditionalValueSettingFunction writes as a buffer.
	 */
	private static final Set<Long> writableIds = new HashSet<Long>(Arrays.asList(
			GeneralizedFieldManager.ID_Summary, GeneralizedFieldManager.ID_Description,
			GeneralizedFieldManager.ID_Assignee_user, GeneralizedFieldManager.ID_Reporter_user,
			GeneralizedFieldManager.ID_Due_date, GeneralizedFieldManager.ID_Priority,
			GeneralizedFieldManager.ID_Original_estimate, GeneralizedFieldManager.ID_Estimated,
			GeneralizedFieldManager.ID_Time_spent, GeneralizedFieldManager.ID_Add_time_spent,
			GeneralizedFieldManager.ID_Components, GeneralizedFieldManager.ID_Fixed_versions,
			GeneralizedFieldManager.ID_Affected_versions, GeneralizedFieldManager.ID_Environment,
			GeneralizedFieldManager.ID_Issue_status, GeneralizedFieldManager.ID_Issue_status_delayed_writing,
			GeneralizedFieldManager.ID_Execute_transition, GeneralizedFieldManager.ID_Execute_transition_delayed_execution,
			GeneralizedFieldManager.ID_Resolution, GeneralizedFieldManager.ID_Labels,
			GeneralizedFieldManager.ID_New_labels, GeneralizedFieldManager.ID_Attachments_replace,
			GeneralizedFieldManager.ID_Attachments_add, GeneralizedFieldManager.ID_Security_level,
			GeneralizedFieldManager.ID_Last_comment, GeneralizedFieldManager.ID_Last_comment_visibility,
			GeneralizedFieldManager.ID_New_comment, GeneralizedFieldManager.ID_New_comment_with_notifications,
			GeneralizedFieldManager.ID_Watchers, GeneralizedFieldManager.ID_New_watchers,
			GeneralizedFieldManager.ID_Ephemeral_number_1, GeneralizedFieldManager.ID_Ephemeral_number_2,
			GeneralizedFieldManager.ID_Ephemeral_number_3, GeneralizedFieldManager.ID_Ephemeral_number_4,
			GeneralizedFieldManager.ID_Ephemeral_number_5, GeneralizedFieldManager.ID_Ephemeral_string_1,
			GeneralizedFieldManager.ID_Ephemeral_string_2, GeneralizedFieldManager.ID_Ephemeral_string_3,
			GeneralizedFieldManager.ID_Ephemeral_string_4, GeneralizedFieldManager.ID_Ephemeral_string_5,
			GeneralizedFieldManager.ID_Ephemeral_string_H));

	/**
	 * Issue ids whose value Jira stores: every other pseudo-field is computed (virtual).
	 */
	private static final Set<Long> storedIds = new HashSet<Long>(Arrays.asList(
			GeneralizedFieldManager.ID_Summary, GeneralizedFieldManager.ID_Description,
			GeneralizedFieldManager.ID_Assignee_user, GeneralizedFieldManager.ID_Reporter_user,
			GeneralizedFieldManager.ID_Creator_user, GeneralizedFieldManager.ID_Date_time_of_creation,
			GeneralizedFieldManager.ID_Date_time_of_last_update, GeneralizedFieldManager.ID_Resolution_date_time,
			GeneralizedFieldManager.ID_Due_date, GeneralizedFieldManager.ID_Issue_type,
			GeneralizedFieldManager.ID_Issue_key, GeneralizedFieldManager.ID_Issue_status,
			GeneralizedFieldManager.ID_Priority, GeneralizedFieldManager.ID_Original_estimate,
			GeneralizedFieldManager.ID_Estimated, GeneralizedFieldManager.ID_Time_spent,
			GeneralizedFieldManager.ID_Votes, GeneralizedFieldManager.ID_Resolution,
			GeneralizedFieldManager.ID_Security_level, GeneralizedFieldManager.ID_Environment,
			GeneralizedFieldManager.ID_Attachments, GeneralizedFieldManager.ID_Fixed_versions,
			GeneralizedFieldManager.ID_Affected_versions, GeneralizedFieldManager.ID_Labels,
			GeneralizedFieldManager.ID_Components, GeneralizedFieldManager.ID_Watchers));

	/**
	 * Write-only ids and the readable id that holds what they write (getCorrespondingSourceId).
	 */
	private static final Map<Long, Long> sourceIds = new HashMap<Long, Long>();

	static {
		// The maps are keyed by boxed longs; lookups elsewhere pass the long id, which autoboxes
		// to an equal Long, so containsKey and get match. Every register call must come before the
		// registerParent calls below, or a parent id would get a null type and getType would fail
		// when unboxing it.
		register(GeneralizedFieldManager.ID_Summary, GeneralizedFieldManager.NAME_Summary, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Description, GeneralizedFieldManager.NAME_Description, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Assignee_user, GeneralizedFieldManager.NAME_Assignee_user, GeneralizedFieldManager.TYPE_User);
		register(GeneralizedFieldManager.ID_Assignee_user_full_name, GeneralizedFieldManager.NAME_Assignee_user_full_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Assignee_user_email, GeneralizedFieldManager.NAME_Assignee_user_email, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Reporter_user, GeneralizedFieldManager.NAME_Reporter_user, GeneralizedFieldManager.TYPE_User);
		register(GeneralizedFieldManager.ID_Reporter_user_full_name, GeneralizedFieldManager.NAME_Reporter_user_full_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Reporter_user_email, GeneralizedFieldManager.NAME_Reporter_user_email, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Creator_user, GeneralizedFieldManager.NAME_Creator_user, GeneralizedFieldManager.TYPE_User);
		register(GeneralizedFieldManager.ID_Creator_user_full_name, GeneralizedFieldManager.NAME_Creator_user_full_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Creator_user_email, GeneralizedFieldManager.NAME_Creator_user_email, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Date_time_of_creation, GeneralizedFieldManager.NAME_Date_time_of_creation, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Date_time_of_last_update, GeneralizedFieldManager.NAME_Date_time_of_last_update, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Resolution_date_time, GeneralizedFieldManager.NAME_Resolution_date_time, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Last_status_change_date_and_time, GeneralizedFieldManager.NAME_Last_status_change_date_and_time, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Due_date, GeneralizedFieldManager.NAME_Due_date, GeneralizedFieldManager.TYPE_Date);
		register(GeneralizedFieldManager.ID_Issue_type, GeneralizedFieldManager.NAME_Issue_type, GeneralizedFieldManager.TYPE_IssueType);
		register(GeneralizedFieldManager.ID_Issue_key, GeneralizedFieldManager.NAME_Issue_key, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Issue_status, GeneralizedFieldManager.NAME_Issue_status, GeneralizedFieldManager.TYPE_Status);
		// Delayed writing has the status type, so it reads and converts values like the status
		// field itself; only setValue treats it apart.
		register(GeneralizedFieldManager.ID_Issue_status_delayed_writing, GeneralizedFieldManager.NAME_Issue_status_delayed_writing, GeneralizedFieldManager.TYPE_Status);
		register(GeneralizedFieldManager.ID_Execute_transition, GeneralizedFieldManager.NAME_Execute_transition, GeneralizedFieldManager.TYPE_Workflow_transition);
		register(GeneralizedFieldManager.ID_Execute_transition_delayed_execution, GeneralizedFieldManager.NAME_Execute_transition_delayed_execution, GeneralizedFieldManager.TYPE_Workflow_transition);
		register(GeneralizedFieldManager.ID_Issue_status_category, GeneralizedFieldManager.NAME_Issue_status_category, GeneralizedFieldManager.TYPE_Status_category);
		register(GeneralizedFieldManager.ID_Previous_status, GeneralizedFieldManager.NAME_Previous_status, GeneralizedFieldManager.TYPE_Status);
		register(GeneralizedFieldManager.ID_Previous_status_category, GeneralizedFieldManager.NAME_Previous_status_category, GeneralizedFieldManager.TYPE_Status_category);
		register(GeneralizedFieldManager.ID_Priority, GeneralizedFieldManager.NAME_Priority, GeneralizedFieldManager.TYPE_Priority);
		register(GeneralizedFieldManager.ID_Project_key, GeneralizedFieldManager.NAME_Project_key, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Project_name, GeneralizedFieldManager.NAME_Project_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Project_description, GeneralizedFieldManager.NAME_Project_description, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Project_URL, GeneralizedFieldManager.NAME_Project_URL, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Project_category, GeneralizedFieldManager.NAME_Project_category, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Project_leader, GeneralizedFieldManager.NAME_Project_leader, GeneralizedFieldManager.TYPE_User);
		register(GeneralizedFieldManager.ID_Project_leader_full_name, GeneralizedFieldManager.NAME_Project_leader_full_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Project_leader_email, GeneralizedFieldManager.NAME_Project_leader_email, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Current_user, GeneralizedFieldManager.NAME_Current_user, GeneralizedFieldManager.TYPE_User);
		register(GeneralizedFieldManager.ID_Current_user_full_name, GeneralizedFieldManager.NAME_Current_user_full_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Current_user_email, GeneralizedFieldManager.NAME_Current_user_email, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Current_date_time, GeneralizedFieldManager.NAME_Current_date_time, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Original_estimate, GeneralizedFieldManager.NAME_Original_estimate, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Estimated, GeneralizedFieldManager.NAME_Estimated, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Time_spent, GeneralizedFieldManager.NAME_Time_spent, GeneralizedFieldManager.TYPE_Number);
		// Registered as a number although it reads null; getCorrespondingSourceId points readers
		// at time spent instead.
		register(GeneralizedFieldManager.ID_Add_time_spent, GeneralizedFieldManager.NAME_Add_time_spent, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Work_logged_in_transition, GeneralizedFieldManager.NAME_Work_logged_in_transition, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_DateTime_work_logged_in_transition, GeneralizedFieldManager.NAME_DateTime_work_logged_in_transition, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Votes, GeneralizedFieldManager.NAME_Votes, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Number_of_subtasks, GeneralizedFieldManager.NAME_Number_of_subtasks, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Resolution, GeneralizedFieldManager.NAME_Resolution, GeneralizedFieldManager.TYPE_Resolution);
		register(GeneralizedFieldManager.ID_Security_level, GeneralizedFieldManager.NAME_Security_level, GeneralizedFieldManager.TYPE_SecurityLevel);
		// Both attachment writers read as an empty list, so an expression over them sees no items.
		register(GeneralizedFieldManager.ID_Attachments_add, GeneralizedFieldManager.NAME_Attachments_add, GeneralizedFieldManager.TYPE_Attachments);
		register(GeneralizedFieldManager.ID_Attachments_replace, GeneralizedFieldManager.NAME_Attachments_replace, GeneralizedFieldManager.TYPE_Attachments);
		register(GeneralizedFieldManager.ID_Environment, GeneralizedFieldManager.NAME_Environment, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Attachments, GeneralizedFieldManager.NAME_Attachments, GeneralizedFieldManager.TYPE_Attachments);
		register(GeneralizedFieldManager.ID_Attachments_with_details, GeneralizedFieldManager.NAME_Attachments_with_details, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Number_attachments, GeneralizedFieldManager.NAME_Number_attachments, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Transition_attachments, GeneralizedFieldManager.NAME_Transition_attachments, GeneralizedFieldManager.TYPE_Attachments);
		register(GeneralizedFieldManager.ID_Transition_attachments_with_details, GeneralizedFieldManager.NAME_Transition_attachments_with_details, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Number_transition_attachments, GeneralizedFieldManager.NAME_Number_transition_attachments, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Recent_attachments, GeneralizedFieldManager.NAME_Recent_attachments, GeneralizedFieldManager.TYPE_Attachments);
		register(GeneralizedFieldManager.ID_Recent_attachments_with_details, GeneralizedFieldManager.NAME_Recent_attachments_with_details, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Fixed_versions, GeneralizedFieldManager.NAME_Fixed_versions, GeneralizedFieldManager.TYPE_Versions);
		register(GeneralizedFieldManager.ID_Fixed_versions_with_details, GeneralizedFieldManager.NAME_Fixed_versions_with_details, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Number_fixed_versions, GeneralizedFieldManager.NAME_Number_fixed_versions, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Affected_versions, GeneralizedFieldManager.NAME_Affected_versions, GeneralizedFieldManager.TYPE_Versions);
		register(GeneralizedFieldManager.ID_Affected_versions_with_details, GeneralizedFieldManager.NAME_Affected_versions_with_details, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Number_affected_versions, GeneralizedFieldManager.NAME_Number_affected_versions, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Labels, GeneralizedFieldManager.NAME_Labels, GeneralizedFieldManager.TYPE_Labels);
		register(GeneralizedFieldManager.ID_Number_labels, GeneralizedFieldManager.NAME_Number_labels, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_New_labels, GeneralizedFieldManager.NAME_New_labels, GeneralizedFieldManager.TYPE_Labels);
		register(GeneralizedFieldManager.ID_Components, GeneralizedFieldManager.NAME_Components, GeneralizedFieldManager.TYPE_Components);
		register(GeneralizedFieldManager.ID_Subtasks, GeneralizedFieldManager.NAME_Subtasks, GeneralizedFieldManager.TYPE_Issues);
		register(GeneralizedFieldManager.ID_Linked_issues, GeneralizedFieldManager.NAME_Linked_issues, GeneralizedFieldManager.TYPE_Issues);
		register(GeneralizedFieldManager.ID_Number_of_linked_issues, GeneralizedFieldManager.NAME_Number_of_linked_issues, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Issues_in_project, GeneralizedFieldManager.NAME_Issues_in_project, GeneralizedFieldManager.TYPE_Issues);
		register(GeneralizedFieldManager.ID_Component_leaders, GeneralizedFieldManager.NAME_Component_leaders, GeneralizedFieldManager.TYPE_MultiUser);
		// New comments read null; they only exist as an action on stored issues.
		register(GeneralizedFieldManager.ID_New_comment, GeneralizedFieldManager.NAME_New_comment, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_New_comment_with_notifications, GeneralizedFieldManager.NAME_New_comment_with_notifications, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Last_comment, GeneralizedFieldManager.NAME_Last_comment, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Last_comment_visibility, GeneralizedFieldManager.NAME_Last_comment_visibility, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Last_commenter, GeneralizedFieldManager.NAME_Last_commenter, GeneralizedFieldManager.TYPE_User);
		register(GeneralizedFieldManager.ID_Transition_comment, GeneralizedFieldManager.NAME_Transition_comment, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Watchers, GeneralizedFieldManager.NAME_Watchers, GeneralizedFieldManager.TYPE_MultiUser);
		register(GeneralizedFieldManager.ID_New_watchers, GeneralizedFieldManager.NAME_New_watchers, GeneralizedFieldManager.TYPE_MultiUser);
		register(GeneralizedFieldManager.ID_Workflow_scheme, GeneralizedFieldManager.NAME_Workflow_scheme, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Base_url, GeneralizedFieldManager.NAME_Base_url, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Current_transition, GeneralizedFieldManager.NAME_Current_transition, GeneralizedFieldManager.TYPE_Workflow_transition);
		register(GeneralizedFieldManager.ID_Target_status, GeneralizedFieldManager.NAME_Target_status, GeneralizedFieldManager.TYPE_Status);
		register(GeneralizedFieldManager.ID_Achievable_statuses, GeneralizedFieldManager.NAME_Achievable_statuses, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Achievable_transitions, GeneralizedFieldManager.NAME_Achievable_transitions, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Customer_request_type_name, GeneralizedFieldManager.NAME_Customer_request_type_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Tempo_account_key, GeneralizedFieldManager.NAME_Tempo_account_key, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Tempo_account_name, GeneralizedFieldManager.NAME_Tempo_account_name, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Sprint_ID, GeneralizedFieldManager.NAME_Sprint_ID, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Sprint_start_date, GeneralizedFieldManager.NAME_Sprint_start_date, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Sprint_end_date, GeneralizedFieldManager.NAME_Sprint_end_date, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Sprint_complete_date, GeneralizedFieldManager.NAME_Sprint_complete_date, GeneralizedFieldManager.TYPE_DateTime);
		register(GeneralizedFieldManager.ID_Ephemeral_number_1, GeneralizedFieldManager.NAME_Ephemeral_number_1, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Ephemeral_number_2, GeneralizedFieldManager.NAME_Ephemeral_number_2, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Ephemeral_number_3, GeneralizedFieldManager.NAME_Ephemeral_number_3, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Ephemeral_number_4, GeneralizedFieldManager.NAME_Ephemeral_number_4, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Ephemeral_number_5, GeneralizedFieldManager.NAME_Ephemeral_number_5, GeneralizedFieldManager.TYPE_Number);
		register(GeneralizedFieldManager.ID_Ephemeral_string_1, GeneralizedFieldManager.NAME_Ephemeral_string_1, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Ephemeral_string_2, GeneralizedFieldManager.NAME_Ephemeral_string_2, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Ephemeral_string_3, GeneralizedFieldManager.NAME_Ephemeral_string_3, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Ephemeral_string_4, GeneralizedFieldManager.NAME_Ephemeral_string_4, GeneralizedFieldManager.TYPE_String);
		register(GeneralizedFieldManager.ID_Ephemeral_string_5, GeneralizedFieldManager.NAME_Ephemeral_string_5, GeneralizedFieldManager.TYPE_String);
		// Listed in writableIds as well, so it can be both read and written like the other
		// ephemeral strings.
		register(GeneralizedFieldManager.ID_Ephemeral_string_H, GeneralizedFieldManager.NAME_Ephemeral_string_H, GeneralizedFieldManager.TYPE_String);
		// Only ids listed from here on have a parent twin; the project, current-user, current
		// date-time, transition attachments, transition comment, workflow scheme, base URL,
		// current transition, target status and ephemeral string H fields have none.
		registerParent(GeneralizedFieldManager.ID_Parent_summary, GeneralizedFieldManager.NAME_Parent_summary, GeneralizedFieldManager.ID_Summary);
		registerParent(GeneralizedFieldManager.ID_Parent_description, GeneralizedFieldManager.NAME_Parent_description, GeneralizedFieldManager.ID_Description);
		registerParent(GeneralizedFieldManager.ID_Parent_assignee_user, GeneralizedFieldManager.NAME_Parent_assignee_user, GeneralizedFieldManager.ID_Assignee_user);
		registerParent(GeneralizedFieldManager.ID_Parent_assignee_user_full_name, GeneralizedFieldManager.NAME_Parent_assignee_user_full_name, GeneralizedFieldManager.ID_Assignee_user_full_name);
		registerParent(GeneralizedFieldManager.ID_Parent_assignee_user_email, GeneralizedFieldManager.NAME_Parent_assignee_user_email, GeneralizedFieldManager.ID_Assignee_user_email);
		registerParent(GeneralizedFieldManager.ID_Parent_reporter_user, GeneralizedFieldManager.NAME_Parent_reporter_user, GeneralizedFieldManager.ID_Reporter_user);
		registerParent(GeneralizedFieldManager.ID_Parent_reporter_user_full_name, GeneralizedFieldManager.NAME_Parent_reporter_user_full_name, GeneralizedFieldManager.ID_Reporter_user_full_name);
		registerParent(GeneralizedFieldManager.ID_Parent_reporter_user_email, GeneralizedFieldManager.NAME_Parent_reporter_user_email, GeneralizedFieldManager.ID_Reporter_user_email);
		registerParent(GeneralizedFieldManager.ID_Parent_creator_user, GeneralizedFieldManager.NAME_Parent_creator_user, GeneralizedFieldManager.ID_Creator_user);
		registerParent(GeneralizedFieldManager.ID_Parent_creator_user_full_name, GeneralizedFieldManager.NAME_Parent_creator_user_full_name, GeneralizedFieldManager.ID_Creator_user_full_name);
		registerParent(GeneralizedFieldManager.ID_Parent_creator_user_email, GeneralizedFieldManager.NAME_Parent_creator_user_email, GeneralizedFieldManager.ID_Creator_user_email);
		registerParent(GeneralizedFieldManager.ID_Parent_date_time_of_creation, GeneralizedFieldManager.NAME_Parent_date_time_of_creation, GeneralizedFieldManager.ID_Date_time_of_creation);
		registerParent(GeneralizedFieldManager.ID_Parent_date_time_of_last_update, GeneralizedFieldManager.NAME_Parent_date_time_of_last_update, GeneralizedFieldManager.ID_Date_time_of_last_update);
		registerParent(GeneralizedFieldManager.ID_Parent_resolution_date_time, GeneralizedFieldManager.NAME_Parent_resolution_date_time, GeneralizedFieldManager.ID_Resolution_date_time);
		registerParent(GeneralizedFieldManager.ID_Parent_last_status_change_date_and_time, GeneralizedFieldManager.NAME_Parent_last_status_change_date_and_time, GeneralizedFieldManager.ID_Last_status_change_date_and_time);
		registerParent(GeneralizedFieldManager.ID_Parent_due_date, GeneralizedFieldManager.NAME_Parent_due_date, GeneralizedFieldManager.ID_Due_date);
		registerParent(GeneralizedFieldManager.ID_Parent_issue_type, GeneralizedFieldManager.NAME_Parent_issue_type, GeneralizedFieldManager.ID_Issue_type);
		registerParent(GeneralizedFieldManager.ID_Parent_issue_key, GeneralizedFieldManager.NAME_Parent_issue_key, GeneralizedFieldManager.ID_Issue_key);
		registerParent(GeneralizedFieldManager.ID_Parent_issue_status, GeneralizedFieldManager.NAME_Parent_issue_status, GeneralizedFieldManager.ID_Issue_status);
		registerParent(GeneralizedFieldManager.ID_Parent_issue_status_delayed_writing, GeneralizedFieldManager.NAME_Parent_issue_status_delayed_writing, GeneralizedFieldManager.ID_Issue_status_delayed_writing);
		registerParent(GeneralizedFieldManager.ID_Parent_execute_transition, GeneralizedFieldManager.NAME_Parent_execute_transition, GeneralizedFieldManager.ID_Execute_transition);
		registerParent(GeneralizedFieldManager.ID_Parent_execute_transition_delayed_execution, GeneralizedFieldManager.NAME_Parent_execute_transition_delayed_execution, GeneralizedFieldManager.ID_Execute_transition_delayed_execution);
		registerParent(GeneralizedFieldManager.ID_Parent_issue_status_category, GeneralizedFieldManager.NAME_Parent_issue_status_category, GeneralizedFieldManager.ID_Issue_status_category);
		registerParent(GeneralizedFieldManager.ID_Parent_previous_status, GeneralizedFieldManager.NAME_Parent_previous_status, GeneralizedFieldManager.ID_Previous_status);
		registerParent(GeneralizedFieldManager.ID_Parent_previous_status_category, GeneralizedFieldManager.NAME_Parent_previous_status_category, GeneralizedFieldManager.ID_Previous_status_category);
		registerParent(GeneralizedFieldManager.ID_Parent_priority, GeneralizedFieldManager.NAME_Parent_priority, GeneralizedFieldManager.ID_Priority);
		registerParent(GeneralizedFieldManager.ID_Parent_original_estimate, GeneralizedFieldManager.NAME_Parent_original_estimate, GeneralizedFieldManager.ID_Original_estimate);
		registerParent(GeneralizedFieldManager.ID_Parent_estimated, GeneralizedFieldManager.NAME_Parent_estimated, GeneralizedFieldManager.ID_Estimated);
		registerParent(GeneralizedFieldManager.ID_Parent_time_spent, GeneralizedFieldManager.NAME_Parent_time_spent, GeneralizedFieldManager.ID_Time_spent);
		// Its reading gives null like the issue twin's; it is written through the same
		// stored-issue action on the parent.
		registerParent(GeneralizedFieldManager.ID_Parent_add_time_spent, GeneralizedFieldManager.NAME_Parent_add_time_spent, GeneralizedFieldManager.ID_Add_time_spent);
		// For this twin the issue read is the parent, which is the session issue only in the rare
		// case a transition runs on it, so it normally reads 0.
		registerParent(GeneralizedFieldManager.ID_Parent_work_logged_in_transition, GeneralizedFieldManager.NAME_Parent_work_logged_in_transition, GeneralizedFieldManager.ID_Work_logged_in_transition);
		registerParent(GeneralizedFieldManager.ID_Parent_votes, GeneralizedFieldManager.NAME_Parent_votes, GeneralizedFieldManager.ID_Votes);
		registerParent(GeneralizedFieldManager.ID_Parent_number_of_subtasks, GeneralizedFieldManager.NAME_Parent_number_of_subtasks, GeneralizedFieldManager.ID_Number_of_subtasks);
		registerParent(GeneralizedFieldManager.ID_Parent_resolution, GeneralizedFieldManager.NAME_Parent_resolution, GeneralizedFieldManager.ID_Resolution);
		registerParent(GeneralizedFieldManager.ID_Parent_environment, GeneralizedFieldManager.NAME_Parent_environment, GeneralizedFieldManager.ID_Environment);
		registerParent(GeneralizedFieldManager.ID_Parent_attachments, GeneralizedFieldManager.NAME_Parent_attachments, GeneralizedFieldManager.ID_Attachments);
		registerParent(GeneralizedFieldManager.ID_Parent_attachments_with_details, GeneralizedFieldManager.NAME_Parent_attachments_with_details, GeneralizedFieldManager.ID_Attachments_with_details);
		registerParent(GeneralizedFieldManager.ID_Parent_number_attachments, GeneralizedFieldManager.NAME_Parent_number_attachments, GeneralizedFieldManager.ID_Number_attachments);
		registerParent(GeneralizedFieldManager.ID_Parent_recent_attachments, GeneralizedFieldManager.NAME_Parent_recent_attachments, GeneralizedFieldManager.ID_Recent_attachments);
		registerParent(GeneralizedFieldManager.ID_Parent_recent_attachments_with_details, GeneralizedFieldManager.NAME_Parent_recent_attachments_with_details, GeneralizedFieldManager.ID_Recent_attachments_with_details);
		registerParent(GeneralizedFieldManager.ID_Parent_fixed_versions, GeneralizedFieldManager.NAME_Parent_fixed_versions, GeneralizedFieldManager.ID_Fixed_versions);
		registerParent(GeneralizedFieldManager.ID_Parent_fixed_versions_with_details, GeneralizedFieldManager.NAME_Parent_fixed_versions_with_details, GeneralizedFieldManager.ID_Fixed_versions_with_details);
		registerParent(GeneralizedFieldManager.ID_Parent_number_fixed_versions, GeneralizedFieldManager.NAME_Parent_number_fixed_versions, GeneralizedFieldManager.ID_Number_fixed_versions);
		registerParent(GeneralizedFieldManager.ID_Parent_affected_versions, GeneralizedFieldManager.NAME_Parent_affected_versions, GeneralizedFieldManager.ID_Affected_versions);
		registerParent(GeneralizedFieldManager.ID_Parent_affected_versions_with_details, GeneralizedFieldManager.NAME_Parent_affected_versions_with_details, GeneralizedFieldManager.ID_Affected_versions_with_details);
		registerParent(GeneralizedFieldManager.ID_Parent_number_affected_versions, GeneralizedFieldManager.NAME_Parent_number_affected_versions, GeneralizedFieldManager.ID_Number_affected_versions);
		registerParent(GeneralizedFieldManager.ID_Parent_labels, GeneralizedFieldManager.NAME_Parent_labels, GeneralizedFieldManager.ID_Labels);
		registerParent(GeneralizedFieldManager.ID_Parent_number_labels, GeneralizedFieldManager.NAME_Parent_number_labels, GeneralizedFieldManager.ID_Number_labels);
		registerParent(GeneralizedFieldManager.ID_Parent_new_labels, GeneralizedFieldManager.NAME_Parent_new_labels, GeneralizedFieldManager.ID_New_labels);
		registerParent(GeneralizedFieldManager.ID_Parent_components, GeneralizedFieldManager.NAME_Parent_components, GeneralizedFieldManager.ID_Components);
		registerParent(GeneralizedFieldManager.ID_Parent_subtasks, GeneralizedFieldManager.NAME_Parent_subtasks, GeneralizedFieldManager.ID_Subtasks);
		registerParent(GeneralizedFieldManager.ID_Parent_linked_issues, GeneralizedFieldManager.NAME_Parent_linked_issues, GeneralizedFieldManager.ID_Linked_issues);
		registerParent(GeneralizedFieldManager.ID_Parent_number_of_linked_issues, GeneralizedFieldManager.NAME_Parent_number_of_linked_issues, GeneralizedFieldManager.ID_Number_of_linked_issues);
		registerParent(GeneralizedFieldManager.ID_Parent_security_level, GeneralizedFieldManager.NAME_Parent_security_level, GeneralizedFieldManager.ID_Security_level);
		registerParent(GeneralizedFieldManager.ID_Parent_attachments_add, GeneralizedFieldManager.NAME_Parent_attachments_add, GeneralizedFieldManager.ID_Attachments_add);
		registerParent(GeneralizedFieldManager.ID_Parent_attachments_replace, GeneralizedFieldManager.NAME_Parent_attachments_replace, GeneralizedFieldManager.ID_Attachments_replace);
		registerParent(GeneralizedFieldManager.ID_Parent_component_leaders, GeneralizedFieldManager.NAME_Parent_component_leaders, GeneralizedFieldManager.ID_Component_leaders);
		registerParent(GeneralizedFieldManager.ID_Parent_new_comment, GeneralizedFieldManager.NAME_Parent_new_comment, GeneralizedFieldManager.ID_New_comment);
		registerParent(GeneralizedFieldManager.ID_Parent_new_comment_with_notifications, GeneralizedFieldManager.NAME_Parent_new_comment_with_notifications, GeneralizedFieldManager.ID_New_comment_with_notifications);
		registerParent(GeneralizedFieldManager.ID_Parent_last_comment, GeneralizedFieldManager.NAME_Parent_last_comment, GeneralizedFieldManager.ID_Last_comment);
		registerParent(GeneralizedFieldManager.ID_Parent_last_comment_visibility, GeneralizedFieldManager.NAME_Parent_last_comment_visibility, GeneralizedFieldManager.ID_Last_comment_visibility);
		registerParent(GeneralizedFieldManager.ID_Parent_last_commenter, GeneralizedFieldManager.NAME_Parent_last_commenter, GeneralizedFieldManager.ID_Last_commenter);
		registerParent(GeneralizedFieldManager.ID_Parent_watchers, GeneralizedFieldManager.NAME_Parent_watchers, GeneralizedFieldManager.ID_Watchers);
		registerParent(GeneralizedFieldManager.ID_Parent_new_watchers, GeneralizedFieldManager.NAME_Parent_new_watchers, GeneralizedFieldManager.ID_New_watchers);
		registerParent(GeneralizedFieldManager.ID_Parent_achievable_statuses, GeneralizedFieldManager.NAME_Parent_achievable_statuses, GeneralizedFieldManager.ID_Achievable_statuses);
		registerParent(GeneralizedFieldManager.ID_Parent_achievable_transitions, GeneralizedFieldManager.NAME_Parent_achievable_transitions, GeneralizedFieldManager.ID_Achievable_transitions);
		registerParent(GeneralizedFieldManager.ID_Parent_customer_request_type_name, GeneralizedFieldManager.NAME_Parent_customer_request_type_name, GeneralizedFieldManager.ID_Customer_request_type_name);
		registerParent(GeneralizedFieldManager.ID_Parent_tempo_account_key, GeneralizedFieldManager.NAME_Parent_tempo_account_key, GeneralizedFieldManager.ID_Tempo_account_key);
		registerParent(GeneralizedFieldManager.ID_Parent_tempo_account_name, GeneralizedFieldManager.NAME_Parent_tempo_account_name, GeneralizedFieldManager.ID_Tempo_account_name);
		registerParent(GeneralizedFieldManager.ID_Parent_sprint_ID, GeneralizedFieldManager.NAME_Parent_sprint_ID, GeneralizedFieldManager.ID_Sprint_ID);
		registerParent(GeneralizedFieldManager.ID_Parent_sprint_start_date, GeneralizedFieldManager.NAME_Parent_sprint_start_date, GeneralizedFieldManager.ID_Sprint_start_date);
		registerParent(GeneralizedFieldManager.ID_Parent_sprint_end_date, GeneralizedFieldManager.NAME_Parent_sprint_end_date, GeneralizedFieldManager.ID_Sprint_end_date);
		registerParent(GeneralizedFieldManager.ID_Parent_sprint_complete_date, GeneralizedFieldManager.NAME_Parent_sprint_complete_date, GeneralizedFieldManager.ID_Sprint_complete_date);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_number_1, GeneralizedFieldManager.NAME_Parent_ephemeral_number_1, GeneralizedFieldManager.ID_Ephemeral_number_1);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_number_2, GeneralizedFieldManager.NAME_Parent_ephemeral_number_2, GeneralizedFieldManager.ID_Ephemeral_number_2);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_number_3, GeneralizedFieldManager.NAME_Parent_ephemeral_number_3, GeneralizedFieldManager.ID_Ephemeral_number_3);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_number_4, GeneralizedFieldManager.NAME_Parent_ephemeral_number_4, GeneralizedFieldManager.ID_Ephemeral_number_4);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_number_5, GeneralizedFieldManager.NAME_Parent_ephemeral_number_5, GeneralizedFieldManager.ID_Ephemeral_number_5);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_string_1, GeneralizedFieldManager.NAME_Parent_ephemeral_string_1, GeneralizedFieldManager.ID_Ephemeral_string_1);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_string_2, GeneralizedFieldManager.NAME_Parent_ephemeral_string_2, GeneralizedFieldManager.ID_Ephemeral_string_2);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_string_3, GeneralizedFieldManager.NAME_Parent_ephemeral_string_3, GeneralizedFieldManager.ID_Ephemeral_string_3);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_string_4, GeneralizedFieldManager.NAME_Parent_ephemeral_string_4, GeneralizedFieldManager.ID_Ephemeral_string_4);
		registerParent(GeneralizedFieldManager.ID_Parent_ephemeral_string_5, GeneralizedFieldManager.NAME_Parent_ephemeral_string_5, GeneralizedFieldManager.ID_Ephemeral_string_5);

		// Keys are issue ids only; parent twins reach these names through getIssueId, so Parent
		// summary also maps to "summary".
		jiraFieldIds.put(GeneralizedFieldManager.ID_Summary, "summary");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Description, "description");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Assignee_user, "assignee");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Reporter_user, "reporter");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Due_date, "duedate");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Issue_type, "issuetype");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Issue_status, "status");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Priority, "priority");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Resolution, "resolution");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Security_level, "security");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Environment, "environment");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Fixed_versions, "fixVersions");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Affected_versions, "versions");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Components, "components");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Labels, "labels");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Original_estimate, "timeoriginalestimate");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Estimated, "timeestimate");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Time_spent, "timespent");
		// Attachments, issue links, the transition comment and the transition work log have Jira
		// ids here but not all are in storedIds, so supportsHasChangedInTransition accepts them
		// while supportsHistoricValues checks storedIds too.
		jiraFieldIds.put(GeneralizedFieldManager.ID_Attachments, "attachment");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Linked_issues, "issuelinks");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Transition_comment, "comment");
		jiraFieldIds.put(GeneralizedFieldManager.ID_Work_logged_in_transition, "worklog");

		// getValueHistory passes these as the alternative name to getChangeItems, so history items
		// recorded as "Fix Version" match as well as items recorded as "fixVersions".
		historyFieldNames.put(GeneralizedFieldManager.ID_Fixed_versions, "Fix Version");
		historyFieldNames.put(GeneralizedFieldManager.ID_Affected_versions, "Version");
		historyFieldNames.put(GeneralizedFieldManager.ID_Components, "Component");
		historyFieldNames.put(GeneralizedFieldManager.ID_Attachments, "Attachment");

		// Keyed by raw ids, parent twins included, because getCorrespondingSourceId looks the id
		// up without mapping it to its issue twin.
		sourceIds.put(GeneralizedFieldManager.ID_Attachments_add, GeneralizedFieldManager.ID_Attachments);
		sourceIds.put(GeneralizedFieldManager.ID_Parent_attachments_add, GeneralizedFieldManager.ID_Parent_attachments);
		sourceIds.put(GeneralizedFieldManager.ID_New_labels, GeneralizedFieldManager.ID_Labels);
		sourceIds.put(GeneralizedFieldManager.ID_Parent_new_labels, GeneralizedFieldManager.ID_Parent_labels);
		sourceIds.put(GeneralizedFieldManager.ID_New_watchers, GeneralizedFieldManager.ID_Watchers);
		sourceIds.put(GeneralizedFieldManager.ID_Parent_new_watchers, GeneralizedFieldManager.ID_Parent_watchers);
		sourceIds.put(GeneralizedFieldManager.ID_Add_time_spent, GeneralizedFieldManager.ID_Time_spent);
		sourceIds.put(GeneralizedFieldManager.ID_Parent_add_time_spent, GeneralizedFieldManager.ID_Parent_time_spent);
	}

	/**
	 * A second call for the same id overwrites the name and type of the first.
	 */
	private static void register(long id, String name, int type) {
		pseudoFieldNames.put(id, name);
		pseudoFieldTypes.put(id, type);
	}

	/**
	 * The parent id gets its twin's type, which must already be in pseudoFieldTypes; the reverse
	 * link lets getIssueId read the parent field with the twin's code.
	 */
	private static void registerParent(long id, String name, long issueId) {
		pseudoFieldNames.put(id, name);
		pseudoFieldTypes.put(id, pseudoFieldTypes.get(issueId));
		parentToIssueIds.put(id, issueId);
	}

	/**
	 * Final and the only thing equals and hashCode compare; a negative custom field id marks the
	 * parent's value.
	 */
	private final long id;
	/**
	 * Null both before the lookup and when Jira doesn't know the id; customFieldLookedUp tells
	 * those two cases apart so a missing field is not looked up again.
	 */
	private CustomField customField = null;
	private boolean customFieldLookedUp = false;

	/**
	 * No check is made; an id nobody registered gives a field whose exists() is false.
	 */
	public GeneralizedField(long id) {
		this.id = id;
	}

	/**
	 * Accepts padded ("00020") and unpadded ("20") ids. A null text gives a field that does not
	 * exist; any other non-numeric text throws NumberFormatException.
	 */
	public GeneralizedField(String id) {
		// Trimming lets " 00020 " parse as 20 and "-10100" parse as the parent's custom field; an
		// empty text throws NumberFormatException.
		this.id = (id == null ? ID_NONE : Long.parseLong(id.trim()));
	}

	/**
	 * issueOrParent 1 stands for the issue's own value of the custom field, 0 for its parent's.
	 */
	public GeneralizedField(CustomField customField, int issueOrParent) {
		// The given field is cached and the flag set, so getCustomField never asks the custom
		// field manager for this instance.
		this.id = (issueOrParent == 0 ? -customField.getIdAsLong() : customField.getIdAsLong());
		this.customField = customField;
		this.customFieldLookedUp = true;
	}

	public Long getIdAsLong() {
		return id;
	}

	/**
	 * The id zero-padded to at least 5 digits, the form field codes take in expressions: 20 gives
	 * "00020" and the parent's customfield_10100 gives "-10100".
	 */
	public String getIdAsString() {
		// Negative ids count the sign in the width: -5 gives "-0005"; ids longer than five digits,
		// such as 123456, are kept whole.
		return String.format("%05d", id);
	}

	private boolean isCustomField() {
		// Math.abs makes the parent twins of custom fields count too; a pseudo-field id whose
		// absolute value reached ID_FIRST_CUSTOM_FIELD would be taken as a custom field.
		return Math.abs(id) >= GeneralizedFieldManager.ID_FIRST_CUSTOM_FIELD;
	}

	/**
	 * The custom field this field reads, for itself or for its parent; null for pseudo-fields and
	 * for custom field ids that Jira doesn't know.
	 */
	public CustomField getCustomField() {
		// The flag is set before the lookup, so a failed lookup is remembered as null and a
		// pseudo-field never triggers one.
		if (!customFieldLookedUp) {
			customFieldLookedUp = true;
			if (isCustomField()) {
				// The absolute id gives the same Jira custom field for the issue and for its
				// parent.
				customField = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(CUSTOM_FIELD_PREFIX + Math.abs(id));
			}
		}
		return customField;
	}

	/**
	 * Custom fields exist when Jira knows them; pseudo-fields when the static block registered
	 * their id.
	 */
	public boolean exists() {
		if (isCustomField()) {
			return getCustomField() != null;
		}
		return pseudoFieldNames.containsKey(id);
	}

	/**
	 * Label of the field. Fields of the parent start with "Parent's " (except the transition
	 * executions on the parent, whose labels GeneralizedFieldManager words otherwise).
	 */
	public String getName() {
		if (isCustomField()) {
			CustomField cf = getCustomField();
			if (cf != null) {
				// A negative id is the parent's value, so its label gets the parent prefix before
				// the custom field's name.
				return (id < 0 ? GeneralizedFieldManager.PREFIX_Parent_Customfields : "") + cf.getName();
			}
		} else if (pseudoFieldNames.containsKey(id)) {
			return pseudoFieldNames.get(id);
		}
		// Reached by unknown custom fields and unregistered pseudo ids: id 999 gives "Nonexistent
		// field 00999".
		return "Nonexistent field " + getIdAsString();
	}

	/**
	 * Id of the same field read from the issue itself: parent ids give their issue twin, every
	 * other id gives itself.
	 */
	private long getIssueId() {
		// Parent pseudo ids map to their issue twin; any other id gives its absolute value, which
		// turns the parent twin of a custom field into its Jira id.
		if (parentToIssueIds.containsKey(id)) {
			return parentToIssueIds.get(id);
		}
		return Math.abs(id);
	}

	/**
	 * GeneralizedFieldManager.TYPE_* code of the field; TYPE_None when it doesn't exist.
	 */
	public int getType() {
		// Checked first because pseudoFieldTypes holds no entry for an unregistered id and
		// unboxing its null would throw.
		if (!exists()) {
			return GeneralizedFieldManager.TYPE_None;
		}
		if (isCustomField()) {
			return getCustomFieldTypeCode(getCustomField());
		}
		return pseudoFieldTypes.get(id);
	}

	private static int getCustomFieldTypeCode(CustomField cf) {
		CustomFieldType cfType = cf.getCustomFieldType();
		// The type key decides the code; the custom field's name plays no part.
		String key = cfType.getKey();
		// Jira's own types are matched on the part after the prefix; an unmatched suffix falls
		// through to TYPE_Unknown at the end.
		if (key.startsWith(JIRA_CF_PREFIX)) {
			String shortKey = key.substring(JIRA_CF_PREFIX.length());
			// Read-only text fields count as strings here; their writability is judged apart by
			// isReadOnlyCustomField.
			if (shortKey.equals("textfield") || shortKey.equals("textarea") || shortKey.equals("url") || shortKey.equals("readonlyfield")) {
				return GeneralizedFieldManager.TYPE_String;
			} else if (shortKey.equals("float")) {
				return GeneralizedFieldManager.TYPE_Number;
			} else if (shortKey.equals("datepicker")) {
				return GeneralizedFieldManager.TYPE_Date;
			} else if (shortKey.equals("datetime")) {
				return GeneralizedFieldManager.TYPE_DateTime;
			} else if (shortKey.equals("userpicker")) {
				return GeneralizedFieldManager.TYPE_User;
			} else if (shortKey.equals("multiuserpicker")) {
				return GeneralizedFieldManager.TYPE_MultiUser;
			} else if (shortKey.equals("grouppicker")) {
				return GeneralizedFieldManager.TYPE_Group;
			} else if (shortKey.equals("multigrouppicker")) {
				return GeneralizedFieldManager.TYPE_MultiGroup;
			} else if (shortKey.equals("select") || shortKey.equals("radiobuttons")) {
				return GeneralizedFieldManager.TYPE_Select;
			} else if (shortKey.equals("multiselect") || shortKey.equals("multicheckboxes")) {
				return GeneralizedFieldManager.TYPE_MultiSelect;
			} else if (shortKey.equals("cascadingselect")) {
				return GeneralizedFieldManager.TYPE_CascadingSelect;
			} else if (shortKey.equals("project")) {
				return GeneralizedFieldManager.TYPE_Project;
			} else if (shortKey.equals("version")) {
				return GeneralizedFieldManager.TYPE_Version;
			} else if (shortKey.equals("multiversion")) {
				return GeneralizedFieldManager.TYPE_Versions;
			} else if (shortKey.equals("labels")) {
				return GeneralizedFieldManager.TYPE_Labels;
			}
		} else if (key.equals(OWN_CF_PREFIX + "calculated-text-field")) {
			return GeneralizedFieldManager.TYPE_String;
		} else if (key.equals(OWN_CF_PREFIX + "calculated-number-field")) {
			return GeneralizedFieldManager.TYPE_Number;
		} else if (key.equals(OWN_CF_PREFIX + "calculated-date-time-field")) {
			return GeneralizedFieldManager.TYPE_DateTime;
		} else if (key.startsWith(DATABASE_VALUES_CF_KEY_PREFIX)) {
			return GeneralizedFieldManager.TYPE_DatabaseValuesSelect;
		} else if (key.equals(CHECKLIST_CF_KEY)) {
			return GeneralizedFieldManager.TYPE_CheckList;
		} else if (key.equals(SPRINT_CF_KEY)) {
			return GeneralizedFieldManager.TYPE_Sprint;
		} else if (key.equals(EPIC_LINK_CF_KEY)) {
			return GeneralizedFieldManager.TYPE_Epic_Link;
		} else if (key.equals(MULTI_LEVEL_CASCADING_CF_KEY)) {
			return GeneralizedFieldManager.TYPE_MultiLevelCascading;
		}
		// Any type key not matched above, from Jira or elsewhere, ends here.
		return GeneralizedFieldManager.TYPE_Unknown;
	}

	public String getTypeName() {
		// Codes without a name constant in GeneralizedFieldManager use the local TYPE_NAME_
		// constants; TYPE_None and any code not listed fall to the default.
		switch (getType()) {
			case GeneralizedFieldManager.TYPE_String: return GeneralizedFieldManager.TYPE_NAME_String;
			case GeneralizedFieldManager.TYPE_Number: return GeneralizedFieldManager.TYPE_NAME_Number;
			case GeneralizedFieldManager.TYPE_Date: return GeneralizedFieldManager.TYPE_NAME_Date;
			case GeneralizedFieldManager.TYPE_DateTime: return GeneralizedFieldManager.TYPE_NAME_DateTime;
			case GeneralizedFieldManager.TYPE_User: return GeneralizedFieldManager.TYPE_NAME_User;
			case GeneralizedFieldManager.TYPE_Select: return GeneralizedFieldManager.TYPE_NAME_Select;
			case GeneralizedFieldManager.TYPE_CascadingSelect: return GeneralizedFieldManager.TYPE_NAME_CascadingSelect;
			case GeneralizedFieldManager.TYPE_DatabaseValuesSelect: return GeneralizedFieldManager.TYPE_NAME_DatabaseValuesSelect;
			case GeneralizedFieldManager.TYPE_Priority: return GeneralizedFieldManager.TYPE_NAME_Priority;
			case GeneralizedFieldManager.TYPE_Status: return GeneralizedFieldManager.TYPE_NAME_Status;
			case GeneralizedFieldManager.TYPE_Resolution: return GeneralizedFieldManager.TYPE_NAME_Resolution;
			case GeneralizedFieldManager.TYPE_IssueType: return TYPE_NAME_IssueType;
			case GeneralizedFieldManager.TYPE_MultiSelect: return TYPE_NAME_MultiSelect;
			case GeneralizedFieldManager.TYPE_Versions: return GeneralizedFieldManager.TYPE_NAME_Versions;
			case GeneralizedFieldManager.TYPE_Labels: return GeneralizedFieldManager.TYPE_NAME_Labels;
			case GeneralizedFieldManager.TYPE_Components: return GeneralizedFieldManager.TYPE_NAME_Components;
			case GeneralizedFieldManager.TYPE_Issues: return GeneralizedFieldManager.TYPE_NAME_Issues;
			case GeneralizedFieldManager.TYPE_MultiUser: return GeneralizedFieldManager.TYPE_NAME_MultiUser;
			case GeneralizedFieldManager.TYPE_Group: return GeneralizedFieldManager.TYPE_NAME_Group;
			case GeneralizedFieldManager.TYPE_MultiGroup: return GeneralizedFieldManager.TYPE_NAME_MultiGroup;
			case GeneralizedFieldManager.TYPE_Project: return GeneralizedFieldManager.TYPE_NAME_Project;
			case GeneralizedFieldManager.TYPE_Attachments: return GeneralizedFieldManager.TYPE_NAME_Attachments;
			case GeneralizedFieldManager.TYPE_SecurityLevel: return GeneralizedFieldManager.TYPE_NAME_SecurityLevel;
			case GeneralizedFieldManager.TYPE_MultiLevelCascading: return GeneralizedFieldManager.TYPE_NAME_MultiLevelCascading;
			case GeneralizedFieldManager.TYPE_Status_category: return GeneralizedFieldManager.TYPE_NAME_Status_category;
			case GeneralizedFieldManager.TYPE_Workflow_transition: return GeneralizedFieldManager.TYPE_NAME_Workflow_transition;
			case GeneralizedFieldManager.TYPE_CheckList: return TYPE_NAME_CheckList;
			case GeneralizedFieldManager.TYPE_Sprint: return TYPE_NAME_Sprint;
			case GeneralizedFieldManager.TYPE_Unknown: return TYPE_NAME_Unknown;
			case GeneralizedFieldManager.TYPE_Epic_Link: return TYPE_NAME_Epic_Link;
			case GeneralizedFieldManager.TYPE_Version: return TYPE_NAME_Version;
			default: return GeneralizedFieldManager.TYPE_NAME_None;
		}
	}

	/**
	 * Highest index the field's values can be read with (%{nnnnn.i}): 1 for a cascading select
	 * (parent and child option), the deepest level of a multi-level cascading select, else 0.
	 */
	public int maximumAdmittedIndex() {
		// For a multi-level cascading select this is MULTI_LEVEL_CASCADING_LEVELS - 1, that is 9.
		int type = getType();
		if (type == GeneralizedFieldManager.TYPE_CascadingSelect) {
			return 1;
		} else if (type == GeneralizedFieldManager.TYPE_MultiLevelCascading) {
			return MULTI_LEVEL_CASCADING_LEVELS - 1;
		}
		return 0;
	}

	/**
	 * True only for the two cascading kinds, the only ones whose maximum index is above 0.
	 */
	public boolean isIndexable() {
		return maximumAdmittedIndex() > 0;
	}

	/**
	 * True for fields that hold several values, whose string value lists them separated by commas.
	 */
	public boolean isMultiValued() {
		// A single-version custom field (TYPE_Version) is left out although it reads as a list; a
		// third-party support class can add custom fields, checked only when the field exists.
		int type = getType();
		return type == GeneralizedFieldManager.TYPE_MultiSelect || type == GeneralizedFieldManager.TYPE_MultiUser
				|| type == GeneralizedFieldManager.TYPE_MultiGroup || type == GeneralizedFieldManager.TYPE_Versions
				|| type == GeneralizedFieldManager.TYPE_Labels || type == GeneralizedFieldManager.TYPE_Components
				|| type == GeneralizedFieldManager.TYPE_Issues || type == GeneralizedFieldManager.TYPE_Attachments
				|| (isCustomField() && exists() && InsightSupport.isMultiValued(this));
	}

	/**
	 * True for the fields that read or write the parent of the issue they are given.
	 */
	public boolean isSubtaskOnlyField() {
		// Parent pseudo-fields are found through the map, parent custom fields through their
		// negative id.
		return parentToIssueIds.containsKey(id) || (isCustomField() && id < 0);
	}

	public boolean isStringEphemeral() {
		// Whether an id is an ephemeral is decided by EphemeralStoreAccesor, not by the tables
		// here.
		return EphemeralStoreAccesor.isStringEphemeral(this);
	}

	public boolean isNumericEphemeral() {
		return EphemeralStoreAccesor.isNumericEphemeral(this);
	}

	private boolean isEphemeral() {
		return isStringEphemeral() || isNumericEphemeral();
	}

	/**
	 * True for pseudo-fields that no stored Jira field backs: computed values, ephemerals and
	 * actions.
	 */
	public boolean isVirtualField() {
		// getIssueId lets parent twins of stored fields count as stored: Summary and Parent
		// summary are not virtual, Number of labels is.
		return exists() && !isCustomField() && !storedIds.contains(getIssueId());
	}

	/**
	 * Fields whose earlier values Jira's change history keeps: the stored system fields and the
	 * custom fields, of the issue or of its parent.
	 */
	public boolean supportsHistoricValues() {
		// Unknown fields keep no history at all, so callers get false rather than an error.
		if (!exists()) {
			return false;
		}
		if (isCustomField()) {
			return true;
		}
		long issueId = getIssueId();
		// Both tables are needed: the transition comment, work log and linked issues have a Jira
		// id but no stored value, while creator and creation date are stored but have no Jira id.
		return jiraFieldIds.containsKey(issueId) && storedIds.contains(issueId);
	}

	/**
	 * Fields of the issue itself that a transition screen can change.
	 */
	public boolean supportsHasChangedInTransition() {
		// Parent fields are excluded because a transition screen only edits the issue itself.
		if (!exists() || isSubtaskOnlyField()) {
			return false;
		}
		// The raw id can be used here since parent ids were already turned away.
		return isCustomField() || jiraFieldIds.containsKey(id);
	}

	/**
	 * Fields of the issue itself that a transition screen can hold and the user can fill in.
	 */
	public boolean canBeSetInTransitionScreen() {
		if (!supportsHasChangedInTransition()) {
			return false;
		}
		if (isCustomField()) {
			return !GeneralizedFieldManager.isReadOnlyCustomField(getCustomField());
		}
		// Status passes the check above but is changed by the transition itself, not typed into
		// the screen.
		return id != GeneralizedFieldManager.ID_Issue_status;
	}

	/**
	 * Whether the transition screen being submitted carries a value for this field. It reads the
	 * parameters of the executing request, so outside a request it is false.
	 */
	public boolean hasBeenSetInTransition() {
		if (!canBeSetInTransitionScreen()) {
			return false;
		}
		// ServletActionContext gives the request bound to the running thread; work outside a web
		// request finds none.
		HttpServletRequest request = ServletActionContext.getRequest();
		if (request == null) {
			return false;
		}
		// The request parameter is named after Jira's field id, such as "summary" or
		// "customfield_10100"; supportsHasChangedInTransition already guarantees that id is not
		// null.
		String[] values = request.getParameterValues(getJiraFieldId());
		if (values != null) {
			for (String v : values) {
				// Like a blank value, "-1" counts as not set, so a parameter holding only these
				// makes the field unset.
				if (v != null && !v.trim().isEmpty() && !v.equals("-1")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Id Jira gives this field of the issue ("summary", "customfield_10100"...); null for
	 * pseudo-fields Jira doesn't store.
	 */
	private String getJiraFieldId() {
		if (isCustomField()) {
			// The absolute id gives the parent twin of a custom field the same Jira id as the
			// field itself.
			return CUSTOM_FIELD_PREFIX + Math.abs(id);
		}
		// Null for pseudo-fields whose issue twin has no entry in jiraFieldIds.
		return jiraFieldIds.get(getIssueId());
	}

	/**
	 * A value of the field's kind, used to try out expressions at configuration time.
	 */
	public Object getExampleValue() {
		// Every example is a text, in the forms getStringValue produces: dates as JQL texts,
		// labels separated by a space, multi-valued fields joined by ", ". Any type not listed,
		// strings included, gives "Example".
		switch (getType()) {
			case GeneralizedFieldManager.TYPE_Number: return "1";
			case GeneralizedFieldManager.TYPE_Date: return "2000-01-31";
			case GeneralizedFieldManager.TYPE_DateTime: return "2000-01-31 12:00";
			case GeneralizedFieldManager.TYPE_User: return "admin";
			case GeneralizedFieldManager.TYPE_MultiUser: return "admin, jsmith";
			case GeneralizedFieldManager.TYPE_Group: return "jira-users";
			case GeneralizedFieldManager.TYPE_MultiGroup: return "jira-users, jira-developers";
			case GeneralizedFieldManager.TYPE_Select: return "Option";
			case GeneralizedFieldManager.TYPE_MultiSelect: return "Option A, Option B";
			case GeneralizedFieldManager.TYPE_CascadingSelect: return "Parent option, Child option";
			case GeneralizedFieldManager.TYPE_Priority: return "Major";
			case GeneralizedFieldManager.TYPE_Status: return "Open";
			case GeneralizedFieldManager.TYPE_Resolution: return "Fixed";
			case GeneralizedFieldManager.TYPE_IssueType: return "Task";
			case GeneralizedFieldManager.TYPE_Versions: return "1.0, 2.0";
			case GeneralizedFieldManager.TYPE_Version: return "1.0";
			case GeneralizedFieldManager.TYPE_Labels: return "label_a label_b";
			case GeneralizedFieldManager.TYPE_Components: return "Component A, Component B";
			case GeneralizedFieldManager.TYPE_Issues: return "PRJ-1, PRJ-2";
			case GeneralizedFieldManager.TYPE_Project: return "PRJ";
			case GeneralizedFieldManager.TYPE_Attachments: return "file.txt";
			case GeneralizedFieldManager.TYPE_SecurityLevel: return "Internal";
			case GeneralizedFieldManager.TYPE_Status_category: return "To Do";
			case GeneralizedFieldManager.TYPE_Workflow_transition: return "Start Progress";
			default: return "Example";
		}
	}

	/**
	 * The immediate twin of a delayed field: delayed status writing gives the status field and
	 * delayed transition execution gives the transition execution, of the issue or of its parent.
	 * Every other field gives itself.
	 */
	public GeneralizedField getInmediate() {
		// Each call builds a new instance, which is equal to any other field with the same
		// immediate id.
		if (id == GeneralizedFieldManager.ID_Issue_status_delayed_writing) {
			return new GeneralizedField(GeneralizedFieldManager.ID_Issue_status);
		} else if (id == GeneralizedFieldManager.ID_Parent_issue_status_delayed_writing) {
			return new GeneralizedField(GeneralizedFieldManager.ID_Parent_issue_status);
		} else if (id == GeneralizedFieldManager.ID_Execute_transition_delayed_execution) {
			return new GeneralizedField(GeneralizedFieldManager.ID_Execute_transition);
		} else if (id == GeneralizedFieldManager.ID_Parent_execute_transition_delayed_execution) {
			return new GeneralizedField(GeneralizedFieldManager.ID_Parent_execute_transition);
		}
		return this;
	}

	/**
	 * Id of the readable field that holds what this write-only field adds to (attachments, labels,
	 * watchers, time spent); every other field gives its own id.
	 */
	public long getCorrespondingSourceId() {
		// Looked up with the raw id, so Parent new labels gives Parent labels and not the issue's
		// labels.
		if (sourceIds.containsKey(id)) {
			return sourceIds.get(id);
		}
		return id;
	}

	/**
	 * True when writing the value means clearing the field: null, a blank text or an empty
	 * collection.
	 */
	public static boolean clearCondition(Object value) {
		// A blank text such as "  " clears, but 0, false and an empty map do not: a map is no
		// Collection.
		return value == null
				|| (value instanceof String && ((String) value).trim().isEmpty())
				|| (value instanceof Collection && ((Collection<?>) value).isEmpty());
	}

	// ---------------------------------------------------------------------------------------------
	// Reading
	// ---------------------------------------------------------------------------------------------

	/**
	 * The issue whose value this field stands for: the parent of the given issue for parent
	 * fields (null when it has none), else the issue itself.
	 */
	private Issue getRefinedIssue(Issue issue) {
		// getParentObject gives null for an issue that is not a subtask, and getValue and setValue
		// then stop.
		if (issue != null && isSubtaskOnlyField()) {
			return issue.getParentObject();
		}
		return issue;
	}

	/**
	 * The value of the field in the issue, as a Java object of the field's kind: String, Double,
	 * Timestamp (dates), ApplicationUser, Group, Option, HashMap of Options (cascading select,
	 * keyed by CascadingSelectCFType.PARENT_KEY and "1"), collections for multi-valued fields,
	 * HashSet of label texts, or the Jira object of statuses, priorities, resolutions and the
	 * like. Null when the field doesn't exist or holds nothing.
	 */
	public Object getValue(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		// Unknown fields read null before any issue is touched.
		if (!exists()) {
			return null;
		}
		Issue issue = getRefinedIssue(issueToBeRead);
		// A null issue is accepted only for the pseudo-fields that needsIssue lets through; a
		// parent field of an issue without parent reads null.
		if (issue == null && (isSubtaskOnlyField() || needsIssue())) {
			return null;
		}
		// Runtime failures of any read are logged and turned into null, so callers see an empty
		// field instead of an exception.
		try {
			if (isCustomField()) {
				return getCustomFieldValue(issue);
			}
			// getIssueId makes parent twins share the cases of their issue twin, while issue holds
			// the parent; issueToBeRead is passed along for cases that need the unrefined issue.
			return getPseudoFieldValue(getIssueId(), issueToBeRead, issue, mode, sesionIssue, transientVars);
		} catch (RuntimeException e) {
			log.error("*** UNEXPECTED ERROR WHILE READING FIELD \"" + getName() + "\" FROM ISSUE " + (issue != null ? issue.getKey() : null) + ": " + e, e);
			return null;
		}
	}

	/**
	 * False for the pseudo-fields that can be computed without an issue.
	 */
	private boolean needsIssue() {
		long issueId = getIssueId();
		// Custom field ids never equal these ids, so a custom field always needs an issue.
		return !(issueId == GeneralizedFieldManager.ID_Current_user || issueId == GeneralizedFieldManager.ID_Current_user_full_name
				|| issueId == GeneralizedFieldManager.ID_Current_user_email || issueId == GeneralizedFieldManager.ID_Current_date_time
				|| issueId == GeneralizedFieldManager.ID_Base_url || issueId == GeneralizedFieldManager.ID_Transition_comment);
	}

	private Object getCustomFieldValue(Issue issue) {
		CustomField cf = getCustomField();
		// Jira's own object for the field, converted below into the forms getValue promises.
		Object value = issue.getCustomFieldValue(cf);
		if (value == null) {
			return null;
		}
		switch (getType()) {
			case GeneralizedFieldManager.TYPE_Number:
				// Any Number, such as a Long, becomes a Double, the numeric form pseudo-fields
				// also use.
				return (value instanceof Number) ? Double.valueOf(((Number) value).doubleValue()) : value;
			case GeneralizedFieldManager.TYPE_Date:
			case GeneralizedFieldManager.TYPE_DateTime:
				// A plain Date or java.sql.Date becomes a Timestamp holding the same milliseconds;
				// a Timestamp is returned as it is.
				return (value instanceof Date && !(value instanceof Timestamp)) ? new Timestamp(((Date) value).getTime()) : value;
			case GeneralizedFieldManager.TYPE_Group:
				// Jira keeps a group picker's value as a collection of one group
				if (value instanceof Collection) {
					Collection<?> groups = (Collection<?>) value;
					return groups.isEmpty() ? null : groups.iterator().next();
				}
				return value;
			case GeneralizedFieldManager.TYPE_CascadingSelect:
				// Other Map implementations are copied so that callers, such as toFieldValue, can
				// rely on a HashMap.
				if (value instanceof Map && !(value instanceof HashMap)) {
					return new HashMap<Object, Object>((Map<?, ?>) value);
				}
				return value;
			case GeneralizedFieldManager.TYPE_Labels:
				// Label objects become their texts, so labels read the same from custom fields and
				// from the system field.
				return labelTexts(value);
			case GeneralizedFieldManager.TYPE_Version:
				// A single version is wrapped in a one-item list, so TYPE_Version values read like
				// those of multi-version fields.
				if (value instanceof Version) {
					ArrayList<Version> versions = new ArrayList<Version>();
					versions.add((Version) value);
					return versions;
				}
				return value;
			default:
				return value;
		}
	}

	/**
	 * A value that is no collection gives an empty set; items that are no Label are taken by
	 * toString; duplicate texts collapse into one.
	 */
	private static HashSet<String> labelTexts(Object labels) {
		HashSet<String> output = new HashSet<String>();
		if (labels instanceof Collection) {
			for (Object l : (Collection<?>) labels) {
				if (l instanceof Label) {
					output.add(((Label) l).getLabel());
				} else if (l != null) {
					output.add(l.toString());
				}
			}
		}
		return output;
	}

	@SuppressWarnings("unchecked")
	private Object getPseudoFieldValue(long issueId, Issue rawIssue, Issue issue, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		// Case labels must be compile-time constants, so the (int) casts only compile if every ID_
		// constant is a constant within int range and none collide after the cast.
		switch ((int) issueId) {
			// Texts
			case (int) GeneralizedFieldManager.ID_Summary: return issue.getSummary();
			case (int) GeneralizedFieldManager.ID_Description: return issue.getDescription();
			case (int) GeneralizedFieldManager.ID_Environment: return issue.getEnvironment();
			case (int) GeneralizedFieldManager.ID_Issue_key: return issue.getKey();

			// Users
			case (int) GeneralizedFieldManager.ID_Assignee_user: return JIRACompatibilityHelper.getAssignee(issue);
			case (int) GeneralizedFieldManager.ID_Assignee_user_full_name: return fullName(JIRACompatibilityHelper.getAssignee(issue));
			case (int) GeneralizedFieldManager.ID_Assignee_user_email: return email(JIRACompatibilityHelper.getAssignee(issue));
			case (int) GeneralizedFieldManager.ID_Reporter_user: return JIRACompatibilityHelper.getReporter(issue);
			case (int) GeneralizedFieldManager.ID_Reporter_user_full_name: return fullName(JIRACompatibilityHelper.getReporter(issue));
			case (int) GeneralizedFieldManager.ID_Reporter_user_email: return email(JIRACompatibilityHelper.getReporter(issue));
			case (int) GeneralizedFieldManager.ID_Creator_user: return JIRACompatibilityHelper.getCreator(issue);
			case (int) GeneralizedFieldManager.ID_Creator_user_full_name: return fullName(JIRACompatibilityHelper.getCreator(issue));
			case (int) GeneralizedFieldManager.ID_Creator_user_email: return email(JIRACompatibilityHelper.getCreator(issue));
			// The current user comes from the session issue, not from the issue read, since it
			// doesn't depend on it.
			case (int) GeneralizedFieldManager.ID_Current_user: return UsersHelper.getResilientLoggedUser(sesionIssue);
			case (int) GeneralizedFieldManager.ID_Current_user_full_name: return fullName(UsersHelper.getResilientLoggedUser(sesionIssue));
			case (int) GeneralizedFieldManager.ID_Current_user_email: return email(UsersHelper.getResilientLoggedUser(sesionIssue));

			// Dates
			case (int) GeneralizedFieldManager.ID_Date_time_of_creation: return issue.getCreated();
			case (int) GeneralizedFieldManager.ID_Date_time_of_last_update: return issue.getUpdated();
			case (int) GeneralizedFieldManager.ID_Resolution_date_time: return issue.getResolutionDate();
			case (int) GeneralizedFieldManager.ID_Due_date: return issue.getDueDate();
			case (int) GeneralizedFieldManager.ID_Current_date_time: return new Timestamp(System.currentTimeMillis());
			case (int) GeneralizedFieldManager.ID_Last_status_change_date_and_time: return getLastStatusChangeDate(issue);

			// Workflow
			case (int) GeneralizedFieldManager.ID_Issue_type: return issue.getIssueTypeObject();
			case (int) GeneralizedFieldManager.ID_Issue_status:
			// Delayed status writing reads the status the issue has now; the delay only matters
			// when writing.
			case (int) GeneralizedFieldManager.ID_Issue_status_delayed_writing: return issue.getStatusObject();
			case (int) GeneralizedFieldManager.ID_Issue_status_category: return statusCategoryName(issue.getStatusObject());
			case (int) GeneralizedFieldManager.ID_Previous_status: return getPreviousStatus(issue);
			case (int) GeneralizedFieldManager.ID_Previous_status_category: return statusCategoryName(getPreviousStatus(issue));
			case (int) GeneralizedFieldManager.ID_Execute_transition:
			// Transition executions can be written but hold no value to read.
			case (int) GeneralizedFieldManager.ID_Execute_transition_delayed_execution: return null;
			case (int) GeneralizedFieldManager.ID_Current_transition: {
				// Both cases read the action from actionId in the transient variables, so outside
				// a transition they give null.
				ActionDescriptor action = getCurrentAction(issue, transientVars);
				return action != null ? action.getName() : null;
			}
			case (int) GeneralizedFieldManager.ID_Target_status: {
				ActionDescriptor action = getCurrentAction(issue, transientVars);
				return action != null ? WorkflowToolbox.getTargetStatus(action, ComponentAccessor.getWorkflowManager().getWorkflow(issue)) : null;
			}
			case (int) GeneralizedFieldManager.ID_Achievable_statuses: return getAchievableStatusesOrTransitions(issue, true);
			case (int) GeneralizedFieldManager.ID_Achievable_transitions: return getAchievableStatusesOrTransitions(issue, false);
			case (int) GeneralizedFieldManager.ID_Workflow_scheme: {
				Project project = issue.getProjectObject();
				// Only this case guards against a null project; the project cases below call the
				// project directly.
				return project != null ? ComponentAccessor.getComponent(WorkflowSchemeManager.class).getWorkflowSchemeObj(project).getName() : null;
			}
			case (int) GeneralizedFieldManager.ID_Priority: return issue.getPriority();
			case (int) GeneralizedFieldManager.ID_Resolution: return issue.getResolutionObject();
			case (int) GeneralizedFieldManager.ID_Security_level: {
				Long levelId = issue.getSecurityLevelId();
				// The issue stores only the level id, turned into the level object through the
				// security level manager.
				return levelId != null ? ComponentAccessor.getComponent(IssueSecurityLevelManager.class).getSecurityLevel(levelId) : null;
			}

			// Project
			case (int) GeneralizedFieldManager.ID_Project_key: return issue.getProjectObject().getKey();
			case (int) GeneralizedFieldManager.ID_Project_name: return issue.getProjectObject().getName();
			case (int) GeneralizedFieldManager.ID_Project_description: return issue.getProjectObject().getDescription();
			case (int) GeneralizedFieldManager.ID_Project_URL: return issue.getProjectObject().getUrl();
			case (int) GeneralizedFieldManager.ID_Project_category: return WorkflowToolbox.getProjectCategory(issue.getProjectObject());
			case (int) GeneralizedFieldManager.ID_Project_leader: return getProjectLead(issue);
			case (int) GeneralizedFieldManager.ID_Project_leader_full_name: return fullName(getProjectLead(issue));
			case (int) GeneralizedFieldManager.ID_Project_leader_email: return email(getProjectLead(issue));
			case (int) GeneralizedFieldManager.ID_Base_url: return WorkflowToolbox.getJIRABaseURL();

			// Time tracking (minutes)
			case (int) GeneralizedFieldManager.ID_Original_estimate: return secondsToMinutes(issue.getOriginalEstimate());
			case (int) GeneralizedFieldManager.ID_Estimated: return secondsToMinutes(issue.getEstimate());
			case (int) GeneralizedFieldManager.ID_Time_spent: return secondsToMinutes(issue.getTimeSpent());
			// Reads null; getCorrespondingSourceId points readers at time spent instead.
			case (int) GeneralizedFieldManager.ID_Add_time_spent: return null;
			case (int) GeneralizedFieldManager.ID_Work_logged_in_transition:
				// Only the session issue, when it can carry screen changes, has work logged in the
				// transition; any other issue reads 0.0 minutes.
				return isSesionIssue(issue, sesionIssue) && isEditedIssue(sesionIssue) ? secondsToMinutes(new TransitionsWorkLog(sesionIssue, transientVars).getWorkLogged()) : Double.valueOf(0);
			case (int) GeneralizedFieldManager.ID_DateTime_work_logged_in_transition:
				return isSesionIssue(issue, sesionIssue) && isEditedIssue(sesionIssue) ? new TransitionsWorkLog(sesionIssue, transientVars).getDateOfWorkLogeed() : null;

			// Counters
			case (int) GeneralizedFieldManager.ID_Votes: return issue.getVotes() != null ? Double.valueOf(issue.getVotes()) : Double.valueOf(0);
			case (int) GeneralizedFieldManager.ID_Number_of_subtasks: return Double.valueOf(issue.getSubTaskObjects().size());
			// Counts the same list that ID_Attachments returns.
			case (int) GeneralizedFieldManager.ID_Number_attachments: return Double.valueOf(AttachmentsHelper.getAllAttachments(issue, mode, sesionIssue, transientVars).size());
			case (int) GeneralizedFieldManager.ID_Number_transition_attachments: return Double.valueOf(AttachmentsHelper.getTemporaryGeneralizedAttachments(issue, mode, sesionIssue, transientVars).size());
			case (int) GeneralizedFieldManager.ID_Number_fixed_versions: return Double.valueOf(issue.getFixVersions().size());
			case (int) GeneralizedFieldManager.ID_Number_affected_versions: return Double.valueOf(issue.getAffectedVersions().size());
			case (int) GeneralizedFieldManager.ID_Number_labels: return Double.valueOf(issue.getLabels().size());
			case (int) GeneralizedFieldManager.ID_Number_of_linked_issues: return Double.valueOf(getLinkedIssues(issue, sesionIssue, transientVars).size());

			// Attachments
			case (int) GeneralizedFieldManager.ID_Attachments: return AttachmentsHelper.getAllAttachments(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Attachments_with_details: return AttachmentsHelper.getAttachmentsWithDetails(AttachmentsHelper.getAllAttachments(issue, mode, sesionIssue, transientVars));
			case (int) GeneralizedFieldManager.ID_Transition_attachments: return AttachmentsHelper.getTemporaryGeneralizedAttachments(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Transition_attachments_with_details: return AttachmentsHelper.getAttachmentsWithDetails(AttachmentsHelper.getTemporaryGeneralizedAttachments(issue, mode, sesionIssue, transientVars));
			case (int) GeneralizedFieldManager.ID_Recent_attachments: return AttachmentsHelper.getRecentGeneralizedAttachments(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Recent_attachments_with_details: return AttachmentsHelper.getAttachmentsWithDetails(AttachmentsHelper.getRecentGeneralizedAttachments(issue, mode, sesionIssue, transientVars));
			case (int) GeneralizedFieldManager.ID_Attachments_add:
			// The attachment writers read as empty lists so they can be used where a collection is
			// expected.
			case (int) GeneralizedFieldManager.ID_Attachments_replace: return new ArrayList<GeneralizedAttachment>();

			// Versions, components, labels
			case (int) GeneralizedFieldManager.ID_Fixed_versions: return new ArrayList<Version>(issue.getFixVersions());
			case (int) GeneralizedFieldManager.ID_Fixed_versions_with_details: return versionsWithDetails(issue.getFixVersions());
			case (int) GeneralizedFieldManager.ID_Affected_versions: return new ArrayList<Version>(issue.getAffectedVersions());
			case (int) GeneralizedFieldManager.ID_Affected_versions_with_details: return versionsWithDetails(issue.getAffectedVersions());
			case (int) GeneralizedFieldManager.ID_Components: return new ArrayList<ProjectComponent>(issue.getComponents());
			case (int) GeneralizedFieldManager.ID_Component_leaders: {
				// A LinkedHashSet keeps component order and lists a lead of several components
				// once; components without a lead are skipped.
				LinkedHashSet<ApplicationUser> leaders = new LinkedHashSet<ApplicationUser>();
				for (ProjectComponent pc : issue.getComponents()) {
					ApplicationUser lead = JIRACompatibilityHelper.getComponentLead(pc);
					if (lead != null) {
						leaders.add(lead);
					}
				}
				return new ArrayList<ApplicationUser>(leaders);
			}
			case (int) GeneralizedFieldManager.ID_Labels: return labelTexts(issue.getLabels());
			// New labels start empty; what they add is merged with the current labels when
			// written.
			case (int) GeneralizedFieldManager.ID_New_labels: return new HashSet<String>();

			// Issues
			case (int) GeneralizedFieldManager.ID_Subtasks: {
				ArrayList<Issue> subtasks = new ArrayList<Issue>(issue.getSubTaskObjects());
				// The parent's subtasks other than the issue being read from
				if (isSubtaskOnlyField()) {
					// Matched by key, so a different instance of the same issue is removed too;
					// rawIssue is the unrefined issue, the subtask itself.
					subtasks.removeAll(issuesWithKeyOf(subtasks, rawIssue));
				}
				return subtasks;
			}
			case (int) GeneralizedFieldManager.ID_Linked_issues: return getLinkedIssues(issue, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Issues_in_project: {
				ArrayList<Issue> issues = new ArrayList<Issue>();
				// A failure to read the project's issues is logged and leaves the list empty.
				try {
					issues.addAll(WorkflowToolbox.getIssuesFromProject(issue.getProjectObject()));
				} catch (Exception e) {
					log.error("*** ISSUES OF PROJECT " + issue.getProjectObject().getKey() + " COULDN'T BE READ: " + e.getMessage());
				}
				// The issue itself is left out of its project's issues.
				issues.removeAll(issuesWithKeyOf(issues, issue));
				return issues;
			}

			// Comments
			case (int) GeneralizedFieldManager.ID_New_comment:
			case (int) GeneralizedFieldManager.ID_New_comment_with_notifications: return null;
			case (int) GeneralizedFieldManager.ID_Last_comment: return JWTCommentHelper.getLastConsolidatedComment(issue);
			case (int) GeneralizedFieldManager.ID_Last_comment_visibility: return JWTCommentHelper.getLastConsolidatedCommentVisibility(issue);
			case (int) GeneralizedFieldManager.ID_Last_commenter: return JWTCommentHelper.getLastConolidatedCommentAuthor(issue);
			// The transition comment comes from the transient variables only, which is why
			// needsIssue lets it be read without an issue.
			case (int) GeneralizedFieldManager.ID_Transition_comment: return JWTCommentHelper.getTransitionsComment(transientVars);

			// Watchers
			case (int) GeneralizedFieldManager.ID_Watchers: return getWatchers(issue);
			// New watchers start empty; setValue adds what is written to the current watchers.
			case (int) GeneralizedFieldManager.ID_New_watchers: return new ArrayList<ApplicationUser>();

			// Third-party apps
			case (int) GeneralizedFieldManager.ID_Customer_request_type_name: return JSDSupport.getCustomerRequestTypeName(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Tempo_account_name: return TempoTimesheetSupport.getTempoAccountName(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Tempo_account_key: return TempoTimesheetSupport.getTempoAccountKey(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Sprint_ID: return JIRASoftwareSupport.getSprintID(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Sprint_start_date: return JIRASoftwareSupport.getSprintStartDate(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Sprint_end_date: return JIRASoftwareSupport.getSprintEndDate(issue, mode, sesionIssue, transientVars);
			case (int) GeneralizedFieldManager.ID_Sprint_complete_date: return JIRASoftwareSupport.getSprintCompleteDate(issue, mode, sesionIssue, transientVars);

			default:
				// Ephemeral values are kept per field and issue by EphemeralStoreAccesor; any
				// registered id without a case of its own and not ephemeral is logged and reads
				// null.
				if (isEphemeral()) {
					return EphemeralStoreAccesor.getEphemeralField(this, issue);
				}
				log.error("*** UNEXPECTED ERROR: FIELD \"" + getName() + "\" (" + getIdAsString() + ") CAN'T BE READ.");
				return null;
		}
	}

	private static String fullName(ApplicationUser user) {
		return user != null ? user.getDisplayName() : null;
	}

	private static String email(ApplicationUser user) {
		return user != null ? user.getEmailAddress() : null;
	}

	private static Double secondsToMinutes(Long seconds) {
		// Division as double keeps fractions: 90 seconds give 1.5 minutes; null stays null.
		return seconds != null ? Double.valueOf(seconds.doubleValue() / 60) : null;
	}

	private static boolean isSesionIssue(Issue issue, Issue sesionIssue) {
		// Compared with equals, so two instances of the same issue count as the session issue.
		return issue != null && sesionIssue != null && issue.equals(sesionIssue);
	}

	/**
	 * Whether the issue can carry changes of a transition screen (modified fields).
	 */
	private static boolean isEditedIssue(Issue issue) {
		// DocumentIssueImpl issues, built for searches, implement MutableIssue yet carry no screen
		// changes, so they are excluded.
		return issue instanceof MutableIssue && !(issue instanceof DocumentIssueImpl);
	}

	/**
	 * The issues of the list that have the key of the given one (none for a null issue).
	 */
	private static ArrayList<Issue> issuesWithKeyOf(Collection<Issue> issues, Issue issue) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		if (issue != null) {
			for (Issue i : issues) {
				// Issues are matched by key because different instances of one issue may be in the
				// list; issues without key never match.
				if (i != null && i.getKey() != null && i.getKey().equals(issue.getKey())) {
					output.add(i);
				}
			}
		}
		return output;
	}

	private static ApplicationUser getProjectLead(Issue issue) {
		// The lead is stored as a user key, turned into the user by the user manager; no lead
		// gives null.
		String leadKey = issue.getProjectObject().getLeadUserKey();
		return leadKey != null ? ComponentAccessor.getUserManager().getUserByKey(leadKey) : null;
	}

	private static String statusCategoryName(Status status) {
		if (status == null || status.getStatusCategory() == null) {
			return null;
		}
		// The category name is translated with the i18n helper of the user the authentication
		// context holds.
		return status.getStatusCategory().getTranslatedName(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper());
	}

	/**
	 * Items of the issue's change history about the given field (Jira's field id or history name,
	 * compared ignoring case), oldest first.
	 */
	private static ArrayList<ChangeHistoryItem> getChangeItems(Issue issue, String fieldName, String alternativeFieldName) {
		ArrayList<ChangeHistoryItem> output = new ArrayList<ChangeHistoryItem>();
		// An issue not yet created has no history, so callers get an empty list.
		if (issue == null || issue.getId() == null) {
			return output;
		}
		ChangeHistoryManager changeHistoryManager = ComponentAccessor.getChangeHistoryManager();
		// Field names are compared ignoring case, so "Status" and "status" both match.
		for (ChangeHistoryItem item : changeHistoryManager.getAllChangeItems(issue)) {
			String field = item.getField();
			if (field != null && (field.equalsIgnoreCase(fieldName) || (alternativeFieldName != null && field.equalsIgnoreCase(alternativeFieldName)))) {
				output.add(item);
			}
		}
		return output;
	}

	private static Timestamp getLastStatusChangeDate(Issue issue) {
		ArrayList<ChangeHistoryItem> items = getChangeItems(issue, "status", null);
		// An issue that never changed status has had its current status since it was created.
		if (items.isEmpty()) {
			return issue.getCreated();
		}
		// The items are oldest first, so the last one is the most recent change.
		return items.get(items.size() - 1).getCreated();
	}

	private static Status getPreviousStatus(Issue issue) {
		ArrayList<ChangeHistoryItem> items = getChangeItems(issue, "status", null);
		if (items.isEmpty()) {
			return null;
		}
		Map<String, String> froms = items.get(items.size() - 1).getFroms();
		if (froms == null || froms.isEmpty()) {
			return null;
		}
		// The "from" map holds status id -> status text; the first entry's id is looked up first,
		// and its text is tried by name when the id no longer resolves.
		String statusId = froms.keySet().iterator().next();
		Status status = ComponentAccessor.getConstantsManager().getStatusObject(statusId);
		return status != null ? status : WorkflowToolbox.getStatusFromString(froms.get(statusId));
	}

	/**
	 * The transition being executed: transientVars hold its id ("actionId").
	 */
	private static ActionDescriptor getCurrentAction(Issue issue, Map<String, Object> transientVars) {
		if (transientVars == null || !(transientVars.get("actionId") instanceof Number) || issue == null) {
			return null;
		}
		JiraWorkflow workflow = ComponentAccessor.getWorkflowManager().getWorkflow(issue);
		// A transition id that the issue's workflow doesn't have gives null.
		return workflow.getDescriptor().getAction(((Number) transientVars.get("actionId")).intValue());
	}

	/**
	 * Names of the statuses the issue's current status leads to, or of the transitions leading
	 * there, separated by commas.
	 */
	private static String getAchievableStatusesOrTransitions(Issue issue, boolean statuses) {
		JiraWorkflow workflow = ComponentAccessor.getWorkflowManager().getWorkflow(issue);
		LinkedHashSet<String> names = new LinkedHashSet<String>();
		// Each action available from the current status is listed once; for statuses, an action
		// without target status counts as staying in the current one. The LinkedHashSet keeps the
		// first position of each name, giving for instance "In Progress, Done".
		for (ActionDescriptor action : WorkflowToolbox.getAllActionsForStatus(workflow, issue.getStatusObject())) {
			if (statuses) {
				Status target = WorkflowToolbox.getTargetStatus(action, workflow);
				names.add(target != null ? target.getName() : issue.getStatusObject().getName());
			} else {
				names.add(action.getName());
			}
		}
		return String.join(", ", names);
	}

	private static String versionsWithDetails(Collection<Version> versions) {
		ArrayList<String> details = new ArrayList<String>();
		// The date format is created per call and releases show their date as "yyyy-MM-dd"; a
		// released and archived version without date gives "2.0 (released, archived)".
		SimpleDateFormat dateFormat = new SimpleDateFormat(JQL_DATE_FORMAT);
		for (Version v : versions) {
			details.add(v.getName() + " (" + (v.isReleased() ? "released" : "unreleased") + (v.isArchived() ? ", archived" : "")
					+ (v.getReleaseDate() != null ? ", " + dateFormat.format(v.getReleaseDate()) : "") + ")");
		}
		return String.join(", ", details);
	}

	/**
	 * Issues linked to the issue in either direction (subtask links left out), plus, for the
	 * issue of the running transition, those being linked in its screen and the epic it sets.
	 */
	private static ArrayList<Issue> getLinkedIssues(Issue issue, Issue sesionIssue, Map<String, Object> transientVars) {
		ArrayList<Issue> output = new ArrayList<Issue>();
		// Only a stored issue has links in Jira; a new one skips straight to the transition
		// screen's links.
		if (issue.getId() != null) {
			IssueLinkManager issueLinkManager = ComponentAccessor.getIssueLinkManager();
			// Subtask links are dropped; outward links give their destination and inward links
			// their source, each issue once.
			for (IssueLink link : WorkflowToolbox.removeSubtaskLinks(issueLinkManager.getOutwardLinks(issue.getId()))) {
				addIssueOnce(output, link.getDestinationObject());
			}
			for (IssueLink link : WorkflowToolbox.removeSubtaskLinks(issueLinkManager.getInwardLinks(issue.getId()))) {
				addIssueOnce(output, link.getSourceObject());
			}
		}
		// Links typed in the running transition's screen, and the epic it sets, are not stored
		// yet, so they are added from the screen for the session issue only.
		if (isSesionIssue(issue, sesionIssue) && isEditedIssue(sesionIssue)) {
			TransitionsIssueLinks transitionsIssueLinks = new TransitionsIssueLinks(sesionIssue, transientVars);
			if (transitionsIssueLinks.getLinkedIssues() != null) {
				for (Issue linked : transitionsIssueLinks.getLinkedIssueObjetcs()) {
					addIssueOnce(output, linked);
				}
			}
			addIssueOnce(output, IssueLinkHelper.getEpicEditedInTransitionScreen(sesionIssue));
		}
		return output;
	}

	private static void addIssueOnce(ArrayList<Issue> issues, Issue issue) {
		// Deduplicated by key, as in issuesWithKeyOf.
		if (issue != null && issuesWithKeyOf(issues, issue).isEmpty()) {
			issues.add(issue);
		}
	}

	private static ArrayList<ApplicationUser> getWatchers(Issue issue) {
		// A new issue has no watchers.
		if (issue.getId() == null) {
			return new ArrayList<ApplicationUser>();
		}
		// The watcher manager takes a MutableIssue, so an immutable issue is loaded again by its
		// id.
		MutableIssue mutableIssue = (issue instanceof MutableIssue) ? (MutableIssue) issue : ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
		return new ArrayList<ApplicationUser>(ComponentAccessor.getComponent(WatcherManager.class).getWatchers(mutableIssue, Locale.getDefault()));
	}

	/**
	 * The value as text: "" for an existing field without value, null when the field doesn't
	 * exist. Numbers lose a ".0" ending, dates take the user's date picker formats, users and groups
	 * give their names, options their values, Jira objects their names, issues their keys and
	 * multi-valued fields their items separated by ", " (labels by a space).
	 */
	public String getStringValue(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		return getStringValue(issueToBeRead, mode, sesionIssue, transientVars, false);
	}

	/**
	 * As getStringValue, with dates written the way JQL takes them ("yyyy-MM-dd", "yyyy-MM-dd HH:mm").
	 */
	public String getStringValueForJQL(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) {
		return getStringValue(issueToBeRead, mode, sesionIssue, transientVars, true);
	}

	private String getStringValue(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars, boolean forJQL) {
		if (!exists()) {
			return null;
		}
		Issue issue = getRefinedIssue(issueToBeRead);
		// A parent field without parent, or a null issue, skips these special readers and goes to
		// valueToString below.
		if (isCustomField() && issue != null) {
			CustomField cf = getCustomField();
			// The toolbox's own calculated text fields compute their text themselves; an empty one
			// gives "".
			if (cf.getCustomFieldType() instanceof JWTCustomField && getType() == GeneralizedFieldManager.TYPE_String) {
				String output = ((JWTCustomField) cf.getCustomFieldType()).getStringValue(issue, cf);
				return output != null ? output : "";
			} else if (InsightSupport.isReadableField(this)) {
				// Third-party readable fields format their own values.
				return InsightSupport.getStringValue(getValue(issueToBeRead, mode, sesionIssue, transientVars));
			}
		}
		// Dates are formatted for the refined issue, or for the session issue when there is none,
		// for instance for the current date-time.
		return valueToString(getValue(issueToBeRead, mode, sesionIssue, transientVars), getType(), issue != null ? issue : sesionIssue, forJQL);
	}

	private static String valueToString(Object value, int type, Issue issue, boolean forJQL) {
		// An existing field without value gives "", unlike the null of a field that doesn't exist.
		if (value == null) {
			return "";
		} else if (value instanceof String) {
			return (String) value;
		} else if (value instanceof Number) {
			return StringToolbox.doubleToString(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			return dateToString((Date) value, type, issue, forJQL);
		} else if (value instanceof Map) {
			ArrayList<String> levels = new ArrayList<String>();
			Map<?, ?> cascadingValue = (Map<?, ?>) value;
			// Parent level first, then the child: a value with only a parent A gives "A", with
			// child B "A, B".
			for (Object level : new Object[] { CascadingSelectCFType.PARENT_KEY, "1" }) {
				if (cascadingValue.get(level) != null) {
					levels.add(valueToString(cascadingValue.get(level), type, issue, forJQL));
				}
			}
			return String.join(", ", levels);
		} else if (value instanceof Collection) {
			ArrayList<String> items = new ArrayList<String>();
			for (Object item : (Collection<?>) value) {
				String s = valueToString(item, type, issue, forJQL);
				// In multi-level cascading values an unselected level reads "Any" and is left out
				// of the text.
				if (!(type == GeneralizedFieldManager.TYPE_MultiLevelCascading && s.equals(ANY_OPTION_VALUE))) {
					items.add(s);
				}
			}
			if (type == GeneralizedFieldManager.TYPE_Labels) {
				// Labels are sorted and joined by a space: {b, a} gives "a b".
				Collections.sort(items);
				return String.join(" ", items);
			}
			return String.join(", ", items);
		}
		return objectName(value);
	}

	/**
	 * The text a single Jira object of a field value stands for.
	 */
	private static String objectName(Object value) {
		// Users give their user name, projects and issues their key, attachments their file name;
		// any other object its toString.
		if (value instanceof ApplicationUser) {
			return ((ApplicationUser) value).getName();
		} else if (value instanceof Group) {
			return ((Group) value).getName();
		} else if (value instanceof Option) {
			return ((Option) value).getValue();
		} else if (value instanceof Status) {
			return ((Status) value).getName();
		} else if (value instanceof Priority) {
			return ((Priority) value).getName();
		} else if (value instanceof Resolution) {
			return ((Resolution) value).getName();
		} else if (value instanceof IssueType) {
			return ((IssueType) value).getName();
		} else if (value instanceof IssueSecurityLevel) {
			return ((IssueSecurityLevel) value).getName();
		} else if (value instanceof Project) {
			return ((Project) value).getKey();
		} else if (value instanceof Version) {
			return ((Version) value).getName();
		} else if (value instanceof ProjectComponent) {
			return ((ProjectComponent) value).getName();
		} else if (value instanceof Issue) {
			return ((Issue) value).getKey();
		} else if (value instanceof GeneralizedAttachment) {
			return ((GeneralizedAttachment) value).getFileName();
		} else if (value instanceof Label) {
			return ((Label) value).getLabel();
		}
		return value.toString();
	}

	private static String dateToString(Date date, int type, Issue issue, boolean forJQL) {
		if (forJQL) {
			// A date-only value is formatted without a time zone, while a date-time is shifted to
			// the user's local time zone.
			SimpleDateFormat format = new SimpleDateFormat(type == GeneralizedFieldManager.TYPE_Date ? JQL_DATE_FORMAT : JQL_DATE_TIME_FORMAT);
			if (type != GeneralizedFieldManager.TYPE_Date) {
				format.setTimeZone(WorkflowToolbox.getTimeZone("USER_LOCAL", issue));
			}
			return format.format(date);
		}
		// A plain Date is wrapped in a Timestamp for the formatter WorkflowToolbox chooses for the
		// type and issue.
		return WorkflowToolbox.getSuitableDateTimeFormatter(type, issue).format(date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime()));
	}

	/**
	 * The value as a number: numbers as they are, dates in milliseconds since the epoch, the
	 * priority as its position among the issue's priorities (0 the highest), and texts that hold a
	 * number. Null for an empty field and for values of other kinds.
	 */
	public Double getDoubleValue(Issue issueToBeRead, int mode, Issue sesionIssue) {
		// No transient variables are passed, so values that come from the running transition read
		// as without it.
		return toNumber(getValue(issueToBeRead, mode, sesionIssue, null), getRefinedIssue(issueToBeRead));
	}

	/**
	 * A value as getDoubleValue gives it: toDouble, and a priority as its position among those of
	 * the issue.
	 */
	private static Double toNumber(Object value, Issue issue) {
		if (value instanceof Priority) {
			return priorityToNumber((Priority) value, issue);
		}
		return toDouble(value);
	}

	/**
	 * Position of the priority among those of the issue, as WorkflowToolbox.getPriorityFromNumber
	 * reads it back.
	 */
	private static Double priorityToNumber(Priority priority, Issue issue) {
		// The issue's own priority list is used, so the same priority can get another number in
		// another project; the first one gives 0.0, one not in the list null.
		Collection<Priority> priorities = JIRACompatibilityHelper.getPriorities(issue);
		if (priorities != null) {
			int i = 0;
			for (Priority p : priorities) {
				if (p.equals(priority)) {
					return Double.valueOf(i);
				}
				i++;
			}
		}
		return null;
	}

	/**
	 * One level of a cascading (0 parent, 1 child) or multi-level cascading select, "" when that
	 * level is not set. Throws WorkflowException for fields without levels and
	 * IndexOutOfBoundsException for an index the field doesn't have.
	 */
	public String getIndexedValue(Issue issueToBeRead, int index, int mode, Issue sesionIssue) throws WorkflowException {
		// Fields that don't exist or have no levels throw WorkflowException, while a bad index
		// throws IndexOutOfBoundsException: index 2 on a cascading select fails since 1 is its
		// maximum.
		if (!exists()) {
			throw new WorkflowException("Field " + getIdAsString() + " doesn't exist.");
		}
		if (maximumAdmittedIndex() == 0) {
			throw new WorkflowException("Field \"" + getName() + "\" of type " + getTypeName() + " doesn't support indexed values.");
		}
		if (index < 0 || index > maximumAdmittedIndex()) {
			throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for field \"" + getName() + "\". Valid index values are in {0, " + maximumAdmittedIndex() + "}.");
		}
		// Transient variables are not passed, as in getDoubleValue.
		return levelOf(getValue(issueToBeRead, mode, sesionIssue, null), index);
	}

	/**
	 * Text of a level of a cascading or multi-level cascading value.
	 */
	private static String levelOf(Object value, int index) {
		Object option = null;
		if (value instanceof Map) {
			// Level 0 is under PARENT_KEY and level i under the text of i, so index 1 reads key
			// "1".
			option = ((Map<?, ?>) value).get(index == 0 ? CascadingSelectCFType.PARENT_KEY : Integer.toString(index));
		} else if (value instanceof List) {
			List<?> levels = (List<?>) value;
			// A multi-level list shorter than the index gives "" for the missing level.
			option = index < levels.size() ? levels.get(index) : null;
		}
		if (option == null) {
			return "";
		}
		String output = objectName(option);
		// "Any" is blanked only for multi-level lists, not for a cascading map.
		return output.equals(ANY_OPTION_VALUE) && value instanceof List ? "" : output;
	}

	/**
	 * Each item of the value as text (a single value gives one item, an empty field none).
	 */
	public ArrayList<String> getValueAsStringCollection(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		ArrayList<String> output = new ArrayList<String>();
		Object value = getValue(issueToBeRead, mode, sesionIssue, transientVars);
		Issue issue = getRefinedIssue(issueToBeRead);
		// Third-party readable fields skip this branch and are split from their text below; empty
		// item texts are not counted.
		if (value instanceof Collection && !InsightSupport.isReadableField(this)) {
			for (Object item : (Collection<?>) value) {
				String s = valueToString(item, getType(), issue, false);
				if (!s.isEmpty() && !(getType() == GeneralizedFieldManager.TYPE_MultiLevelCascading && s.equals(ANY_OPTION_VALUE))) {
					output.add(s);
				}
			}
			if (getType() == GeneralizedFieldManager.TYPE_Labels) {
				Collections.sort(output);
			}
		} else if (value instanceof Map) {
			// A cascading map gives its set levels in order, for instance "A", "B".
			for (int i = 0; i <= maximumAdmittedIndex(); i++) {
				String s = levelOf(value, i);
				if (!s.isEmpty()) {
					output.add(s);
				}
			}
		} else {
			// Single values become one item; a third-party readable field's text is split on
			// commas.
			String s = getStringValue(issueToBeRead, mode, sesionIssue, transientVars);
			if (s != null && !s.isEmpty()) {
				if (InsightSupport.isReadableField(this)) {
					output.addAll(StringToolbox.getTokens(s, ","));
				} else {
					output.add(s);
				}
			}
		}
		return output;
	}

	/**
	 * Number of items the field holds: the size of a multi-valued field, the levels set of a
	 * cascading select, 1 for any other field with a value and 0 for an empty one.
	 */
	public int getSelectedItems(Issue issueToBeRead, int mode, Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		// Counts what getValueAsStringCollection lists, so empty items and "Any" levels don't
		// count.
		return getValueAsStringCollection(issueToBeRead, mode, sesionIssue, transientVars).size();
	}

	/**
	 * The items the field can take in the issue: option values (for cascading selects, the options
	 * under the comma-separated path of parent options), and the names of the versions,
	 * components, priorities, resolutions, issue types, statuses, security levels, users, groups
	 * or projects it can take. Disabled options and archived versions are only listed with
	 * allOptions.
	 */
	public ArrayList<String> getAvailableItems(Issue issue, ApplicationUser user, String path, boolean allOptions) throws WorkflowException {
		ArrayList<String> output = new ArrayList<String>();
		Issue refinedIssue = getRefinedIssue(issue);
		// Unknown fields, and parent fields of issues without parent, have no items.
		if (!exists() || refinedIssue == null) {
			return output;
		}
		if (isCustomField() && InsightSupport.isSettableField(this)) {
			return new InsightSupport(this, refinedIssue).getAvailableItems();
		}
		switch (getType()) {
			case GeneralizedFieldManager.TYPE_Select:
			case GeneralizedFieldManager.TYPE_MultiSelect:
			case GeneralizedFieldManager.TYPE_CascadingSelect:
			case GeneralizedFieldManager.TYPE_MultiLevelCascading:
			case GeneralizedFieldManager.TYPE_CheckList:
				// For cascading selects path names the parent options, so "A" lists A's children;
				// an empty path lists the root options.
				for (Option o : getOptionsAtPath(refinedIssue, path)) {
					if (allOptions || !Boolean.TRUE.equals(o.getDisabled())) {
						output.add(o.getValue());
					}
				}
				break;
			case GeneralizedFieldManager.TYPE_Version:
			case GeneralizedFieldManager.TYPE_Versions:
				// Versions of the issue's project; archived ones are listed only with allOptions.
				for (Version v : refinedIssue.getProjectObject().getVersions()) {
					if (allOptions || !v.isArchived()) {
						output.add(v.getName());
					}
				}
				break;
			case GeneralizedFieldManager.TYPE_Components:
				for (ProjectComponent c : refinedIssue.getProjectObject().getProjectComponents()) {
					output.add(c.getName());
				}
				break;
			case GeneralizedFieldManager.TYPE_Priority:
				// Priorities come from the issue's priority list, not from every priority Jira
				// has.
				for (Priority p : JIRACompatibilityHelper.getPriorities(refinedIssue)) {
					output.add(p.getName());
				}
				break;
			case GeneralizedFieldManager.TYPE_Resolution:
				// Resolutions and issue types are listed globally, not per project.
				for (Resolution r : ComponentAccessor.getConstantsManager().getResolutionObjects()) {
					output.add(r.getName());
				}
				break;
			case GeneralizedFieldManager.TYPE_IssueType:
				for (IssueType t : ComponentAccessor.getConstantsManager().getAllIssueTypeObjects()) {
					output.add(t.getName());
				}
				break;
			case GeneralizedFieldManager.TYPE_Status:
				// Statuses of the issue's workflow, not all statuses.
				for (Status s : ComponentAccessor.getWorkflowManager().getWorkflow(refinedIssue).getLinkedStatusObjects()) {
					output.add(s.getName());
				}
				break;
			case GeneralizedFieldManager.TYPE_SecurityLevel: {
				// Security levels of the project that the given user can see; none gives an empty
				// list.
				Collection<IssueSecurityLevel> levels = JIRACompatibilityHelper.getUsersSecurityLevels(ComponentAccessor.getComponent(IssueSecurityLevelManager.class), refinedIssue.getProjectObject(), user);
				if (levels != null) {
					for (IssueSecurityLevel l : levels) {
						output.add(l.getName());
					}
				}
				break;
			}
			case GeneralizedFieldManager.TYPE_User:
			case GeneralizedFieldManager.TYPE_MultiUser:
				// Every active user of Jira; every group in the case below.
				for (ApplicationUser u : UsersHelper.getAllActiveUsers()) {
					output.add(u.getName());
				}
				break;
			case GeneralizedFieldManager.TYPE_Group:
			case GeneralizedFieldManager.TYPE_MultiGroup:
				for (Group g : ComponentAccessor.getGroupManager().getAllGroups()) {
					output.add(g.getName());
				}
				break;
			case GeneralizedFieldManager.TYPE_Project:
				for (Project p : ComponentAccessor.getProjectManager().getProjectObjects()) {
					output.add(p.getKey());
				}
				break;
			default:
				break;
		}
		return output;
	}

	/**
	 * Options of the field's configuration for the issue under the path of option values (comma
	 * separated, "\," for a comma within a value); the root options for an empty path.
	 */
	private List<Option> getOptionsAtPath(Issue issue, String path) {
		// The field configuration relevant for the issue's context; a field without one there
		// offers no options.
		FieldConfig fieldConfig = getCustomField().getRelevantConfig(issue);
		if (fieldConfig == null) {
			return new ArrayList<Option>();
		}
		Options options = ComponentAccessor.getComponent(OptionsManager.class).getOptions(fieldConfig);
		List<Option> level = options != null ? options.getRootOptions() : new ArrayList<Option>();
		// Each step goes one level down: "A, B" lists the children of B under A; an unknown step
		// gives an empty list.
		for (String step : StringToolbox.getTokens(path, ",")) {
			Option found = findOption(level, step);
			if (found == null) {
				return new ArrayList<Option>();
			}
			level = found.getChildOptions();
		}
		return level;
	}

	private static Option findOption(Collection<Option> options, String value) {
		if (options != null && value != null) {
			for (Option o : options) {
				// An exact match on the trimmed value wins first; otherwise a case-insensitive
				// match on both trimmed texts: " major " finds "Major".
				if (o.getValue().equals(value.trim())) {
					return o;
				}
			}
			for (Option o : options) {
				if (o.getValue().trim().equalsIgnoreCase(value.trim())) {
					return o;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// History and changes in the transition
	// ---------------------------------------------------------------------------------------------

	/**
	 * The values the field had before each change Jira recorded, oldest first, followed by the
	 * stored value when the running transition is changing it. So the last item is the previous
	 * value.
	 */
	public ArrayList<String> getStringValueHistory(Issue issueToBeRead, Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		ArrayList<String> output = new ArrayList<String>();
		for (Object value : getValueHistory(issueToBeRead, sesionIssue, transientVars)) {
			// History entries that are already texts are kept; objects are formatted as
			// getStringValue would.
			output.add(value instanceof String ? (String) value : valueToString(value, getType(), getRefinedIssue(issueToBeRead), false));
		}
		return output;
	}

	/**
	 * As getStringValueHistory, one level of a cascading select per change.
	 */
	public ArrayList<String> getIndexedValueHistory(Issue issueToBeRead, Issue sesionIssue, int index, Map<String, Object> transientVars) throws WorkflowException {
		// Only cascading kinds have levels; for others this throws before reading any history.
		if (maximumAdmittedIndex() == 0) {
			throw new WorkflowException("Field \"" + getName() + "\" doesn't support indexed values.");
		}
		ArrayList<String> output = new ArrayList<String>();
		for (Object value : getValueHistory(issueToBeRead, sesionIssue, transientVars)) {
			if (value instanceof String) {
				// History texts are split into levels by historyLevels; a missing level gives "".
				List<String> levels = historyLevels((String) value);
				output.add(index < levels.size() ? levels.get(index) : "");
			} else {
				output.add(levelOf(value, index));
			}
		}
		return output;
	}

	/**
	 * As getStringValueHistory, as numbers (see getDoubleValue); values that are no number are
	 * left out.
	 */
	public ArrayList<Double> getNumericValueHistory(Issue issueToBeRead, Issue sesionIssue, int mode, Map<String, Object> transientVars) throws WorkflowException {
		ArrayList<Double> output = new ArrayList<Double>();
		Issue issue = getRefinedIssue(issueToBeRead);
		for (Object value : getValueHistory(issueToBeRead, sesionIssue, transientVars)) {
			// Priorities become their positions and history numbers are parsed from their texts;
			// entries that are no number are dropped.
			Double d = toNumber(value, issue);
			if (d != null) {
				output.add(d);
			}
		}
		return output;
	}

	/**
	 * Earlier values, oldest first, as objects of the field's kind where the history allows it
	 * (numbers, dates, users, priorities) and as the history's texts otherwise.
	 */
	private ArrayList<Object> getValueHistory(Issue issueToBeRead, Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		ArrayList<Object> output = new ArrayList<Object>();
		// Fields whose history Jira doesn't keep throw instead of giving an empty list.
		if (!supportsHistoricValues()) {
			throw new WorkflowException("Field \"" + getName() + "\" doesn't keep historic values.");
		}
		Issue issue = getRefinedIssue(issueToBeRead);
		if (issue == null) {
			return output;
		}
		// Custom fields appear in the history under their display name; system fields under their
		// historyFieldNames entry, null where the Jira id alone matches.
		String historyName = isCustomField() ? getCustomField().getName() : historyFieldNames.get(getIssueId());
		for (ChangeHistoryItem item : getChangeItems(issue, getJiraFieldId(), historyName)) {
			// The "from" side of each change is the value before it, so the list ends with the
			// value before the last recorded change.
			output.add(historyEntryToValue(item.getFroms()));
		}
		// The running transition's change is not in the history yet, so the stored value, the one
		// before this transition, is added at the end.
		if (isSesionIssue(issue, sesionIssue) && issue.getId() != null && hasChangedInTransition(issue, transientVars)) {
			Issue storedIssue = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
			// Identity check: when the issue manager returns the very instance being read, there
			// is no separate stored copy to compare.
			if (storedIssue != null && storedIssue != issue) {
				Object storedValue = getValue(storedIssue, 1, storedIssue, null);
				// Collections and maps are turned into text to match the texts the history gives.
				output.add(storedValue instanceof Collection || storedValue instanceof Map ? valueToString(storedValue, getType(), storedIssue, false) : storedValue);
			}
		}
		return output;
	}

	/**
	 * A "from" entry of a change item (Jira's ids of the values -> their texts) as a value.
	 */
	private Object historyEntryToValue(Map<String, String> entry) {
		if (entry == null || entry.isEmpty()) {
			// An empty entry means the field had no value before that change.
			return "";
		}
		int type = getType();
		long issueId = getIssueId();
		if (type == GeneralizedFieldManager.TYPE_User || type == GeneralizedFieldManager.TYPE_MultiUser) {
			ArrayList<String> names = new ArrayList<String>();
			for (Map.Entry<String, String> e : entry.entrySet()) {
				ApplicationUser user = e.getKey() != null ? ComponentAccessor.getUserManager().getUserByKey(e.getKey()) : null;
				names.add(user != null ? user.getName() : (e.getKey() != null ? e.getKey() : e.getValue()));
			}
			// History entries of users hold user keys; a single user is given back as the user,
			// several as their names joined by ", ".
			return type == GeneralizedFieldManager.TYPE_User && names.size() == 1 ? ComponentAccessor.getUserManager().getUserByName(names.get(0)) : String.join(", ", names);
		}
		String key = entry.keySet().iterator().next();
		String text = entry.get(key);
		// The id side is preferred and the text side is used when it is empty.
		String raw = (key != null && !key.isEmpty()) ? key : text;
		if (issueId == GeneralizedFieldManager.ID_Original_estimate || issueId == GeneralizedFieldManager.ID_Estimated || issueId == GeneralizedFieldManager.ID_Time_spent) {
			try {
				// Time tracking history is kept in seconds: "3600" gives 60.0 minutes; a text that
				// is no number gives "".
				return Double.valueOf(Double.parseDouble(raw.trim()) / 60);
			} catch (NumberFormatException e) {
				return "";
			}
		} else if (type == GeneralizedFieldManager.TYPE_Number) {
			return raw;
		} else if (type == GeneralizedFieldManager.TYPE_Date || type == GeneralizedFieldManager.TYPE_DateTime) {
			Timestamp date = parseHistoryDate(text != null ? text : raw);
			return date != null ? date : raw;
		} else if (type == GeneralizedFieldManager.TYPE_Priority) {
			Priority priority = ComponentAccessor.getConstantsManager().getPriorityObject(key);
			// A priority is found by its id, falling back to the history text when it no longer
			// exists.
			return priority != null ? priority : text;
		}
		ArrayList<String> texts = new ArrayList<String>();
		for (Map.Entry<String, String> e : entry.entrySet()) {
			texts.add(e.getValue() != null ? e.getValue() : e.getKey());
		}
		// Other fields give their history texts, each entry's id where it has no text, joined by
		// ", ".
		return String.join(", ", texts);
	}

	private static Timestamp parseHistoryDate(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		try {
			// Timestamp.valueOf takes "yyyy-MM-dd HH:mm:ss" with optional fractions.
			return Timestamp.valueOf(s.trim());
		} catch (IllegalArgumentException e) {
			// Not in "yyyy-MM-dd HH:mm:ss[.f]" form
		}
		// The date-time pattern is tried first because parse accepts a leading match and would
		// read "yyyy-MM-dd HH:mm" texts as bare dates, losing the time.
		for (String pattern : new String[] { JQL_DATE_TIME_FORMAT, JQL_DATE_FORMAT }) {
			try {
				return new Timestamp(new SimpleDateFormat(pattern).parse(s.trim()).getTime());
			} catch (ParseException e) {
				// Next pattern
			}
		}
		return null;
	}

	/**
	 * Levels of a cascading select's text in the change history: Jira writes "Parent values:
	 * A(10000)Level 1 values: B(10001)"; other texts are read as "A, B" or "A - B".
	 */
	private static List<String> historyLevels(String s) {
		ArrayList<String> output = new ArrayList<String>();
		// The reluctant group stops at the first "(digits)", so each level's value is read without
		// its option id.
		Matcher m = Pattern.compile("(?:Parent|Level \\d+) values: (.*?)\\(\\d+\\)").matcher(s);
		while (m.find()) {
			output.add(m.group(1));
		}
		if (output.isEmpty()) {
			// Texts without the level labels are split on commas.
			output.addAll(StringToolbox.getTokens(s, ","));
		}
		if (output.size() == 1 && output.get(0).contains(" - ")) {
			// A single token holding " - " is split there: "A - B" gives "A" and "B".
			output = new ArrayList<String>(Arrays.asList(output.get(0).split(" - ")));
		}
		return output;
	}

	/**
	 * Whether the running transition changes the field in the issue: its screen has modified it,
	 * or its value differs from the stored one. An issue being created changes every field it
	 * gives a value.
	 */
	public boolean hasChangedInTransition(Issue sesionIssue, Map<String, Object> transientVars) throws WorkflowException {
		if (!supportsHasChangedInTransition() || sesionIssue == null) {
			return false;
		}
		long issueId = getIssueId();
		if (!isCustomField()) {
			// These three pseudo-fields have no stored value to compare, so each reads the running
			// transition directly.
			if (issueId == GeneralizedFieldManager.ID_Transition_comment) {
				String comment = JWTCommentHelper.getTransitionsComment(transientVars);
				return comment != null && !comment.trim().isEmpty();
			} else if (issueId == GeneralizedFieldManager.ID_Work_logged_in_transition) {
				if (!isEditedIssue(sesionIssue)) {
					return false;
				}
				Long workLogged = new TransitionsWorkLog(sesionIssue, transientVars).getWorkLogged();
				return workLogged != null && workLogged > 0;
			} else if (issueId == GeneralizedFieldManager.ID_Linked_issues) {
				if (!isEditedIssue(sesionIssue)) {
					return false;
				}
				Collection<String> linkedIssues = new TransitionsIssueLinks(sesionIssue, transientVars).getLinkedIssues();
				return linkedIssues != null && !linkedIssues.isEmpty();
			}
		}
		// A change the screen recorded wins: the field changed when its old and new values give
		// different texts.
		ModifiedValue modifiedValue = getModifiedValue(sesionIssue, transientVars);
		if (modifiedValue != null) {
			return !valueToString(modifiedValue.getOldValue(), getType(), sesionIssue, false).equals(valueToString(modifiedValue.getNewValue(), getType(), sesionIssue, false));
		}
		// Mode 2 reads the value as it stands in the running transition.
		String currentValue = getStringValue(sesionIssue, 2, sesionIssue, transientVars);
		if (sesionIssue.getId() == null) {
			// An issue being created changes every field it gives a non-empty value.
			return currentValue != null && !currentValue.isEmpty();
		}
		Issue storedIssue = ComponentAccessor.getIssueManager().getIssueObject(sesionIssue.getId());
		// Without a separate stored copy there is nothing to compare, so the field counts as
		// unchanged.
		if (storedIssue == null || storedIssue == sesionIssue) {
			return false;
		}
		String storedValue = getStringValue(storedIssue, 1, storedIssue, null);
		// The stored issue is read in mode 1 without transient variables, as saved before the
		// transition.
		return currentValue != null && !currentValue.equals(storedValue);
	}

	/**
	 * Whether the running transition changes the given level of a cascading select.
	 */
	public boolean hasChangedIndexValueInTransition(Issue issue, int index, int mode, Issue sesionIssue) throws WorkflowException {
		if (!supportsHasChangedInTransition() || !isIndexable() || issue == null) {
			return false;
		}
		// Indexed reads throw for non-indexable fields, but those were already turned away above.
		String currentValue = getIndexedValue(issue, index, mode, sesionIssue);
		// Transient variables are not passed, so only changes EphemeralStoreAccesor finds without
		// them count.
		ModifiedValue modifiedValue = getModifiedValue(issue, null);
		if (modifiedValue != null) {
			Object oldValue = modifiedValue.getOldValue();
			// The old value of a screen change is read at the same level with levelOf.
			return !currentValue.equals(levelOf(oldValue, index));
		}
		if (issue.getId() == null) {
			return !currentValue.isEmpty();
		}
		Issue storedIssue = ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
		if (storedIssue == null || storedIssue == issue) {
			return false;
		}
		return !currentValue.equals(getIndexedValue(storedIssue, index, 1, storedIssue));
	}

	/**
	 * The change the transition screen made to the field in the issue, if any.
	 */
	private ModifiedValue getModifiedValue(Issue issue, Map<String, Object> transientVars) {
		String jiraFieldId = getJiraFieldId();
		if (jiraFieldId == null || !isEditedIssue(issue)) {
			return null;
		}
		// Changes are keyed by Jira's field id, so only fields with one can have a modified value.
		Map<String, ModifiedValue> modifiedValues = EphemeralStoreAccesor.getModifiedValues((MutableIssue) issue, transientVars);
		return modifiedValues != null ? modifiedValues.get(jiraFieldId) : null;
	}

	// ---------------------------------------------------------------------------------------------
	// Writing
	// ---------------------------------------------------------------------------------------------

	public void setValue(Issue sesionIssue, Object value, Issue issueToBeWritten, ApplicationUser user, int mode, Map<String, Object> transientVars) {
		// Writes without sending notifications.
		setValue(sesionIssue, value, issueToBeWritten, user, mode, false, transientVars);
	}

	/**
	 * Writes as the user of the session issue (UsersHelper.getResilientLoggedUser).
	 */
	public void setValue(Issue sesionIssue, Object value, Issue issueToBeWritten, int mode, Map<String, Object> transientVars) {
		setValue(sesionIssue, value, issueToBeWritten, null, mode, false, transientVars);
	}

	/**
	 * Writes the value into the field of issueToBeWritten (of its parent for parent fields). The
	 * value may be of the kind getValue returns, a text (multi-valued fields take "A, B", and
	 * fragments starting with "+" or "-" add or remove items: "+C, -A"; labels are separated by
	 * spaces; a cascading select takes "Parent, Child" with "\," for a comma in a value), a number
	 * or another GeneralizedField, whose value in the session issue is written. A null, blank or
	 * empty value clears the field.
	 * <br><br>
	 * An issue still being created and the issue of the running transition are only changed in
	 * memory, since Jira stores them; any other issue is stored at once, sending notifications
	 * when asked. Statuses and transitions go to IssueTransitionManager, ephemeral fields to
	 * EphemeralStoreAccesor, and comments, attachments, watchers and work logs are added to stored
	 * issues only. Nothing is thrown: a value that can't be written is logged.
	 */
	public void setValue(Issue sesionIssue, Object value, Issue issueToBeWritten, ApplicationUser user, int mode, boolean sendNotifications, Map<String, Object> transientVars) {
		// The checks run in this order and each stops with a logged message: unknown field, field
		// that can't be written, no issue.
		if (!exists()) {
			log.error("*** FIELD " + getIdAsString() + " DOESN'T EXIST, SO IT CAN'T BE WRITTEN.");
			return;
		}
		if (!isWritable()) {
			log.error("*** FIELD \"" + getName() + "\" CAN'T BE WRITTEN.");
			return;
		}
		if (issueToBeWritten == null) {
			log.error("*** FIELD \"" + getName() + "\" CAN'T BE WRITTEN IN A NULL ISSUE.");
			return;
		}
		if (value instanceof GeneralizedField) {
			// A GeneralizedField value is read from the session issue, not from the issue being
			// written.
			value = ((GeneralizedField) value).getValue(sesionIssue, mode, sesionIssue, transientVars);
		}
		Issue refinedIssue = getRefinedIssue(issueToBeWritten);
		if (refinedIssue == null) {
			// A parent field of an issue that is not a subtask has nowhere to write.
			log.warn("*** FIELD \"" + getName() + "\" CAN'T BE WRITTEN SINCE ISSUE " + issueToBeWritten.getKey() + " HAS NO PARENT.");
			return;
		}
		// Without a given user the write runs as the logged-in user of the session issue.
		ApplicationUser actingUser = (user != null ? user : UsersHelper.getResilientLoggedUser(sesionIssue));

		try {
			long issueId = getIssueId();
			// Ephemerals are checked first, since they are neither stored nor actions.
			if (isEphemeral()) {
				EphemeralStoreAccesor.putEphemeralField(toEphemeralValue(value), this, refinedIssue);
			} else if (!isCustomField() && (issueId == GeneralizedFieldManager.ID_Issue_status || issueId == GeneralizedFieldManager.ID_Issue_status_delayed_writing
					|| issueId == GeneralizedFieldManager.ID_Execute_transition || issueId == GeneralizedFieldManager.ID_Execute_transition_delayed_execution)) {
				Object transitionValue = value;
				if (value instanceof String && (issueId == GeneralizedFieldManager.ID_Issue_status || issueId == GeneralizedFieldManager.ID_Issue_status_delayed_writing)) {
					// A status text is resolved here, since IssueTransitionManager takes the
					// status object; a transition value is passed as given.
					transitionValue = WorkflowToolbox.getStatusFromString(((String) value).trim());
				}
				IssueTransitionManager.pushNewAssignment(this, transitionValue, sesionIssue, issueToBeWritten, refinedIssue, actingUser, null, TransitionOptions.defaults());
			} else if (!isCustomField() && isActionOnStoredIssue(issueId)) {
				// Comments, attachments, watchers and work logs need the issue to be stored
				// already.
				if (refinedIssue.getId() == null) {
					log.warn("*** FIELD \"" + getName() + "\" CAN'T BE WRITTEN UNTIL ISSUE " + refinedIssue + " IS CREATED.");
				} else {
					executeActionOnStoredIssue(issueId, value, refinedIssue, actingUser, mode, sesionIssue, sendNotifications, transientVars);
				}
			} else {
				writeFieldValue(value, issueToBeWritten, refinedIssue, actingUser, mode, sesionIssue, sendNotifications, transientVars);
			}
		} catch (IllegalArgumentException e) {
			log.error("*** FIELD \"" + getName() + "\" OF ISSUE " + refinedIssue.getKey() + " HAS NOT BEEN WRITTEN: " + e.getMessage());
		} catch (RuntimeException e) {
			log.error("*** UNEXPECTED ERROR WHILE WRITING VALUE \"" + value + "\" INTO FIELD \"" + getName() + "\" OF ISSUE " + refinedIssue.getKey() + ": " + e, e);
		}
	}

	/**
	 * The issue ids that can be written (GeneralizedFieldManager.getWritableGeneralizedFieldObjects
	 * and the ephemeral string H) and the custom fields that are not read-only.
	 */
	private boolean isWritable() {
		// Custom fields are writable unless GeneralizedFieldManager calls them read-only.
		if (isCustomField()) {
			return !GeneralizedFieldManager.isReadOnlyCustomField(getCustomField());
		}
		// getIssueId makes the parent twin of a writable field writable as well.
		return writableIds.contains(getIssueId());
	}

	private boolean isActionOnStoredIssue(long issueId) {
		// Watchers and the last comment are fields that can be read, but Jira keeps them apart
		// from the issue, so they are written as actions.
		return issueId == GeneralizedFieldManager.ID_New_comment || issueId == GeneralizedFieldManager.ID_New_comment_with_notifications
				|| issueId == GeneralizedFieldManager.ID_Last_comment || issueId == GeneralizedFieldManager.ID_Last_comment_visibility
				|| issueId == GeneralizedFieldManager.ID_Attachments_add || issueId == GeneralizedFieldManager.ID_Attachments_replace
				|| issueId == GeneralizedFieldManager.ID_Watchers || issueId == GeneralizedFieldManager.ID_New_watchers
				|| issueId == GeneralizedFieldManager.ID_Add_time_spent;
	}

	private Object toEphemeralValue(Object value) {
		// A numeric ephemeral takes the number of the value, or null when it has none.
		if (isNumericEphemeral()) {
			return toDouble(value);
		}
		if (value instanceof String || value == null) {
			return value;
		}
		// Other values become their text; TYPE_String joins items with ", " even for labels.
		return valueToString(value, GeneralizedFieldManager.TYPE_String, null, false);
	}

	private static Double toDouble(Object value) {
		// Dates become their milliseconds; a trimmed text such as " 3.5 " gives 3.5 and "abc"
		// gives null.
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof Date) {
			return Double.valueOf(((Date) value).getTime());
		} else if (value instanceof String && !((String) value).trim().isEmpty()) {
			try {
				return Double.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				log.debug("*** \"" + value + "\" IS NOT A NUMBER.");
			}
		}
		return null;
	}

	/**
	 * Comments, attachments, watchers and work logs, which Jira keeps apart from the issue.
	 */
	@SuppressWarnings("unchecked")
	private void executeActionOnStoredIssue(long issueId, Object value, Issue issue, ApplicationUser user, int mode, Issue sesionIssue, boolean sendNotifications, Map<String, Object> transientVars) {
		// Comment and work log calls take a MutableIssue, so an immutable issue is loaded by id.
		MutableIssue mutableIssue = (issue instanceof MutableIssue) ? (MutableIssue) issue : ComponentAccessor.getIssueManager().getIssueObject(issue.getId());
		CommentManager commentManager = ComponentAccessor.getCommentManager();

		if (issueId == GeneralizedFieldManager.ID_New_comment || issueId == GeneralizedFieldManager.ID_New_comment_with_notifications) {
			String text = valueToString(value, GeneralizedFieldManager.TYPE_String, issue, false);
			// Blank texts create no comment; the variant with notifications passes true to the
			// comment manager.
			if (!text.trim().isEmpty()) {
				commentManager.create(mutableIssue, user, text, issueId == GeneralizedFieldManager.ID_New_comment_with_notifications);
			}

		} else if (issueId == GeneralizedFieldManager.ID_Last_comment) {
			String text = valueToString(value, GeneralizedFieldManager.TYPE_String, issue, false);
			List<Comment> comments = commentManager.getComments(issue);
			// With no comments a non-blank text creates the first one; otherwise the last
			// comment's body is replaced, even with a blank text.
			if (comments.isEmpty()) {
				if (!text.trim().isEmpty()) {
					commentManager.create(mutableIssue, user, text, sendNotifications);
				}
			} else {
				MutableComment comment = commentManager.getMutableComment(comments.get(comments.size() - 1).getId());
				comment.setBody(text);
				commentManager.update(comment, sendNotifications);
			}

		} else if (issueId == GeneralizedFieldManager.ID_Last_comment_visibility) {
			List<Comment> comments = commentManager.getComments(issue);
			if (!comments.isEmpty()) {
				// Only the last comment's visibility changes; a value that clears the field passes
				// "".
				JWTCommentHelper.setCommentVisibility(comments.get(comments.size() - 1), clearCondition(value) ? "" : valueToString(value, GeneralizedFieldManager.TYPE_String, issue, false).trim(), user);
			}

		} else if (issueId == GeneralizedFieldManager.ID_Attachments_add || issueId == GeneralizedFieldManager.ID_Attachments_replace) {
			Collection<GeneralizedAttachment> attachments = toAttachments(value);
			// Replacing deletes every current attachment first; each failure is logged and the
			// rest go on.
			if (issueId == GeneralizedFieldManager.ID_Attachments_replace) {
				for (Attachment a : new ArrayList<Attachment>(issue.getAttachments())) {
					try {
						ComponentAccessor.getAttachmentManager().deleteAttachment(a);
					} catch (Exception e) {
						log.error("*** ATTACHMENT " + a.getFilename() + " OF ISSUE " + issue.getKey() + " COULDN'T BE REMOVED: " + e.getMessage());
					}
				}
			}
			// The helper drops attachments the issue already has; copySourceFile(true) copies each
			// file instead of moving it, and each failure is logged alone.
			for (GeneralizedAttachment a : AttachmentsHelper.removeRepitedAttachments(issue, attachments)) {
				try {
					ComponentAccessor.getAttachmentManager().createAttachment(new CreateAttachmentParamsBean.Builder(a.getFile(), a.getFileName(), a.getMimeType(), user, issue).copySourceFile(true).build());
				} catch (Exception e) {
					log.error("*** FILE " + a.getFileName() + " COULDN'T BE ATTACHED TO ISSUE " + issue.getKey() + ": " + e.getMessage());
				}
			}

		} else if (issueId == GeneralizedFieldManager.ID_Watchers || issueId == GeneralizedFieldManager.ID_New_watchers) {
			WatcherManager watcherManager = ComponentAccessor.getComponent(WatcherManager.class);
			ArrayList<ApplicationUser> currentWatchers = getWatchers(issue);
			Collection<Object> watchers;
			if (issueId == GeneralizedFieldManager.ID_New_watchers) {
				// A text for new watchers gets a leading "+", so toItems adds it to the current
				// watchers: "user1" becomes "+user1".
				watchers = toItems(value instanceof String ? "+" + value : value, currentWatchers, issue, GeneralizedFieldManager.TYPE_MultiUser);
			} else {
				watchers = toItems(value, currentWatchers, issue, GeneralizedFieldManager.TYPE_MultiUser);
			}
			// Only the watchers field removes users; new watchers never remove anyone.
			for (ApplicationUser u : currentWatchers) {
				if (!watchers.contains(u) && issueId == GeneralizedFieldManager.ID_Watchers) {
					JIRACompatibilityHelper.stopWatching(watcherManager, u, issue);
				}
			}
			for (Object u : watchers) {
				// Users already watching are not added again; items that are no users are skipped.
				if (u instanceof ApplicationUser && !currentWatchers.contains(u)) {
					JIRACompatibilityHelper.startWatching(watcherManager, (ApplicationUser) u, issue);
				}
			}

		} else if (issueId == GeneralizedFieldManager.ID_Add_time_spent) {
			Double minutes = toDouble(value);
			// Minutes are rounded to whole minutes for the time spent text: 90.4 gives "90m";
			// zero, negative or non-numeric values log nothing.
			if (minutes != null && minutes > 0) {
				WorklogService worklogService = ComponentAccessor.getComponent(WorklogService.class);
				JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
				WorklogInputParametersImpl.Builder builder = WorklogInputParametersImpl.issue(mutableIssue).timeSpent(Math.round(minutes) + "m").startDate(new Date()).comment("").groupLevel(null).roleLevelId(null);
				// validateCreate gives null when the work log is refused, which is logged instead
				// of creating it.
				WorklogResult worklogResult = worklogService.validateCreate(jiraServiceContext, builder.build());
				if (worklogResult != null) {
					worklogService.createAndAutoAdjustRemainingEstimate(jiraServiceContext, worklogResult, sendNotifications);
				} else {
					log.error("*** " + minutes + " MINUTES COULDN'T BE LOGGED IN ISSUE " + issue.getKey() + ".");
				}
			}
		}
	}

	/**
	 * Attachments to be added: GeneralizedAttachments as they come, and for texts, those of the
	 * issues whose keys the text lists.
	 */
	private static Collection<GeneralizedAttachment> toAttachments(Object value) {
		ArrayList<GeneralizedAttachment> output = new ArrayList<GeneralizedAttachment>();
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				if (o instanceof GeneralizedAttachment) {
					output.add((GeneralizedAttachment) o);
				}
			}
		} else if (value instanceof GeneralizedAttachment) {
			output.add((GeneralizedAttachment) value);
		} else if (value instanceof String) {
			IssueManager issueManager = ComponentAccessor.getIssueManager();
			// Each token is taken as an issue key; unknown keys are skipped.
			for (String key : StringToolbox.getTokens((String) value, ", ")) {
				Issue source = issueManager.getIssueObject(key);
				if (source != null) {
					output.addAll(AttachmentsHelper.getConsolidatedGeneralizedAttachments(source));
				}
			}
		}
		return output;
	}

	/**
	 * Writes a value Jira keeps in the issue itself: a system field or a custom field.
	 */
	private void writeFieldValue(Object value, Issue rawIssue, Issue refinedIssue, ApplicationUser user, int mode, Issue sesionIssue, boolean sendNotifications, Map<String, Object> transientVars) {
		// The issue being created and the one of the running transition are stored by Jira itself
		boolean storedByJira = refinedIssue instanceof MutableIssue && (refinedIssue.getId() == null || isSesionIssue(refinedIssue, sesionIssue));
		// target is the issue the setter calls change; an issue that isn't mutable is loaded again
		// by its id.
		MutableIssue target = (refinedIssue instanceof MutableIssue) ? (MutableIssue) refinedIssue : ComponentAccessor.getIssueManager().getIssueObject(refinedIssue.getId());

		if (isCustomField()) {
			CustomField cf = getCustomField();
			Object newValue;
			// A matching third-party support class converts the value itself and skips the
			// conversions below.
			ThirdPartySupport thirdPartySupport = getThirdPartySupport(refinedIssue);
			if (thirdPartySupport != null) {
				newValue = thirdPartySupport.processValueToBeAssigned(value, rawIssue, refinedIssue, mode, sesionIssue, transientVars);
			} else {
				newValue = toFieldValue(value, target, user);
				if (getType() == GeneralizedFieldManager.TYPE_Labels && newValue != null) {
					// Label texts become Label objects tied to this custom field's id.
					newValue = toLabels((Collection<?>) newValue, target, cf.getIdAsLong());
				} else if (getType() == GeneralizedFieldManager.TYPE_Group && newValue != null) {
					// Group pickers hold a collection of one group, which getCustomFieldValue
					// unwraps when reading.
					ArrayList<Object> groups = new ArrayList<Object>();
					groups.add(newValue);
					newValue = groups;
				} else if (getType() == GeneralizedFieldManager.TYPE_Version && newValue instanceof Collection && ((Collection<?>) newValue).isEmpty()) {
					// An empty version list is written as null.
					newValue = null;
				}
			}
			target.setCustomFieldValue(cf, newValue);
		} else {
			Object newValue = toFieldValue(value, target, user);
			switch ((int) getIssueId()) {
				case (int) GeneralizedFieldManager.ID_Summary: target.setSummary((String) newValue); break;
				case (int) GeneralizedFieldManager.ID_Description: target.setDescription((String) newValue); break;
				case (int) GeneralizedFieldManager.ID_Environment: target.setEnvironment((String) newValue); break;
				case (int) GeneralizedFieldManager.ID_Assignee_user: JIRACompatibilityHelper.setAssignee(target, (ApplicationUser) newValue); break;
				case (int) GeneralizedFieldManager.ID_Reporter_user: JIRACompatibilityHelper.setReporter(target, (ApplicationUser) newValue); break;
				case (int) GeneralizedFieldManager.ID_Due_date: target.setDueDate((Timestamp) newValue); break;
				case (int) GeneralizedFieldManager.ID_Priority: target.setPriority((Priority) newValue); break;
				case (int) GeneralizedFieldManager.ID_Resolution: target.setResolution((Resolution) newValue); break;
				// Estimates and time spent are written in minutes and stored by Jira in seconds.
				case (int) GeneralizedFieldManager.ID_Original_estimate: target.setOriginalEstimate(minutesToSeconds(newValue)); break;
				case (int) GeneralizedFieldManager.ID_Estimated: target.setEstimate(minutesToSeconds(newValue)); break;
				case (int) GeneralizedFieldManager.ID_Time_spent: target.setTimeSpent(minutesToSeconds(newValue)); break;
				// typedList drops items of other kinds, and a null value gives an empty list,
				// which clears the field.
				case (int) GeneralizedFieldManager.ID_Components: target.setComponent(typedList(newValue, ProjectComponent.class)); break;
				case (int) GeneralizedFieldManager.ID_Fixed_versions: target.setFixVersions(typedList(newValue, Version.class)); break;
				case (int) GeneralizedFieldManager.ID_Affected_versions: target.setAffectedVersions(typedList(newValue, Version.class)); break;
				// Only the id of the level is stored in the issue; null clears it.
				case (int) GeneralizedFieldManager.ID_Security_level: target.setSecurityLevelId(newValue != null ? ((IssueSecurityLevel) newValue).getId() : null); break;
				case (int) GeneralizedFieldManager.ID_Labels:
				case (int) GeneralizedFieldManager.ID_New_labels:
					// New labels use the set toFieldValue already merged with the current labels.
					target.setLabels(toLabels(newValue != null ? (Collection<?>) newValue : new ArrayList<Object>(), target, null));
					break;
				default:
					// Returns before storing, so an id without a setter leaves the issue
					// unchanged.
					log.error("*** UNEXPECTED ERROR: FIELD \"" + getName() + "\" HAS NO WRITING METHOD.");
					return;
			}
		}

		if (!storedByJira) {
			// Issues Jira will not store at the end of the transition are updated now, dispatching
			// an issue-updated event.
			JIRACompatibilityHelper.updateIssue(ComponentAccessor.getIssueManager(), user, target, EventDispatchOption.ISSUE_UPDATED, sendNotifications);
		}
		log.debug("*** FIELD \"" + getName() + "\" OF ISSUE " + target.getKey() + " SET TO \"" + value + "\"" + (storedByJira ? "." : " AND STORED."));
	}

	private ThirdPartySupport getThirdPartySupport(Issue refinedIssue) {
		// The first support class that takes the field wins, so this order decides for fields more
		// than one could handle.
		if (JSDSupport.isSettableField(this)) {
			return new JSDSupport(this);
		} else if (JIRASoftwareSupport.isSettableField(this)) {
			return new JIRASoftwareSupport(this);
		} else if (TempoTimesheetSupport.isSettableField(this)) {
			return new TempoTimesheetSupport(this);
		} else if (InsightSupport.isSettableField(this)) {
			return new InsightSupport(this, refinedIssue);
		}
		return null;
	}

	private static Long minutesToSeconds(Object minutes) {
		// 1.5 minutes give 90 seconds, rounded to the nearest second.
		return minutes != null ? Long.valueOf(Math.round(((Number) minutes).doubleValue() * 60)) : null;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> typedList(Object items, Class<T> itemClass) {
		ArrayList<T> output = new ArrayList<T>();
		if (items instanceof Collection) {
			for (Object o : (Collection<Object>) items) {
				// Items of other classes are dropped without a message.
				if (itemClass.isInstance(o)) {
					output.add((T) o);
				}
			}
		}
		return output;
	}

	/**
	 * Labels for the texts; new Labels carry no id yet.
	 */
	private static Set<Label> toLabels(Collection<?> texts, Issue issue, Long customFieldId) {
		// A LinkedHashSet keeps the first of duplicate labels and their order; texts are trimmed
		// and blank ones skipped.
		Set<Label> output = new LinkedHashSet<Label>();
		for (Object t : texts) {
			if (t instanceof Label) {
				output.add((Label) t);
			} else if (t != null && !t.toString().trim().isEmpty()) {
				output.add(new Label(null, issue.getId(), customFieldId, t.toString().trim()));
			}
		}
		return output;
	}

	/**
	 * The value converted to the Java kind the field holds (see getValue); for labels, the set of
	 * label texts. Values that can't be converted give null (after logging) for single-valued
	 * fields and are left out of multi-valued ones.
	 */
	private Object toFieldValue(Object value, Issue issue, ApplicationUser user) {
		int type = getType();
		if (isMultiValued()) {
			// issue is already the one written (the parent for parent fields): read its own value
			Object current = new GeneralizedField(getIssueId()).getValue(issue, 3, issue, null);
			Collection<?> currentItems = (current instanceof Collection) ? (Collection<?>) current : null;
			Collection<Object> items;
			if (getIssueId() == GeneralizedFieldManager.ID_New_labels && !isCustomField()) {
				// New labels are added to the labels the issue has
				items = toItems(value, null, issue, type);
				items.addAll((Collection<?>) new GeneralizedField(GeneralizedFieldManager.ID_Labels).getValue(issue, 3, issue, null));
			} else {
				items = toItems(value, currentItems, issue, type);
			}
			if (type == GeneralizedFieldManager.TYPE_Labels) {
				// Labels become a set, dropping duplicates.
				return new HashSet<Object>(items);
			}
			return items;
		}
		// For single-valued fields, null, a blank text and an empty collection become null, which
		// clears the field.
		if (clearCondition(value)) {
			return null;
		}
		if (value instanceof Collection && type != GeneralizedFieldManager.TYPE_MultiLevelCascading && type != GeneralizedFieldManager.TYPE_Version) {
			if (type == GeneralizedFieldManager.TYPE_String) {
				return valueToString(value, GeneralizedFieldManager.TYPE_String, issue, false);
			}
			// A collection written into a single-valued field gives its first item: ["A", "B"]
			// into a select list writes A, while a string field joins them as "A, B".
			value = ((Collection<?>) value).iterator().next();
		}

		switch (type) {
			case GeneralizedFieldManager.TYPE_String:
				return (value instanceof String) ? value : valueToString(value, GeneralizedFieldManager.TYPE_String, issue, false);
			case GeneralizedFieldManager.TYPE_Number: {
				Double number = toDouble(value);
				if (number == null) {
					// Thrown as IllegalArgumentException so setValue logs the message and leaves
					// the field as it was.
					throw new IllegalArgumentException("\"" + value + "\" is not a number.");
				}
				return number;
			}
			case GeneralizedFieldManager.TYPE_Date:
			case GeneralizedFieldManager.TYPE_DateTime:
				if (value instanceof Date) {
					return new Timestamp(((Date) value).getTime());
				} else if (value instanceof Number) {
					// A number is taken as milliseconds since the epoch.
					return new Timestamp(((Number) value).longValue());
				}
				// Texts are parsed by WorkflowToolbox for the issue and type; an unparsable text
				// throws.
				Timestamp date = WorkflowToolbox.stringToDate(value.toString(), issue, null, type);
				if (date == null) {
					throw new IllegalArgumentException("\"" + value + "\" is not a valid date.");
				}
				return date;
			case GeneralizedFieldManager.TYPE_CascadingSelect:
				if (value instanceof Map) {
					// Cascading maps are taken as they are, copied only when they are no HashMap.
					return value instanceof HashMap ? value : new HashMap<Object, Object>((Map<?, ?>) value);
				}
				return toCascadingValue(value, issue);
			case GeneralizedFieldManager.TYPE_MultiLevelCascading:
				if (value instanceof Collection) {
					return new ArrayList<Object>((Collection<?>) value);
				}
				return toMultiLevelCascadingValue(value.toString(), issue);
			case GeneralizedFieldManager.TYPE_Version: {
				// A collection resolves each item; a single value resolves one version, wrapped in
				// a list below.
				Object version = (value instanceof Collection) ? toItems(value, null, issue, type) : resolveItem(value, issue, type);
				if (version instanceof Collection || version == null) {
					return version;
				}
				ArrayList<Object> versions = new ArrayList<Object>();
				versions.add(version);
				return versions;
			}
			default:
				Object output = resolveItem(value, issue, type);
				if (output == null) {
					// A value the field can't take throws, so a wrong name never writes null
					// silently.
					throw new IllegalArgumentException("\"" + value + "\" is not a valid value for a field of type " + getTypeName() + ".");
				}
				return output;
		}
	}

	/**
	 * Items of a multi-valued field after writing the value over the current items: a collection
	 * replaces them; a text is read in fragments, each replacing them or, when it starts with "+"
	 * or "-", adding or removing its items.
	 */
	private Collection<Object> toItems(Object value, Collection<?> currentItems, Issue issue, int type) {
		ArrayList<Object> output = new ArrayList<Object>();
		// A clearing value gives an empty list, which removes every item.
		if (clearCondition(value)) {
			return output;
		}
		if (!(value instanceof String)) {
			// A non-text value replaces the current items with its resolved, deduplicated items; a
			// single object counts as a one-item list.
			Collection<?> items = (value instanceof Collection) ? (Collection<?>) value : Arrays.asList(value);
			for (Object item : items) {
				Object resolved = resolveItem(item, issue, type);
				if (resolved != null && !output.contains(resolved)) {
					output.add(resolved);
				}
			}
			return output;
		}
		if (currentItems != null) {
			// Texts start from the current items, so fragments can add to or remove from them.
			output.addAll(currentItems);
		}
		for (String fragment : StringToolbox.getFragments((String) value, type)) {
			String text = fragment.trim();
			char operation = text.isEmpty() ? ' ' : text.charAt(0);
			// A fragment with "+" adds, one with "-" removes and one without sign replaces
			// everything before it. With current items A and B, "+C, -A" first gives A, B, C and
			// then B, C.
			if (operation == '+' || operation == '-') {
				text = text.substring(1);
			}
			ArrayList<Object> items = new ArrayList<Object>();
			// Labels take whitespace as separator; other kinds comma or semicolon.
			for (String token : StringToolbox.getTokens(text, type == GeneralizedFieldManager.TYPE_Labels ? " \t\n" : ",;")) {
				Object resolved = resolveItem(token, issue, type);
				if (resolved != null) {
					if (!items.contains(resolved)) {
						items.add(resolved);
					}
				} else {
					// Unresolved tokens are logged and skipped instead of failing the whole write.
					log.warn("*** \"" + token + "\" IS NOT A VALID VALUE FOR FIELD \"" + getName() + "\" AND HAS BEEN IGNORED.");
				}
			}
			if (operation == '+') {
				for (Object item : items) {
					if (!output.contains(item)) {
						output.add(item);
					}
				}
			} else if (operation == '-') {
				output.removeAll(items);
			} else {
				output = items;
			}
		}
		return output;
	}

	/**
	 * One item of the field's kind from a text or an object: a user from its name or key, a group,
	 * an option, a version, a component, a priority, a resolution, a security level or a project
	 * from its name (or id/key), an issue from its key, a label text.
	 */
	private Object resolveItem(Object item, Issue issue, int type) {
		if (item == null) {
			return null;
		}
		if (!(item instanceof String)) {
			// A number written into a priority field is its position among the issue's priorities,
			// as getDoubleValue reads it.
			if (type == GeneralizedFieldManager.TYPE_Priority && item instanceof Number) {
				return WorkflowToolbox.getPriorityFromNumber((Number) item, issue);
			}
			Class<?> itemClass = getItemClass(type);
			// Items already of the kind's class are taken as they are; kinds without a class take
			// any item.
			if (itemClass == null || (itemClass.isInstance(item) && !(item instanceof Option) && !(item instanceof Version) && !(item instanceof ProjectComponent))) {
				return item;
			}
			// Options, versions and components of another field or project, and objects of other
			// kinds, are looked up by their text among those of this field and issue
			return resolveItem(objectName(item), issue, type);
		}
		String text = ((String) item).trim();
		if (text.isEmpty()) {
			return null;
		}
		switch (type) {
			case GeneralizedFieldManager.TYPE_User:
			case GeneralizedFieldManager.TYPE_MultiUser: {
				// A user is looked up by name first and by key when no name matches.
				ApplicationUser user = ComponentAccessor.getUserManager().getUserByName(text);
				return user != null ? user : ComponentAccessor.getUserManager().getUserByKey(text);
			}
			case GeneralizedFieldManager.TYPE_Group:
			case GeneralizedFieldManager.TYPE_MultiGroup:
				return ComponentAccessor.getGroupManager().getGroup(text);
			case GeneralizedFieldManager.TYPE_Select:
			case GeneralizedFieldManager.TYPE_MultiSelect:
			case GeneralizedFieldManager.TYPE_CheckList:
				// Select lists, multi-selects and checklists resolve among the root options of the
				// field in the issue's context.
				return findOption(getOptionsAtPath(issue, ""), text);
			case GeneralizedFieldManager.TYPE_Version:
			case GeneralizedFieldManager.TYPE_Versions:
				for (Version v : issue.getProjectObject().getVersions()) {
					// Version and component names must match exactly, case included.
					if (v.getName().equals(text)) {
						return v;
					}
				}
				return null;
			case GeneralizedFieldManager.TYPE_Components:
				for (ProjectComponent c : issue.getProjectObject().getProjectComponents()) {
					if (c.getName().equals(text)) {
						return c;
					}
				}
				return null;
			case GeneralizedFieldManager.TYPE_Priority: {
				Priority priority = WorkflowToolbox.getPriorityFromString(text);
				// A number text that names no priority is read as a position: "0" gives the
				// issue's first priority.
				if (priority == null && text.matches("\\d+(\\.\\d+)?")) {
					priority = WorkflowToolbox.getPriorityFromNumber(Double.valueOf(text), issue);
				}
				return priority;
			}
			case GeneralizedFieldManager.TYPE_Resolution:
				return WorkflowToolbox.getResolutionFromString(text);
			case GeneralizedFieldManager.TYPE_Status:
				return WorkflowToolbox.getStatusFromString(text);
			case GeneralizedFieldManager.TYPE_SecurityLevel: {
				// Security levels are matched by name or id among those the logged-in user of the
				// issue can see.
				Collection<IssueSecurityLevel> levels = JIRACompatibilityHelper.getUsersSecurityLevels(ComponentAccessor.getComponent(IssueSecurityLevelManager.class), issue.getProjectObject(), UsersHelper.getResilientLoggedUser(issue));
				if (levels != null) {
					for (IssueSecurityLevel l : levels) {
						if (l.getName().equals(text) || String.valueOf(l.getId()).equals(text)) {
							return l;
						}
					}
				}
				return null;
			}
			case GeneralizedFieldManager.TYPE_Project: {
				Project project = ComponentAccessor.getProjectManager().getProjectObjByKey(text);
				// A project is found by key first, then by name.
				return project != null ? project : ComponentAccessor.getProjectManager().getProjectObjByName(text);
			}
			case GeneralizedFieldManager.TYPE_Issues:
				return ComponentAccessor.getIssueManager().getIssueObject(text);
			default:
				// Other kinds, labels and strings included, keep the trimmed text.
				return text;
		}
	}

	/**
	 * Class of the items of the field's kind; null for kinds whose items are taken as they come.
	 */
	private static Class<?> getItemClass(int type) {
		switch (type) {
			case GeneralizedFieldManager.TYPE_User:
			case GeneralizedFieldManager.TYPE_MultiUser: return ApplicationUser.class;
			case GeneralizedFieldManager.TYPE_Group:
			case GeneralizedFieldManager.TYPE_MultiGroup: return Group.class;
			case GeneralizedFieldManager.TYPE_Select:
			case GeneralizedFieldManager.TYPE_MultiSelect:
			case GeneralizedFieldManager.TYPE_CheckList: return Option.class;
			case GeneralizedFieldManager.TYPE_Version:
			case GeneralizedFieldManager.TYPE_Versions: return Version.class;
			case GeneralizedFieldManager.TYPE_Components: return ProjectComponent.class;
			case GeneralizedFieldManager.TYPE_Priority: return Priority.class;
			case GeneralizedFieldManager.TYPE_Resolution: return Resolution.class;
			case GeneralizedFieldManager.TYPE_Status: return Status.class;
			case GeneralizedFieldManager.TYPE_SecurityLevel: return IssueSecurityLevel.class;
			case GeneralizedFieldManager.TYPE_Project: return Project.class;
			case GeneralizedFieldManager.TYPE_Issues: return Issue.class;
			// Labels are items of text, so a String is taken as it is.
			case GeneralizedFieldManager.TYPE_Labels: return String.class;
			default: return null;
		}
	}

	/**
	 * A cascading select value from "Parent, Child" ("\," for a comma within a value); the child
	 * may be left out.
	 */
	private HashMap<String, Option> toCascadingValue(Object value, Issue issue) {
		HashMap<String, Option> output = new HashMap<String, Option>();
		if (value instanceof Option) {
			Option option = (Option) value;
			// An option with a parent fills both levels; a root option only the parent level.
			if (option.getParentOption() != null) {
				output.put(CascadingSelectCFType.PARENT_KEY, option.getParentOption());
				output.put("1", option);
			} else {
				output.put(CascadingSelectCFType.PARENT_KEY, option);
			}
			return output;
		}
		ArrayList<String> levels = StringToolbox.getTokens(value.toString(), ",");
		if (levels.isEmpty()) {
			// An empty text gives null.
			return null;
		}
		Option parent = findOption(getOptionsAtPath(issue, ""), levels.get(0));
		if (parent == null) {
			// An unknown parent or child option throws, naming the value that failed.
			throw new IllegalArgumentException("\"" + levels.get(0) + "\" is not an option of the field.");
		}
		output.put(CascadingSelectCFType.PARENT_KEY, parent);
		if (levels.size() > 1) {
			Option child = findOption(parent.getChildOptions(), levels.get(1));
			if (child == null) {
				throw new IllegalArgumentException("\"" + levels.get(1) + "\" is not a child option of \"" + levels.get(0) + "\".");
			}
			output.put("1", child);
		}
		return output;
	}

	private ArrayList<Option> toMultiLevelCascadingValue(String value, Issue issue) {
		ArrayList<Option> output = new ArrayList<Option>();
		List<Option> level = getOptionsAtPath(issue, "");
		// Each step must be an option under the previous one: in "A, X" with no X under A, the
		// error names level 1.
		for (String step : StringToolbox.getTokens(value, ",")) {
			Option option = findOption(level, step);
			if (option == null) {
				throw new IllegalArgumentException("\"" + step + "\" is not an option at level " + output.size() + ".");
			}
			output.add(option);
			level = option.getChildOptions();
		}
		return output;
	}

	@Override
	public boolean equals(Object o) {
		// Only the id counts, so the parent twin of a field is a different field, and a cached
		// custom field plays no part.
		return (o instanceof GeneralizedField) && ((GeneralizedField) o).id == id;
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing the id alone.
		return Long.valueOf(id).hashCode();
	}
}
