/*
 * Defines fixed long ids, display labels and int type codes for Jira's built-in issue data, the
 * same data read from the issue's parent, and the ephemeral number and string entries. It
 * assembles GeneralizedField lists from those ids plus every custom field that the
 * CustomFieldManager reports. Two builders, getGeneralizedFieldObjects and
 * getWritableGeneralizedFieldObjects, create a fresh list on each call. Most other methods call
 * one of them and keep, in the builder's order, the entries that pass a type code or a
 * GeneralizedField predicate. Both builders lay the list out in the same four sections: issue
 * pseudo-fields, custom fields, parent pseudo-fields, then the custom fields again. Apart from the
 * constants and the logger, nothing is kept between calls, so each result reflects the custom
 * fields that exist when it is called.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.InsightSupport;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

/**
 * Declared abstract and given only static members, so it cannot be instantiated directly and is
 * used through the class name. Every list-returning method hands back a newly built ArrayList,
 * which a caller may sort or trim without affecting later calls.
 */
public abstract class GeneralizedFieldManager {
	private static Logger log = Logger.getLogger(GeneralizedFieldManager.class);

	// "Constants"
	public static final long ID_FIRST_CUSTOM_FIELD = 10000L;
	
    /**
     * Each pseudo-field id is a long that a GeneralizedField is built from and that
     * isWorkflowOnlyField compares with getIdAsLong(). The values are not in declaration order and
     * skip some numbers; 8, 10, 13, 23 and 37 are among those not assigned. A new id must
     * therefore be checked against the whole block, because the id comparisons in this class would
     * treat two entries with the same value as the same field.
     */
    public static final long ID_Summary = 0L;
    public static final long ID_Description = 1L;
    public static final long ID_Assignee_user = 3L;
    /**
     * Ids within a group are not always ascending: the assignee user is 3 while its full name is
     * 2, and the reporter trio repeats the pattern with 6, 5 and 7.
     */
    public static final long ID_Assignee_user_full_name = 2L;
    public static final long ID_Assignee_user_email = 4L;
    public static final long ID_Reporter_user = 6L;
    public static final long ID_Reporter_user_full_name = 5L;
    public static final long ID_Reporter_user_email = 7L;
    /**
     * The creator trio takes 148 to 150, far from the assignee and reporter ids, and the parent
     * creator trio follows it at 151 to 153.
     */
    public static final long ID_Creator_user = 148L;
    public static final long ID_Creator_user_full_name = 149L;
    public static final long ID_Creator_user_email = 150L;
    public static final long ID_Date_time_of_creation = 9L;
    public static final long ID_Date_time_of_last_update = 11L;
    public static final long ID_Resolution_date_time = 112L;
    public static final long ID_Last_status_change_date_and_time = 158L;
    public static final long ID_Due_date = 12L;
    public static final long ID_Issue_type = 14L;
    public static final long ID_Issue_key = 15L;
    public static final long ID_Issue_status = 16L;
    /**
     * This id and the two execute-transition ids after it are write targets only.
     * getWritableGeneralizedFieldObjects lists all three, getGeneralizedFieldObjects lists none of
     * them, and removeWorkflowOnlyFields strips all three from a collection.
     */
    public static final long ID_Issue_status_delayed_writing = 113L;
    public static final long ID_Execute_transition = 154L;
    public static final long ID_Execute_transition_delayed_execution = 155L;
    public static final long ID_Issue_status_category = 144L;
    public static final long ID_Previous_status = 138L;
    public static final long ID_Previous_status_category = 146L;
    public static final long ID_Priority = 17L;
    public static final long ID_Project_key = 18L;
    public static final long ID_Project_name = 19L;
    public static final long ID_Project_description = 49L;
    public static final long ID_Project_URL = 50L;
    public static final long ID_Project_category = 51L;
    public static final long ID_Project_leader = 52L;
    public static final long ID_Project_leader_full_name = 53L;
    public static final long ID_Project_leader_email = 54L;
    public static final long ID_Current_user = 20L;
    public static final long ID_Current_user_full_name = 21L;
    public static final long ID_Current_user_email = 22L;
    public static final long ID_Current_date_time = 57L;
    public static final long ID_Original_estimate = 68L;
    public static final long ID_Estimated = 24L;
    public static final long ID_Time_spent = 25L;
    /**
     * Only getWritableGeneralizedFieldObjects lists ID_Add_time_spent. The two work-logged ids
     * after it are listed only by getGeneralizedFieldObjects, so reading and writing logged work
     * go through different ids.
     */
    public static final long ID_Add_time_spent = 140L;
    public static final long ID_Work_logged_in_transition = 141L;
    public static final long ID_DateTime_work_logged_in_transition = 166L;
    public static final long ID_Votes = 26L;
    public static final long ID_Number_of_subtasks = 27L;
    public static final long ID_Resolution = 28L;
    public static final long ID_Security_level = 103L;
    /**
     * Both attachment write modes appear only in the writable list, where replace is added before
     * add. The read-side attachment ids that follow appear only in the readable catalogue.
     */
    public static final long ID_Attachments_add = 105L;
    public static final long ID_Attachments_replace = 106L;
    public static final long ID_Environment = 70L;
    public static final long ID_Attachments = 71L;
    public static final long ID_Attachments_with_details = 72L;
    public static final long ID_Number_attachments = 73L;	
    public static final long ID_Transition_attachments = 160L;
    public static final long ID_Transition_attachments_with_details = 161L;
    public static final long ID_Number_transition_attachments = 135L; 
    public static final long ID_Recent_attachments = 170L;
    public static final long ID_Recent_attachments_with_details = 171L;
    public static final long ID_Fixed_versions = 74L;
    /**
     * Written as an int literal without the L suffix; Java widens it to the long value 75, so it
     * behaves like the other ids.
     */
    public static final long ID_Fixed_versions_with_details = 75;
    public static final long ID_Number_fixed_versions = 76L;
    public static final long ID_Affected_versions = 77L;
    public static final long ID_Affected_versions_with_details = 78L;
    public static final long ID_Number_affected_versions = 79L;
    public static final long ID_Labels = 80L;
    public static final long ID_Number_labels = 81L;
    /**
     * ID_New_labels is a writable companion of ID_Labels and is one of the ids that
     * removeWorkflowOnlyFields strips. ID_Labels itself is listed by both builders.
     */
    public static final long ID_New_labels = 167L;
    public static final long ID_Components = 94L;
    public static final long ID_Subtasks = 96L;
    public static final long ID_Linked_issues = 98L;
    public static final long ID_Number_of_linked_issues = 99L;
    public static final long ID_Issues_in_project = 102L;
    public static final long ID_Component_leaders = 125L;
    /**
     * Both new-comment ids are listed only by the writable builder. ID_Last_comment and its
     * visibility id are listed by both builders.
     */
    public static final long ID_New_comment = 129L;
    public static final long ID_New_comment_with_notifications = 174L;
    public static final long ID_Last_comment = 109L;
    public static final long ID_Last_comment_visibility = 130L;
    public static final long ID_Last_commenter = 164L;
    public static final long ID_Transition_comment = 127L;
    public static final long ID_Watchers = 133L;
    /**
     * ID_New_watchers is writable only and is among the ids that removeWorkflowOnlyFields takes
     * out. ID_Watchers is listed by both builders.
     */
    public static final long ID_New_watchers = 136L;
    public static final long ID_Workflow_scheme = 163L;
    public static final long ID_Base_url = 169L;	
    /**
     * The current transition and target status ids are readable only, and both are on the list of
     * ids that removeWorkflowOnlyFields removes.
     */
    public static final long ID_Current_transition = 176L;
    public static final long ID_Target_status = 177L;
    public static final long ID_Achievable_statuses = 192L;
    public static final long ID_Achievable_transitions = 194L;
    /**
     * getGeneralizedFieldObjects adds these derived ids only right after a custom field whose type
     * key equals customerRequestTypeKey, tempoAccountKey or sprintKey.
     * getWritableGeneralizedFieldObjects never adds them.
     */
    public static final long ID_Customer_request_type_name = 178L;
    public static final long ID_Tempo_account_key = 182L;
    public static final long ID_Tempo_account_name = 180L;	
    public static final long ID_Sprint_ID = 184L;	
    public static final long ID_Sprint_start_date = 186L;	
    public static final long ID_Sprint_end_date= 187L;
    public static final long ID_Sprint_complete_date = 188L;		
    /**
     * The parent ids mostly mirror an issue id with the same suffix but use values of their own.
     * The builders place them after the first custom-field pass, and they are compared separately
     * in isWorkflowOnlyField.
     */
    public static final long ID_Parent_summary = 29L;
    public static final long ID_Parent_description = 30L;
    public static final long ID_Parent_assignee_user = 31L;
    public static final long ID_Parent_assignee_user_full_name = 32L;
    public static final long ID_Parent_assignee_user_email = 33L;
    public static final long ID_Parent_reporter_user = 34L;
    public static final long ID_Parent_reporter_user_full_name = 35L;
    public static final long ID_Parent_reporter_user_email = 36L;
    public static final long ID_Parent_creator_user = 151L;
    public static final long ID_Parent_creator_user_full_name = 152L;
    public static final long ID_Parent_creator_user_email = 153L;
    public static final long ID_Parent_date_time_of_creation = 55L;
    public static final long ID_Parent_date_time_of_last_update = 56L;
    public static final long ID_Parent_resolution_date_time = 111L;
    public static final long ID_Parent_last_status_change_date_and_time = 159L;
    public static final long ID_Parent_due_date = 39L;
    public static final long ID_Parent_issue_type = 40L;
    public static final long ID_Parent_issue_key = 41L;
    public static final long ID_Parent_issue_status = 42L;
    public static final long ID_Parent_issue_status_delayed_writing = 114L;
    public static final long ID_Parent_execute_transition = 156L;
    public static final long ID_Parent_execute_transition_delayed_execution = 157L;
    public static final long ID_Parent_issue_status_category = 145L;
    public static final long ID_Parent_previous_status = 139L;
    public static final long ID_Parent_previous_status_category = 147L;
    public static final long ID_Parent_priority = 43L;
    public static final long ID_Parent_original_estimate = 69L;
    public static final long ID_Parent_estimated = 44L;
    public static final long ID_Parent_time_spent = 45L;
    public static final long ID_Parent_add_time_spent = 142L;
    public static final long ID_Parent_work_logged_in_transition = 143L;
    public static final long ID_Parent_votes = 46L;
    public static final long ID_Parent_number_of_subtasks = 47L;
    public static final long ID_Parent_resolution = 48L;
    public static final long ID_Parent_Custom_Field_50000L = 38L; 
    public static final long ID_Parent_environment = 82L;
    public static final long ID_Parent_attachments = 83L;
    public static final long ID_Parent_attachments_with_details = 84L;
    public static final long ID_Parent_number_attachments = 85L;
    public static final long ID_Parent_recent_attachments = 172L;
    public static final long ID_Parent_recent_attachments_with_details = 173L;
    public static final long ID_Parent_fixed_versions = 86L;
    public static final long ID_Parent_fixed_versions_with_details = 87L;
    public static final long ID_Parent_number_fixed_versions = 88L;
    public static final long ID_Parent_affected_versions = 89L;
    public static final long ID_Parent_affected_versions_with_details = 90L;
    public static final long ID_Parent_number_affected_versions = 91L;
    public static final long ID_Parent_labels = 92L;
    public static final long ID_Parent_number_labels = 93L;
    public static final long ID_Parent_new_labels = 168L;
    public static final long ID_Parent_components = 95L;
    public static final long ID_Parent_subtasks = 97L;
    public static final long ID_Parent_linked_issues = 100L;
    public static final long ID_Parent_number_of_linked_issues = 101L;
    public static final long ID_Parent_security_level = 104L;
    public static final long ID_Parent_attachments_add = 107L;
    public static final long ID_Parent_attachments_replace = 108L;
    public static final long ID_Parent_component_leaders = 126L;
    public static final long ID_Parent_new_comment = 131L;
    public static final long ID_Parent_new_comment_with_notifications = 175L;
    public static final long ID_Parent_last_comment = 110L;
    public static final long ID_Parent_last_comment_visibility = 132L;
    public static final long ID_Parent_last_commenter = 165L;
    public static final long ID_Parent_watchers = 134L;
    public static final long ID_Parent_new_watchers = 137L;
    public static final long ID_Parent_achievable_statuses = 193L;
    public static final long ID_Parent_achievable_transitions = 195L;
    public static final long ID_Parent_customer_request_type_name = 179L;
    public static final long ID_Parent_tempo_account_key = 183L;
    public static final long ID_Parent_tempo_account_name = 181L;
    public static final long ID_Parent_sprint_ID = 185L;		
    public static final long ID_Parent_sprint_start_date = 189L;		
    public static final long ID_Parent_sprint_end_date = 190L;	
    public static final long ID_Parent_sprint_complete_date = 191L;			
    /**
     * The number and string ephemeral ids interleave: numbers use 58 to 60 and 64 to 65, strings
     * use 61 to 63 and 66 to 67. A range check on the id cannot tell the two kinds apart, so the
     * filters here call isStringEphemeral and isNumericEphemeral instead.
     */
    public static final long ID_Ephemeral_number_1 = 58L;
    public static final long ID_Ephemeral_number_2 = 59L;
    public static final long ID_Ephemeral_number_3 = 60L;
    public static final long ID_Ephemeral_number_4 = 64L;
    public static final long ID_Ephemeral_number_5 = 65L;
    public static final long ID_Ephemeral_string_1 = 61L;
    public static final long ID_Ephemeral_string_2 = 62L;
    public static final long ID_Ephemeral_string_3 = 63L;
    public static final long ID_Ephemeral_string_4 = 66L;
    public static final long ID_Ephemeral_string_5 = 67L;
    public static final long ID_Ephemeral_string_H = 162L;
    /**
     * The parent ephemeral ids are contiguous, 115 to 119 for numbers and 120 to 124 for strings,
     * and getEphemeralStringFields uses the string half.
     */
    public static final long ID_Parent_ephemeral_number_1 = 115L;
    public static final long ID_Parent_ephemeral_number_2 = 116L;
    public static final long ID_Parent_ephemeral_number_3 = 117L;
    public static final long ID_Parent_ephemeral_number_4 = 118L;
    public static final long ID_Parent_ephemeral_number_5 = 119L;
    public static final long ID_Parent_ephemeral_string_1 = 120L;
    public static final long ID_Parent_ephemeral_string_2 = 121L;
    public static final long ID_Parent_ephemeral_string_3 = 122L;
    public static final long ID_Parent_ephemeral_string_4 = 123L;
    public static final long ID_Parent_ephemeral_string_5 = 124L;   
	
	/**
	 * Display labels paired with the ids above by their shared suffix; no method in this class
	 * reads them, so they are matched to ids only by name.
	 */
	public static final String NAME_Summary = "Summary";
	public static final String NAME_Description = "Description";
	public static final String NAME_Assignee_user = "Assignee";
	public static final String NAME_Assignee_user_full_name = "Assignee's full name";
	public static final String NAME_Assignee_user_email = "Assignee's email";
	public static final String NAME_Reporter_user = "Reporter";
	public static final String NAME_Reporter_user_full_name = "Reporter's full name";
	public static final String NAME_Reporter_user_email = "Reporter's email";
	public static final String NAME_Creator_user = "Creator";
	public static final String NAME_Creator_user_full_name = "Creator's full name";
	public static final String NAME_Creator_user_email = "Creator's email";
	public static final String NAME_Date_time_of_creation = "Date and time of creation";
	public static final String NAME_Date_time_of_last_update = "Date and time of last update";
	public static final String NAME_Date_time_of_resolution = "Date and time of resolution";
	public static final String NAME_Last_status_change_date_and_time = "Date and time of latest status change";
	public static final String NAME_Due_date = "Due date";
	/**
	 * Holds exactly the same text as NAME_Date_time_of_resolution, so a comparison by label value
	 * cannot tell the two constants apart.
	 */
	public static final String NAME_Resolution_date_time = "Date and time of resolution";
	public static final String NAME_Issue_type = "Issue type";
	public static final String NAME_Issue_key = "Issue key";
	public static final String NAME_Issue_status = "Issue status";
	public static final String NAME_Issue_status_delayed_writing = "Issue status (delayed writing)";
	public static final String NAME_Execute_transition = "Execute transition";
	public static final String NAME_Execute_transition_delayed_execution = "Execute transition (delayed execution)";
	public static final String NAME_Issue_status_category = "Issue status category";
	public static final String NAME_Previous_status = "Previous issue status";
	public static final String NAME_Previous_status_category = "Previous issue status category";
	public static final String NAME_Priority = "Priority";
	public static final String NAME_Project_key = "Project key";
	public static final String NAME_Project_name = "Project name";	
	public static final String NAME_Project_description = "Project description";
	public static final String NAME_Project_URL = "Project URL";
	public static final String NAME_Project_category = "Project category";
	public static final String NAME_Project_leader = "Project leader";
	public static final String NAME_Project_leader_full_name = "Project leader's full name";
	public static final String NAME_Project_leader_email = "Project leader's email";
	public static final String NAME_Current_user = "Current user";
	public static final String NAME_Current_user_full_name = "Current user's full name";
	public static final String NAME_Current_user_email = "Current user's email";
	/**
	 * The time labels state minutes as their unit, matching the estimate, spent and logged-work
	 * ids.
	 */
	public static final String NAME_Original_estimate = "Original estimate (minutes)";
	public static final String NAME_Estimated = "Remaining estimate (minutes)";
	public static final String NAME_Time_spent = "Total time spent (minutes)";
	public static final String NAME_Add_time_spent = "Add to time spent (minutes)";
	public static final String NAME_Work_logged_in_transition = "Work logged in transition (minutes)";
	public static final String NAME_DateTime_work_logged_in_transition = "Date and time of work logged in transition";
	public static final String NAME_Votes = "Number of votes received";
	public static final String NAME_Subtasks = "Keys of subtasks";
	public static final String NAME_Number_of_subtasks = "Number of subtasks";
	public static final String NAME_Linked_issues = "Keys of linked issues";
	public static final String NAME_Number_of_linked_issues = "Number of linked issues";
	public static final String NAME_Resolution = "Resolution";
	public static final String NAME_Environment = "Environment";
	public static final String NAME_Attachments = "Attachments";
	public static final String NAME_Attachments_with_details = "Attachments with details";
	public static final String NAME_Number_attachments = "Number of attachments";
	public static final String NAME_Transition_attachments = "Transition's attachments";
	public static final String NAME_Transition_attachments_with_details = "Transition's attachments with details";
	public static final String NAME_Recent_attachments = "Recent attachments";
	public static final String NAME_Recent_attachments_with_details = "Recent attachments with details";
	public static final String NAME_Number_transition_attachments = "Number of transition's attachments";
	public static final String NAME_Fixed_versions = "Fixed versions";
	public static final String NAME_Fixed_versions_with_details = "Fixed versions with details";
	public static final String NAME_Number_fixed_versions = "Number of fixed versions";
	public static final String NAME_Affected_versions = "Affected versions";
	public static final String NAME_Affected_versions_with_details = "Affected versions with details";
	public static final String NAME_Number_affected_versions = "Number of affected versions";
	public static final String NAME_Labels = "Labels";
	public static final String NAME_Number_labels = "Number of labels";
	public static final String NAME_New_labels = "New labels";
	public static final String NAME_Components = "Components";
	public static final String NAME_Issues_in_project = "Rest of issues in the project";
	public static final String NAME_Security_level = "Security level";
	public static final String NAME_Attachments_add = "Attachments (only new attachments will be added)";
	public static final String NAME_Attachments_replace = "Attachments (current attachments will be replaced)";
	public static final String NAME_Component_leaders = "Components leaders";
	public static final String NAME_New_comment = "New comment";
	public static final String NAME_New_comment_with_notifications = "New comment (sends email notifications)";
	public static final String NAME_Last_comment = "Last comment";
	public static final String NAME_Last_comment_visibility = "Last comment's visibility restrictions";
	public static final String NAME_Last_commenter = "Last commenter";
	public static final String NAME_Transition_comment = "Transition's comment";
	public static final String NAME_Watchers = "Watchers";
	public static final String NAME_New_watchers = "New watchers";
	public static final String NAME_Workflow_scheme = "Workflow scheme";
	public static final String NAME_Base_url = "JIRA base URL";	
	public static final String NAME_Current_transition = "Current transition";
	public static final String NAME_Target_status = "Target status";
	public static final String NAME_Achievable_statuses = "Available target statuses";
	public static final String NAME_Achievable_transitions = "Available transitions";
	public static final String NAME_Customer_request_type_name = "Customer Request Type Name";
	public static final String NAME_Tempo_account_key = "Tempo Account Key";
	public static final String NAME_Tempo_account_name = "Tempo Account Name";	
	public static final String NAME_Sprint_ID = "Sprint ID";
	public static final String NAME_Sprint_start_date = "Sprint Start Date";
	public static final String NAME_Sprint_end_date = "Sprint End Date";
	public static final String NAME_Sprint_complete_date = "Sprint Complete Date";
	public static final String NAME_Parent_summary = "Parent's summary";
	public static final String NAME_Parent_description = "Parent's description";
	public static final String NAME_Parent_assignee_user = "Parent's assignee";
	public static final String NAME_Parent_assignee_user_full_name = "Parent's assignee's full name";
	public static final String NAME_Parent_assignee_user_email = "Parent's assignee's email";
	public static final String NAME_Parent_reporter_user = "Parent's reporter";
	public static final String NAME_Parent_reporter_user_full_name = "Parent's reporter's full name";
	public static final String NAME_Parent_reporter_user_email = "Parent's reporter's email";
	public static final String NAME_Parent_creator_user = "Parent's creator";
	public static final String NAME_Parent_creator_user_full_name = "Parent's creator's full name";
	public static final String NAME_Parent_creator_user_email = "Parent's creator's email";
	public static final String NAME_Parent_date_time_of_creation = "Parent's date and time of creation";
	public static final String NAME_Parent_date_time_of_last_update = "Parent's date and time of last update";
	public static final String NAME_Parent_date_time_of_resolution = "Parent's date and time of resolution";
	public static final String NAME_Parent_last_status_change_date_and_time = "Parent's date and time of lastest status change";
	public static final String NAME_Parent_due_date = "Parent's due date";
	/**
	 * Holds the same text as NAME_Parent_date_time_of_resolution, as the issue-level pair above
	 * does.
	 */
	public static final String NAME_Parent_resolution_date_time = "Parent's date and time of resolution";
	public static final String NAME_Parent_issue_type = "Parent's issue type";
	public static final String NAME_Parent_issue_key = "Parent's issue key";
	public static final String NAME_Parent_issue_status = "Parent's issue status";
	public static final String NAME_Parent_issue_status_delayed_writing = "Parent's issue status (delayed writing)";
	/**
	 * Unlike most parent labels, this one and NAME_Parent_add_time_spent do not begin with
	 * PREFIX_Parent_Customfields.
	 */
	public static final String NAME_Parent_execute_transition = "Execute transition on parent issue";
	public static final String NAME_Parent_execute_transition_delayed_execution = "Execute transition on parent issue (delayed execution)";
	public static final String NAME_Parent_previous_status = "Parent's previous issue status";
	public static final String NAME_Parent_issue_status_category = "Parent's issue status category";
	public static final String NAME_Parent_previous_status_category = "Parent's previous issue status category";
	public static final String NAME_Parent_priority = "Parent's priority";
	public static final String NAME_Parent_original_estimate = "Parent's original estimate (minutes)";
	public static final String NAME_Parent_estimated = "Parent's remaining estimate (minutes)";
	public static final String NAME_Parent_time_spent= "Parent's total time spent (minutes)";
	public static final String NAME_Parent_add_time_spent = "Add to parent's total time spent (minutes)";
	public static final String NAME_Parent_work_logged_in_transition = "Parent's work logged in transition (minutes)";
	public static final String NAME_Parent_votes = "Parent's number of votes received";
	public static final String NAME_Parent_number_of_subtasks = "Parent's number of subtasks";
	public static final String NAME_Parent_linked_issues = "Parent's linked issue keys";
	public static final String NAME_Parent_number_of_linked_issues = "Parent's number of linked issues";
	public static final String NAME_Parent_resolution= "Parent's resolution";
	public static final String NAME_Parent_component_leaders = "Parent's components leaders";
	public static final String NAME_Parent_environment = "Parent's environment";
	public static final String NAME_Parent_attachments = "Parent's attachments";
	public static final String NAME_Parent_attachments_with_details = "Parent's attachments with details";
	public static final String NAME_Parent_number_attachments = "Parent's number of attachments";
	public static final String NAME_Parent_recent_attachments = "Parent's recent attachments";
	public static final String NAME_Parent_recent_attachments_with_details = "Parent's recent attachments with details";
	public static final String NAME_Parent_fixed_versions = "Parent's fixed versions";
	public static final String NAME_Parent_fixed_versions_with_details = "Parent's fixed versions with details";
	public static final String NAME_Parent_number_fixed_versions = "Parent's number of fixed versions";
	public static final String NAME_Parent_affected_versions = "Parent's affected versions";
	public static final String NAME_Parent_affected_versions_with_details = "Parent's affected versions with details";
	public static final String NAME_Parent_number_affected_versions = "Parent's number of affected versions";
	public static final String NAME_Parent_labels = "Parent's labels";
	public static final String NAME_Parent_number_labels = "Parent's number of labels";
	public static final String NAME_Parent_new_labels = "Parent's new labels";
	public static final String NAME_Parent_components= "Parent's components";
	public static final String NAME_Parent_subtasks = "Parent's other subtask's keys";
	public static final String NAME_Parent_security_level= "Parent's security level";
	public static final String NAME_Parent_attachments_add = "Parent's attachments (only new attachments will be added)";
	public static final String NAME_Parent_attachments_replace = "Parent's attachments (current attachments will be replaced)";
	public static final String NAME_Parent_new_comment = "Parent's new comment";
	public static final String NAME_Parent_new_comment_with_notifications = "Parent's new comment (sends email notifications)";
	public static final String NAME_Parent_last_comment = "Parent's last comment";
	public static final String NAME_Parent_last_comment_visibility = "Parent's last comment's visibility restrictions";
	public static final String NAME_Parent_last_commenter = "Parent's last commenter";
	public static final String NAME_Parent_watchers = "Parent's watchers";
	public static final String NAME_Parent_new_watchers = "Parent's new watchers";
	public static final String NAME_Parent_achievable_statuses = "Parent's available target statuses";
	public static final String NAME_Parent_achievable_transitions = "Parent's available transitions";
	public static final String NAME_Parent_customer_request_type_name = "Parent's Customer Request Type Name";
	public static final String NAME_Parent_tempo_account_key = "Parent's Tempo Account Key";
	public static final String NAME_Parent_tempo_account_name = "Parent's Tempo Account Name";	
	public static final String NAME_Parent_sprint_ID = "Parent's Sprint ID";
	public static final String NAME_Parent_sprint_start_date= "Parent's Sprint Start Date";
	public static final String NAME_Parent_sprint_end_date = "Parent's Sprint End Date";
	public static final String NAME_Parent_sprint_complete_date= "Parent's Sprint Complete Date";					
	public static final String NAME_Current_date_time = "Current date and time";
	public static final String NAME_Ephemeral_number_1 = "Ephemeral number 1";
	public static final String NAME_Ephemeral_number_2 = "Ephemeral number 2";
	public static final String NAME_Ephemeral_number_3 = "Ephemeral number 3";
	public static final String NAME_Ephemeral_number_4 = "Ephemeral number 4";
	public static final String NAME_Ephemeral_number_5 = "Ephemeral number 5";		
	public static final String NAME_Ephemeral_string_1 = "Ephemeral string 1";
	public static final String NAME_Ephemeral_string_2 = "Ephemeral string 2";
	public static final String NAME_Ephemeral_string_3 = "Ephemeral string 3";
	public static final String NAME_Ephemeral_string_4 = "Ephemeral string 4";
	public static final String NAME_Ephemeral_string_5 = "Ephemeral string 5";
	public static final String NAME_Ephemeral_string_H = "Ephemeral string H";
	/**
	 * The same text begins most of the parent labels here, including the parent ephemeral ones
	 * just below.
	 */
	public static final String PREFIX_Parent_Customfields = "Parent's ";	
	public static final String NAME_Parent_ephemeral_number_1 = "Parent's Ephemeral number 1";
	public static final String NAME_Parent_ephemeral_number_2 = "Parent's Ephemeral number 2";
	public static final String NAME_Parent_ephemeral_number_3 = "Parent's Ephemeral number 3";
	public static final String NAME_Parent_ephemeral_number_4 = "Parent's Ephemeral number 4";
	public static final String NAME_Parent_ephemeral_number_5 = "Parent's Ephemeral number 5";
	public static final String NAME_Parent_ephemeral_string_1 = "Parent's Ephemeral string 1";
	public static final String NAME_Parent_ephemeral_string_2 = "Parent's Ephemeral string 2";
	public static final String NAME_Parent_ephemeral_string_3 = "Parent's Ephemeral string 3";
	public static final String NAME_Parent_ephemeral_string_4 = "Parent's Ephemeral string 4";
	public static final String NAME_Parent_ephemeral_string_5 = "Parent's Ephemeral string 5";
	
	// Possible "types" for each field
	public static final int TYPE_None = 0;
	/**
	 * Together with TYPE_None just above, these codes are what GeneralizedField.getType() is
	 * compared against in every type filter of this class. TYPE_None is 0, the default value of an
	 * int, and the general-purpose text filter drops it unless the caller asks to keep it.
	 */
	public static final int TYPE_String = 1;
	public static final int TYPE_Number = 2;
	public static final int TYPE_Date = 3;
	public static final int TYPE_DateTime = 4;
	public static final int TYPE_User = 5;
	public static final int TYPE_Select = 6;
	public static final int TYPE_CascadingSelect = 7;
	public static final int TYPE_DatabaseValuesSelect = 8;
	public static final int TYPE_Priority = 9;
	public static final int TYPE_Status = 10;			
	public static final int TYPE_Resolution = 11;			
	public static final int TYPE_IssueType = 12;
	public static final int TYPE_MultiSelect = 13;
	public static final int TYPE_Versions = 14;		
	public static final int TYPE_Labels = 15;
	public static final int TYPE_Components = 16;	
	public static final int TYPE_Issues = 17;
	public static final int TYPE_MultiUser = 18;
	public static final int TYPE_Group = 19;
	public static final int TYPE_MultiGroup = 20;
	public static final int TYPE_Project = 21;
	public static final int TYPE_Attachments = 22;
	public static final int TYPE_SecurityLevel = 23;	
	public static final int TYPE_MultiLevelCascading = 24;
	/**
	 * The status category and workflow transition codes are not excluded by the general-purpose
	 * text filter, so entries of these types stay in its result.
	 */
	public static final int TYPE_Status_category = 25;
	public static final int TYPE_Workflow_transition = 26;
	public static final int TYPE_CheckList = 27;
	public static final int TYPE_Sprint = 28;	
	/**
	 * TYPE_Unknown is kept by the general-purpose text filter, because that filter excludes only a
	 * fixed set of codes and this is not one of them.
	 */
	public static final int TYPE_Unknown = 29;
	public static final int TYPE_Epic_Link = 30;
	/**
	 * TYPE_Version is a separate code from TYPE_Versions, which is 14. A filter has to name both
	 * to cover both, as the general-purpose and select filters do.
	 */
	public static final int TYPE_Version = 31;	
	
	/**
	 * Labels for the type codes, matched by suffix; the label for code 0 reads as an invalid type.
	 */
	public static final String TYPE_NAME_None = "Invalid type";
	public static final String TYPE_NAME_String = "Text";
	public static final String TYPE_NAME_Number = "Number";
	public static final String TYPE_NAME_Date = "Date";
	public static final String TYPE_NAME_DateTime = "Date and time";
	public static final String TYPE_NAME_User = "User";
	public static final String TYPE_NAME_Select = "Select list";
	public static final String TYPE_NAME_CascadingSelect = "Cascading select list";
	public static final String TYPE_NAME_DatabaseValuesSelect = "Database values select list";
	public static final String TYPE_NAME_Priority = "Issue priority";
	public static final String TYPE_NAME_Status = "Issue status";
	public static final String TYPE_NAME_Resolution = "Issue resolution";
	public static final String TYPE_NAME_Versions = "Versions";	
	public static final String TYPE_NAME_Labels = "Labels";
	public static final String TYPE_NAME_Components = "Components";
	public static final String TYPE_NAME_Issues = "Issues";
	public static final String TYPE_NAME_MultiUser = "Multi-user";
	public static final String TYPE_NAME_Group = "Group";
	public static final String TYPE_NAME_MultiGroup = "Multi-group";
	public static final String TYPE_NAME_Project = "Project";
	public static final String TYPE_NAME_Attachments = "Attachments";
	public static final String TYPE_NAME_SecurityLevel = "Security level";
	public static final String TYPE_NAME_MultiLevelCascading = "Multi-level Cascading";
	public static final String TYPE_NAME_Status_category = "Status category";
	public static final String TYPE_NAME_Workflow_transition = "Workflow transition";
	


	/**
	 * Builds the complete readable catalogue from scratch on every call. It adds a fixed run of
	 * issue pseudo-fields, then one entry per custom field built with 1, with derived entries
	 * right after any field whose type key matches. The parent pseudo-fields follow, then one
	 * entry per custom field built with 0. With N custom fields the list holds at least 2N custom
	 * entries beyond the fixed ids. Target-only ids such as ID_New_comment, ID_Add_time_spent and
	 * ID_Execute_transition are not included.
	 */
	@Nonnull 
	public static ArrayList<GeneralizedField> getGeneralizedFieldObjects() {												// Get all existing fields in the instance
		// Despite the variable's name, the list holds every kind of entry. Its insertion order is
		// the order that the filter methods below preserve.
		ArrayList<GeneralizedField> generalizedCustomFields = new ArrayList<GeneralizedField>();
		generalizedCustomFields.add(new GeneralizedField(ID_Summary));													// System fields
		generalizedCustomFields.add(new GeneralizedField(ID_Description));
		generalizedCustomFields.add(new GeneralizedField(ID_Assignee_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Assignee_user_full_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Assignee_user_email));
		generalizedCustomFields.add(new GeneralizedField(ID_Reporter_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Reporter_user_full_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Reporter_user_email));
		generalizedCustomFields.add(new GeneralizedField(ID_Creator_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Creator_user_full_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Creator_user_email));


		// The current-user and current-date entries come before the issue's own date fields, and
		// that position carries through to every filtered list.
		generalizedCustomFields.add(new GeneralizedField(ID_Current_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Current_user_full_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Current_user_email));
		generalizedCustomFields.add(new GeneralizedField(ID_Current_date_time));
		generalizedCustomFields.add(new GeneralizedField(ID_Date_time_of_creation));
		generalizedCustomFields.add(new GeneralizedField(ID_Date_time_of_last_update));
		generalizedCustomFields.add(new GeneralizedField(ID_Last_status_change_date_and_time));
		generalizedCustomFields.add(new GeneralizedField(ID_Due_date));
		generalizedCustomFields.add(new GeneralizedField(ID_Resolution_date_time));
		generalizedCustomFields.add(new GeneralizedField(ID_Priority));
		generalizedCustomFields.add(new GeneralizedField(ID_Original_estimate));
		generalizedCustomFields.add(new GeneralizedField(ID_Estimated));
		generalizedCustomFields.add(new GeneralizedField(ID_Time_spent));
		// The work logged in the transition, and its date and time, are readable here. The
		// matching write target, ID_Add_time_spent, is listed only by
		// getWritableGeneralizedFieldObjects.
		generalizedCustomFields.add(new GeneralizedField(ID_Work_logged_in_transition));
		generalizedCustomFields.add(new GeneralizedField(ID_DateTime_work_logged_in_transition));
		generalizedCustomFields.add(new GeneralizedField(ID_Components));
		generalizedCustomFields.add(new GeneralizedField(ID_Component_leaders));				
		generalizedCustomFields.add(new GeneralizedField(ID_Fixed_versions));
		generalizedCustomFields.add(new GeneralizedField(ID_Fixed_versions_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Number_fixed_versions));
		generalizedCustomFields.add(new GeneralizedField(ID_Affected_versions));		
		generalizedCustomFields.add(new GeneralizedField(ID_Affected_versions_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Number_affected_versions));
		generalizedCustomFields.add(new GeneralizedField(ID_Votes));
		generalizedCustomFields.add(new GeneralizedField(ID_Subtasks));
		generalizedCustomFields.add(new GeneralizedField(ID_Number_of_subtasks));
		generalizedCustomFields.add(new GeneralizedField(ID_Linked_issues));
		generalizedCustomFields.add(new GeneralizedField(ID_Number_of_linked_issues));	
		generalizedCustomFields.add(new GeneralizedField(ID_Environment));
		generalizedCustomFields.add(new GeneralizedField(ID_Attachments));
		generalizedCustomFields.add(new GeneralizedField(ID_Attachments_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Number_attachments));
		// The three transition-attachment entries are readable here. removeWorkflowOnlyFields
		// strips all three from a collection, along with the other transition-bound ids.
		generalizedCustomFields.add(new GeneralizedField(ID_Transition_attachments));
		generalizedCustomFields.add(new GeneralizedField(ID_Transition_attachments_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Number_transition_attachments));			
		generalizedCustomFields.add(new GeneralizedField(ID_Recent_attachments));
		generalizedCustomFields.add(new GeneralizedField(ID_Recent_attachments_with_details));	
		generalizedCustomFields.add(new GeneralizedField(ID_Labels));				
		generalizedCustomFields.add(new GeneralizedField(ID_Number_labels ));			
		generalizedCustomFields.add(new GeneralizedField(ID_Issue_key));				
		generalizedCustomFields.add(new GeneralizedField(ID_Issue_type));
		generalizedCustomFields.add(new GeneralizedField(ID_Issue_status));
		// The current transition and target status are readable here, and both are also on the
		// list that removeWorkflowOnlyFields takes out.
		generalizedCustomFields.add(new GeneralizedField(ID_Current_transition));	
		generalizedCustomFields.add(new GeneralizedField(ID_Target_status));	
		generalizedCustomFields.add(new GeneralizedField(ID_Achievable_statuses));
		generalizedCustomFields.add(new GeneralizedField(ID_Achievable_transitions));			
		generalizedCustomFields.add(new GeneralizedField(ID_Issue_status_category));
		generalizedCustomFields.add(new GeneralizedField(ID_Previous_status));
		generalizedCustomFields.add(new GeneralizedField(ID_Previous_status_category));		
		generalizedCustomFields.add(new GeneralizedField(ID_Resolution));		
		generalizedCustomFields.add(new GeneralizedField(ID_Security_level));				
		generalizedCustomFields.add(new GeneralizedField(ID_Last_comment));
		generalizedCustomFields.add(new GeneralizedField(ID_Last_comment_visibility));
		generalizedCustomFields.add(new GeneralizedField(ID_Last_commenter));

		generalizedCustomFields.add(new GeneralizedField(ID_Transition_comment));		
		generalizedCustomFields.add(new GeneralizedField(ID_Watchers));		
		generalizedCustomFields.add(new GeneralizedField(ID_Project_key));
		generalizedCustomFields.add(new GeneralizedField(ID_Project_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Project_description));
		generalizedCustomFields.add(new GeneralizedField(ID_Project_URL));
		generalizedCustomFields.add(new GeneralizedField(ID_Project_category));
		generalizedCustomFields.add(new GeneralizedField(ID_Project_leader));
		generalizedCustomFields.add(new GeneralizedField(ID_Project_leader_full_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Project_leader_email));				
		generalizedCustomFields.add(new GeneralizedField(ID_Issues_in_project));
		generalizedCustomFields.add(new GeneralizedField(ID_Workflow_scheme));
		generalizedCustomFields.add(new GeneralizedField(ID_Base_url));
		// The ephemeral entries are listed by both builders, so they are readable and writable
		// alike; ID_Ephemeral_string_H is not among them.
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_4));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_5));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_4));		
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_5));
		
		// Custom fields, plus the Service Desk, Sprint and Tempo Account fields derived from them when present
		Collection<CustomField> allCustomFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();		
	    // These three keys are compared by exact, case-sensitive equals against
	    // getCustomFieldType().getKey(). A custom field of one of these types is listed itself and
	    // is then followed by its derived pseudo-fields.
	    String customerRequestTypeKey="com.atlassian.servicedesk:vp-origin";
	    String tempoAccountKey="com.tempoplugin.tempo-accounts:accounts.customfield";	
	    String sprintKey="com.pyxis.greenhopper.jira:gh-sprint";				
		// The custom-field collection is fetched once into allCustomFields and walked twice, here
		// and again after the parent pseudo-fields.
		for (CustomField customField : allCustomFields) {
			// Built with 1 in this pass and with 0 in the second pass. That constructor argument
			// is the only difference this method makes between an entry here and its twin in the
			// later section.
			generalizedCustomFields.add(new GeneralizedField(customField, 1));
			String fieldKey=customField.getCustomFieldType().getKey();					
			// The else-if chain lets one field match at most one key. Derived entries are added
			// once per matching custom field, so with two fields of the sprintKey type the three
			// sprint entries appear twice in the result.
			if (fieldKey.equals(customerRequestTypeKey)) { // Customer Request Type Name - Service Desk
				generalizedCustomFields.add(new GeneralizedField(ID_Customer_request_type_name)); 
		    } 
			else if (fieldKey.equals(sprintKey)) {   // Sprint Details
				// Only the sprint id, start date and end date are derived here.
				generalizedCustomFields.add(new GeneralizedField(ID_Sprint_ID));
				generalizedCustomFields.add(new GeneralizedField(ID_Sprint_start_date));
				generalizedCustomFields.add(new GeneralizedField(ID_Sprint_end_date));			
		    }
			else if (fieldKey.equals(tempoAccountKey)) { // Tempo Account Details 
				generalizedCustomFields.add(new GeneralizedField(ID_Tempo_account_key));
				generalizedCustomFields.add(new GeneralizedField(ID_Tempo_account_name));			
		    }			           	          
		} 	    
	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_summary));									// Parent related fields
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_description));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_assignee_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_assignee_user_full_name)); 
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_assignee_user_email));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_reporter_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_reporter_user_full_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_reporter_user_email));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_creator_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_creator_user_full_name));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_creator_user_email));		
				
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_date_time_of_creation));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_date_time_of_last_update));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_last_status_change_date_and_time));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_due_date));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_resolution_date_time));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_priority));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_original_estimate));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_estimated));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_time_spent));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_components));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_component_leaders));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_fixed_versions));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_fixed_versions_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_number_fixed_versions));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_affected_versions));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_affected_versions_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_number_affected_versions));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_votes));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_subtasks));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_number_of_subtasks));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_linked_issues));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_number_of_linked_issues));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_environment));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_attachments));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_attachments_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_number_attachments));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_recent_attachments));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_recent_attachments_with_details));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_labels));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_number_labels));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_issue_type));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_issue_key));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_issue_status));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_issue_status_category));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_previous_status));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_previous_status_category));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_achievable_statuses));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_achievable_transitions));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_resolution));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_security_level));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_last_comment));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_last_comment_visibility));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_last_commenter));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_watchers));		
		// The parent ephemeral ids close the fixed part of the list, right before the second
		// custom-field pass.
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_4));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_5));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_4));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_5));		
		
		// The second walk over the same collection object. Its entries use 0 where the first pass
		// used 1, and a matching type key adds the parent derived ids instead of the issue ones.
		for (CustomField customField : allCustomFields) {
			generalizedCustomFields.add(new GeneralizedField(customField, 0));
			String fieldKey=customField.getCustomFieldType().getKey();		
			if (fieldKey.equals(customerRequestTypeKey)) { // Customer Request Type Name - Service Desk
				generalizedCustomFields.add(new GeneralizedField(ID_Parent_customer_request_type_name));
		    } 
			else if (fieldKey.equals(sprintKey)) {   // Sprint Details
				generalizedCustomFields.add(new GeneralizedField(ID_Parent_sprint_ID));
				generalizedCustomFields.add(new GeneralizedField(ID_Parent_sprint_start_date));
				generalizedCustomFields.add(new GeneralizedField(ID_Parent_sprint_end_date));			
		    }
			else if (fieldKey.equals(tempoAccountKey)) { // Tempo Account Details 
				generalizedCustomFields.add(new GeneralizedField(ID_Parent_tempo_account_key));
				generalizedCustomFields.add(new GeneralizedField(ID_Parent_tempo_account_name));			
		    }			     
		}
		
		// A new list on each call, built after a fresh query of the CustomFieldManager, so it
		// reflects custom fields added or removed since the last call.
		return generalizedCustomFields;		
	}

	// Only fields that can be used as the targets (set value) of an action
	@Nonnull 
	public static ArrayList<GeneralizedField> getWritableGeneralizedFieldObjects() {	
		// Uses the same four-section layout as getGeneralizedFieldObjects but lists only target
		// ids. That includes several ids absent from the readable catalogue: ID_Add_time_spent,
		// the delayed status and execute-transition ids, ID_New_labels, both attachment modes, the
		// new-comment ids and ID_New_watchers. Any custom field for which isReadOnlyCustomField
		// returns true is skipped. No derived entries are added for the customerRequestTypeKey,
		// sprintKey or tempoAccountKey types.
		ArrayList<GeneralizedField> generalizedCustomFields = new ArrayList<GeneralizedField>();
		generalizedCustomFields.add(new GeneralizedField(ID_Summary));
		generalizedCustomFields.add(new GeneralizedField(ID_Description));
		
		generalizedCustomFields.add(new GeneralizedField(ID_Assignee_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Reporter_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Due_date));
		generalizedCustomFields.add(new GeneralizedField(ID_Priority));
		generalizedCustomFields.add(new GeneralizedField(ID_Original_estimate));
		generalizedCustomFields.add(new GeneralizedField(ID_Estimated));
		generalizedCustomFields.add(new GeneralizedField(ID_Time_spent));
		// ID_Add_time_spent sits beside ID_Time_spent; both are targets, but only
		// ID_Add_time_spent is dropped by removeWorkflowOnlyFields.
		generalizedCustomFields.add(new GeneralizedField(ID_Add_time_spent));		
		generalizedCustomFields.add(new GeneralizedField(ID_Components));	
		generalizedCustomFields.add(new GeneralizedField(ID_Fixed_versions));		
		generalizedCustomFields.add(new GeneralizedField(ID_Affected_versions));	
		generalizedCustomFields.add(new GeneralizedField(ID_Environment));	
		// Four ids can change the issue status. The three after ID_Issue_status are among those
		// that removeWorkflowOnlyFields strips, while ID_Issue_status itself is not.
		generalizedCustomFields.add(new GeneralizedField(ID_Issue_status));
		generalizedCustomFields.add(new GeneralizedField(ID_Issue_status_delayed_writing));
		generalizedCustomFields.add(new GeneralizedField(ID_Execute_transition));
		generalizedCustomFields.add(new GeneralizedField(ID_Execute_transition_delayed_execution));		
		generalizedCustomFields.add(new GeneralizedField(ID_Resolution));	
		generalizedCustomFields.add(new GeneralizedField(ID_Labels));	
		generalizedCustomFields.add(new GeneralizedField(ID_New_labels));			
		// Replace is added before add. Neither attachment mode appears in the readable catalogue,
		// which lists only the read-side attachment ids.
		generalizedCustomFields.add(new GeneralizedField(ID_Attachments_replace));	
		generalizedCustomFields.add(new GeneralizedField(ID_Attachments_add));	
		generalizedCustomFields.add(new GeneralizedField(ID_Security_level));	
		// The last comment and its visibility are writable as well as readable. The two
		// new-comment ids after them exist only in this list.
		generalizedCustomFields.add(new GeneralizedField(ID_Last_comment));
		generalizedCustomFields.add(new GeneralizedField(ID_Last_comment_visibility));
		generalizedCustomFields.add(new GeneralizedField(ID_New_comment));
		generalizedCustomFields.add(new GeneralizedField(ID_New_comment_with_notifications));
		generalizedCustomFields.add(new GeneralizedField(ID_Watchers));		
		generalizedCustomFields.add(new GeneralizedField(ID_New_watchers));		
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_4));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_number_5));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_4));		
		generalizedCustomFields.add(new GeneralizedField(ID_Ephemeral_string_5));		


		// Fetched once and walked twice, first with 1 and later with 0, as in
		// getGeneralizedFieldObjects.
		Collection<CustomField> allCustomFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();		
		for (CustomField customField : allCustomFields) {
			// The same read-only test gates both passes, so a custom field appears in both
			// sections or in neither.
			if (!isReadOnlyCustomField(customField)) {
				generalizedCustomFields.add(new GeneralizedField(customField, 1));
			}
		}
				
		// The parent targets mirror the issue targets above, including the parent versions of the
		// status, transition, time, attachment, comment, label and watcher ids.
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_summary));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_description));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_assignee_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_reporter_user));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_due_date));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_priority));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_original_estimate));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_estimated));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_time_spent));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_add_time_spent));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_components));	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_fixed_versions));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_affected_versions));	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_environment));	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_issue_status));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_issue_status_delayed_writing));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_execute_transition));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_execute_transition_delayed_execution));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_resolution));	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_labels));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_new_labels));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_attachments_replace));	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_attachments_add));	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_security_level));	
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_last_comment));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_last_comment_visibility));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_new_comment));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_new_comment_with_notifications));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_watchers));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_new_watchers));		
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_4));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_number_5));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_1));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_2));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_3));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_4));
		generalizedCustomFields.add(new GeneralizedField(ID_Parent_ephemeral_string_5));
		
		// The second custom-field pass for the section after the parent pseudo-fields, built with
		// 0 and filtered by the same read-only test.
		for (CustomField customField : allCustomFields) {
			if (!isReadOnlyCustomField(customField)) {
				generalizedCustomFields.add(new GeneralizedField(customField, 0));
			}
		}		
				
		// A fresh list on every call, so the filters that call this method pay for a new
		// CustomFieldManager query each time.
		return generalizedCustomFields;
	}	
	
	/**
	 * Returns true only when the field's type key exactly equals one of the thirteen keys listed
	 * below; a null field, or any other key, gives false. The keys name calculated,
	 * transition-derived, database-value, checklist and read-only object field types. Both
	 * writable builders use this test to leave such fields out. Adding a key here therefore
	 * removes fields of that type from getWritableGeneralizedFieldObjects and from every method
	 * that filters its result.
	 */
	public static boolean isReadOnlyCustomField(CustomField customField) {
		boolean output = false;
		// The null check covers only the field itself; the type and its key are then used directly
		// in the comparisons.
		if (customField != null) {
			String key = customField.getCustomFieldType().getKey();
			// For a field whose type key is this plugin's calculated-text-field key, the first
			// comparison matches and output becomes true. A standard text field's key matches none
			// of the thirteen, so output stays false.
			if (key.equals("com.prirazo.jira.plugins.workflowToolbox.workflow-toolbox:calculated-text-field") ||
				key.equals("com.prirazo.jira.plugins.workflowToolbox.workflow-toolbox:calculated-number-field") ||
				key.equals("com.prirazo.jira.plugins.workflowToolbox.workflow-toolbox:calculated-date-time-field") ||
				key.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-number-field") ||
				key.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-date-field") ||
				key.equals("com.innovalog.jmcf.jira-misc-custom-fields:transitiondatetime") ||
				key.equals("com.innovalog.jmcf.jira-misc-custom-fields:calculated-text-field") ||
				key.equals("com.innovalog.jmcf.jira-misc-custom-fields:transitioncaller") ||
				key.equals("com.innovalog.jmcf.jira-misc-custom-fields:parent-status-field") ||
				key.equals("org.deblauwe.jira.plugin.database-values-plugin:readonlyfield") ||
				key.equals("org.deblauwe.jira.plugin.database-values-plugin:databasevaluesselectionfield") ||
				key.equals("com.okapya.jira.checklist:checklist") ||
				key.equals("com.riadalabs.jira.plugins.insight:rlabs-customfield-object-readonly")) {
				output = true;
			}
		}
		return output;
	}	
	
	/**
	 * Filters the full writable list by an exact type code and keeps that list's order. Each call
	 * rebuilds the writable list, including a new CustomFieldManager query. A code that no entry's
	 * getType() returns gives an empty list.
	 */
	@Nonnull 
	public static ArrayList<GeneralizedField> getWritableGeneralizedFieldObjects(int type) {								
		ArrayList<GeneralizedField> writableGeneralizedFields = getWritableGeneralizedFieldObjects();
		ArrayList<GeneralizedField> generalizedFields = new ArrayList<GeneralizedField>();
		for (GeneralizedField gf : writableGeneralizedFields) {
			if (gf.getType() == type) {
				generalizedFields.add(gf);
			}
		}
		return generalizedFields;
	}
	
	/**
	 * Returns the ten fixed ephemeral string entries, five for the issue and then five for the
	 * parent, without querying the CustomFieldManager. The list is fixed by id, whereas
	 * getUsersFields picks ephemeral strings by calling isStringEphemeral on every catalogue
	 * entry.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getEphemeralStringFields() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		output.add(new GeneralizedField(ID_Ephemeral_string_1));
		output.add(new GeneralizedField(ID_Ephemeral_string_2));
		output.add(new GeneralizedField(ID_Ephemeral_string_3));
		output.add(new GeneralizedField(ID_Ephemeral_string_4));		
		output.add(new GeneralizedField(ID_Ephemeral_string_5));		
		output.add(new GeneralizedField(ID_Parent_ephemeral_string_1));
		output.add(new GeneralizedField(ID_Parent_ephemeral_string_2));
		output.add(new GeneralizedField(ID_Parent_ephemeral_string_3));
		output.add(new GeneralizedField(ID_Parent_ephemeral_string_4));		
		output.add(new GeneralizedField(ID_Parent_ephemeral_string_5));		
		return output;
	}
	
	/**
	 * Keeps the catalogue entries whose getType() equals the given code, in catalogue order.
	 * Matches from the first custom-field pass therefore come before the fixed parent entries, and
	 * those come before matches from the second pass.
	 */
	@Nonnull 
	public static ArrayList<GeneralizedField> getGeneralizedFieldObjects(int type)  {						// Only fields of the passed type
		
		ArrayList<GeneralizedField> generalizedFields = getGeneralizedFieldObjects();	
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		for (GeneralizedField field : generalizedFields) {
			if (field.getType() == type) {
				output.add(field);
			}
		}
		return output;
	}		
	
	/**
	 * Works like the single-code version but tests membership with contains on the given
	 * collection. An empty collection returns an empty list. A null collection throws a
	 * NullPointerException on the first entry, because the catalogue always holds the fixed ids.
	 */
	@Nonnull 
	public static ArrayList<GeneralizedField> getGeneralizedFieldObjects(Collection<Integer> selectedTypes)  {	// Only fields of the passed types
		
		ArrayList<GeneralizedField> generalizedFields = getGeneralizedFieldObjects();	
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		for (GeneralizedField field : generalizedFields) {
			if (selectedTypes.contains(field.getType())) {
				output.add(field);
			}
		}
		return output;
	}		

	
	/**
	 * Keeps the catalogue entries for which GeneralizedField.isIndexable() is true; that method
	 * alone decides what counts as indexable.
	 */
	@Nonnull 
	public static ArrayList<GeneralizedField> getIndexableGeneralizedFieldObjects(){	
		
		ArrayList<GeneralizedField> generalizedFields = getGeneralizedFieldObjects();	
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		for (GeneralizedField field : generalizedFields) {
			if (field.isIndexable()) {
				output.add(field);
			}
		}
		return output;
	}		
	
	/**
	 * Wraps one type code in a one-element list and delegates, so the result is the
	 * general-purpose set plus every entry of that type. Passing TYPE_String adds nothing, since
	 * text entries are kept anyway.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getGeneralPurposeTextGeneralizedFieldsAndSelected(int type) {
		ArrayList<Integer> toBeSaved = new ArrayList<Integer>();
		toBeSaved.add(type);
		return getGeneralPurposeTextGeneralizedFieldsAndSelection(toBeSaved);
	}		
	
	// Returns all fields except those that do not make sense as a "general purpose" text field
	// That is field numbers, dates, users and selects; fields of the passed types are always kept
	@Nonnull
	public static ArrayList<GeneralizedField> getGeneralPurposeTextGeneralizedFieldsAndSelection(Collection<Integer> typeToBeSaved) {		
		// Works from the full readable catalogue and excludes twenty type codes: None, Number,
		// Date, DateTime, User, Priority, Status, Resolution, IssueType, Versions, Version,
		// Labels, Components, Issues, MultiUser, Group, MultiGroup, Project, Attachments and
		// SecurityLevel. Every other code is kept. That includes Select, CascadingSelect,
		// DatabaseValuesSelect, MultiSelect, MultiLevelCascading, Status_category,
		// Workflow_transition, CheckList, Sprint, Unknown, Epic_Link and any code this class does
		// not declare.
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		
		ArrayList<GeneralizedField> allGeneralizedFields = getGeneralizedFieldObjects();
		for (GeneralizedField field : allGeneralizedFields) {
			int t = field.getType();
			// An entry whose type is excluded goes to the else branch, where typeToBeSaved can
			// bring it back. With typeToBeSaved = [TYPE_Number], an entry of type 2 fails this
			// test, matches contains(2) and is added; an entry of type 3 is still dropped.
			if (t != TYPE_None && t != TYPE_Number && t != TYPE_Date && t != TYPE_DateTime &&
			    t != TYPE_User && t != TYPE_Priority && t != TYPE_Status && t != TYPE_Resolution &&
				t != TYPE_IssueType  && t != TYPE_Versions && t != TYPE_Version && t != TYPE_Labels && 
			    t != TYPE_Components && t != TYPE_Issues && t != TYPE_MultiUser &&
			    t != TYPE_Group && t != TYPE_MultiGroup && t != TYPE_Project && 
			    t != TYPE_Attachments && t != TYPE_SecurityLevel) {
				
				output.add(field);  	
				
			} else if (typeToBeSaved != null && typeToBeSaved.contains(t)) {
				// typeToBeSaved may be null, in which case excluded types are simply dropped.
				// Codes in it that are not excluded change nothing, since those entries were
				// already added by the first branch.
				output.add(field);  		
			}
			
		}
		// Order follows the catalogue, so kept and saved entries stay interleaved as they were
		// there.
		return output;
	}
	
	/**
	 * Keeps entries whose type is one of twenty list-like codes, or that
	 * InsightSupport.isSelectableField accepts. Because || short-circuits, the InsightSupport
	 * check runs only for entries that match none of the twenty codes. String, Number, the date
	 * codes, IssueType, DatabaseValuesSelect, Status_category, Workflow_transition, Sprint,
	 * Unknown and Epic_Link are not among them. Entries of those types are kept only if
	 * InsightSupport accepts them.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getSelectGeneralizedFieldObjects() {							// Select fields or fields similar to select fields
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = getGeneralizedFieldObjects();
		for (GeneralizedField field : allFields) {
			if ((field.getType() == GeneralizedFieldManager.TYPE_Version) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Versions) ||							
				(field.getType() == GeneralizedFieldManager.TYPE_MultiUser) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Labels) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Components) ||
				(field.getType() == GeneralizedFieldManager.TYPE_MultiGroup) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Issues) ||
				(field.getType() == GeneralizedFieldManager.TYPE_MultiSelect) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Attachments) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Select) ||
				(field.getType() == GeneralizedFieldManager.TYPE_SecurityLevel) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Priority) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Resolution) ||
				(field.getType() == GeneralizedFieldManager.TYPE_Status) || 
				(field.getType() == GeneralizedFieldManager.TYPE_User) || 
				(field.getType() == GeneralizedFieldManager.TYPE_Group) || 
				(field.getType() == GeneralizedFieldManager.TYPE_Project) ||
				(field.getType() == GeneralizedFieldManager.TYPE_CascadingSelect) ||
				(field.getType() == GeneralizedFieldManager.TYPE_MultiLevelCascading) ||				   
				(field.getType() == GeneralizedFieldManager.TYPE_CheckList) ||
				(InsightSupport.isSelectableField(field))) {
				
				output.add(field);
			} 
		}
		
		return output;
	}	
	
	/**
	 * Keeps the catalogue entries whose supportsHistoricValues() is true; the two methods below
	 * narrow this same test further.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getFieldsWithHistory() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = getGeneralizedFieldObjects();
		for (GeneralizedField gf : allFields) {
			if (gf.supportsHistoricValues()) {
				output.add(gf);
			}
		}
		return output;
	}
	
	/**
	 * Adds a type check to the history test, accepting Number, Date or DateTime. A date field with
	 * history is therefore returned alongside numeric ones, while a text field with history is
	 * not.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getNumericFieldsWithHistory() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = getGeneralizedFieldObjects();
		for (GeneralizedField gf : allFields) {
			if (gf.supportsHistoricValues() && (gf.getType() == TYPE_Number || gf.getType() == TYPE_Date 
											 || gf.getType() == TYPE_DateTime)) {			// Dates count as numeric here
				output.add(gf);
			}			
		}		
		
		return output;
	}	
	
	/**
	 * Adds to the history test the rule that maximumAdmittedIndex() must be above 0. An entry
	 * reporting 0 or less is left out even when it supports historic values.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getCascadingFieldsWithHistory() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = getGeneralizedFieldObjects();
		for (GeneralizedField gf : allFields) {
			if (gf.supportsHistoricValues() && gf.maximumAdmittedIndex() > 0) {
				output.add(gf);
			}
		}		
		
		return output;
	}		
	
	/**
	 * Concatenates first and second but moves every entry whose isSubtaskOnlyField() is true to
	 * the end, keeping the relative order within both groups. For example, first = [A, pB] and
	 * second = [C, pD], where pB and pD are subtask-only, give [A, C, pB, pD]. No duplicates are
	 * removed, so an entry present in both inputs appears twice. Neither input is changed.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> mergeGeneralizedFields(Collection<GeneralizedField> first, 
																	 Collection<GeneralizedField> second) {		
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> parentFields = new ArrayList<GeneralizedField>();
		
		for (GeneralizedField f : first) {
			if (f.isSubtaskOnlyField()) {
				parentFields.add(f);
			} else {
				output.add(f);
			}
		}
		
		for (GeneralizedField f : second) {
			if (f.isSubtaskOnlyField()) {
				parentFields.add(f);
			} else {
				output.add(f);
			}
		}

		// The held-back entries are appended only after both inputs have been scanned, so the
		// subtask-only entries of first end up behind every other entry of second.
		output.addAll(parentFields);	
		
		return output;
	}
	
	/**
	 * Returns a new list without the entries whose isSubtaskOnlyField() is true, in input order,
	 * and leaves the argument as it is. It uses the same test that mergeGeneralizedFields uses to
	 * push entries to the end.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> removeParentFields(Collection<GeneralizedField> fields) {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		
		for (GeneralizedField f : fields) {
			if (!f.isSubtaskOnlyField()) {
				output.add(f);
			}
		}		
		
		return output;
	}	
	
	/**
	 * Keeps the catalogue entries whose supportsHasChangedInTransition() is true, in catalogue
	 * order.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getFieldsWithSupportForHasChanged() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = getGeneralizedFieldObjects();
		for (GeneralizedField gf : allFields) {
			if (gf.supportsHasChangedInTransition()) {
				output.add(gf);
			}
		}
		return output;
	}
	
	/**
	 * Uses the same test plus maximumAdmittedIndex() above 0, mirroring
	 * getCascadingFieldsWithHistory but for change detection in a transition instead of history.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getCascadingFieldsWithSupportForHasChanged() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = getGeneralizedFieldObjects();
		for (GeneralizedField gf : allFields) {
			if (gf.supportsHasChangedInTransition() && gf.maximumAdmittedIndex() > 0) {
				output.add(gf);
			}
		}		
		
		return output;
	}	
	
	/**
	 * Keeps the catalogue entries for which canBeSetInTransitionScreen() is true. It draws from
	 * the readable catalogue, not the writable one, so target-only ids such as ID_New_comment can
	 * never appear here.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getFieldsThatSupportSetInTransitionScreen() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = getGeneralizedFieldObjects();
		for (GeneralizedField gf : allFields) {
			if (gf.canBeSetInTransitionScreen()) {
				output.add(gf);
			}
		}	
		return output;
	}	
	
	/**
	 * Keeps User, Group, MultiUser and MultiGroup entries, plus any entry for which
	 * isStringEphemeral() is true whatever its type code. The builder is called through the class
	 * name, which is the same method the other filters call unqualified.
	 */
	@Nonnull
	public static ArrayList<GeneralizedField> getUsersFields() {
		ArrayList<GeneralizedField> output = new ArrayList<GeneralizedField>();
		ArrayList<GeneralizedField> allFields = GeneralizedFieldManager.getGeneralizedFieldObjects();
		for (GeneralizedField gf : allFields) {
			if (gf.getType() == GeneralizedFieldManager.TYPE_User ||
				gf.getType() == GeneralizedFieldManager.TYPE_Group ||
				gf.getType() == GeneralizedFieldManager.TYPE_MultiUser ||
				gf.getType() == GeneralizedFieldManager.TYPE_MultiGroup ||
				gf.isStringEphemeral()) {
				output.add(gf);
			}
		}			
		return output;
	}
	
	/**
	 * Changes the passed collection in place, so it has to be modifiable; an unmodifiable one can
	 * throw UnsupportedOperationException from removeAll. Entries for which isWorkflowOnlyField
	 * returns false are removed: the 29 transition-bound ids and every ephemeral entry. All other
	 * entries stay. For example, a collection of entries with ids 0, 129 and 177 (Summary, New
	 * comment, Target status) keeps only the one with id 0.
	 */
	public static void removeWorkflowOnlyFields(Collection<GeneralizedField> fields) {
		// Matches are gathered first and removed afterwards, because removing from a standard
		// collection while a for-each loop iterates it throws ConcurrentModificationException.
		ArrayList<GeneralizedField> fieldsToBeRemoved = new ArrayList<GeneralizedField>();
		for (GeneralizedField f : fields) {
			if (!isWorkflowOnlyField(f)) {
				fieldsToBeRemoved.add(f);
			}
		}
		// removeAll matches by equals, so every element equal to a collected entry is removed,
		// including duplicates.
		fields.removeAll(fieldsToBeRemoved);
	}
	
	/**
	 * Returns true only for a field whose id is none of the 29 listed ids and which is neither a
	 * string nor a numeric ephemeral; any listed id or any ephemeral gives false. For example, a
	 * non-ephemeral field whose getIdAsLong() is 0, the ID_Summary value, passes every comparison
	 * and yields true. One whose id is 177, the ID_Target_status value, fails that comparison and
	 * yields false.
	 */
	private static boolean isWorkflowOnlyField(GeneralizedField field) {
		// The id comparisons run before the two ephemeral checks, and && stops at the first false,
		// so an entry with a listed id never reaches isStringEphemeral or isNumericEphemeral.
		long id = field.getIdAsLong();
		return 	id != GeneralizedFieldManager.ID_Issue_status_delayed_writing && 
				id != GeneralizedFieldManager.ID_Execute_transition &&
				id != GeneralizedFieldManager.ID_Execute_transition_delayed_execution &&
				id != GeneralizedFieldManager.ID_Add_time_spent &&
				id != GeneralizedFieldManager.ID_Work_logged_in_transition && 
				id != GeneralizedFieldManager.ID_DateTime_work_logged_in_transition && 
				id != GeneralizedFieldManager.ID_Attachments_add &&
				id != GeneralizedFieldManager.ID_Attachments_replace &&
				id != GeneralizedFieldManager.ID_Transition_attachments && 
				id != GeneralizedFieldManager.ID_Transition_attachments_with_details &&
				id != GeneralizedFieldManager.ID_Number_transition_attachments &&
				id != GeneralizedFieldManager.ID_New_labels &&
			    id != GeneralizedFieldManager.ID_New_comment && 
			    id != GeneralizedFieldManager.ID_New_comment_with_notifications &&
			    id != GeneralizedFieldManager.ID_Transition_comment &&
			    id != GeneralizedFieldManager.ID_New_watchers &&
			    id != GeneralizedFieldManager.ID_Current_transition &&
			    id != GeneralizedFieldManager.ID_Target_status &&
			    id != GeneralizedFieldManager.ID_Parent_issue_status_delayed_writing &&
			    id != GeneralizedFieldManager.ID_Parent_execute_transition &&
			    id != GeneralizedFieldManager.ID_Parent_execute_transition_delayed_execution &&				
				id != GeneralizedFieldManager.ID_Parent_add_time_spent &&					
				id != GeneralizedFieldManager.ID_Parent_work_logged_in_transition &&													
			    id != GeneralizedFieldManager.ID_Parent_attachments_add &&
			    id != GeneralizedFieldManager.ID_Parent_attachments_replace &&
			    id != GeneralizedFieldManager.ID_Parent_new_comment &&
			    id != GeneralizedFieldManager.ID_Parent_new_comment_with_notifications &&
			    id != GeneralizedFieldManager.ID_Parent_new_labels &&
			    id != GeneralizedFieldManager.ID_Parent_new_watchers &&	
			    !field.isStringEphemeral() &&
			    !field.isNumericEphemeral();
	}
	
}
