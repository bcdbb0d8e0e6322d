/*
 * Static helpers used by workflow conditions, validators and functions. They turn comma-separated
 * parameters and free text into Jira objects (statuses, issue types, priorities, resolutions,
 * projects, categories, link types, roles, groups), inspect workflow actions, convert text to
 * timestamps, run and check JQL, and fill template parameter maps with field lists. Each lookup
 * asks ComponentAccessor services on every call; the only shared state is the logger and the
 * time-unit constants. Most name lookups end with a normalizeString comparison, so case and
 * repeated whitespace do not matter there. getJiraDefaulLocale supplies the translation helper
 * used to match statuses, priorities and resolutions, and stringToDate builds on
 * getSuitableDateTimeFormatter and getTimeZone.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.BackingPropertySetManager;
import com.atlassian.jira.config.properties.PropertiesManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.plugin.JiraPluginManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.startup.PluginInfo;
import com.atlassian.jira.startup.PluginInfoProvider;
import com.atlassian.jira.startup.PluginInfos;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.issue.CloneIssueDetails;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.plugin.Plugin;
import com.atlassian.query.Query;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;

/**
 * Holds only static members and no per-instance state, so every method can be called directly on
 * the class.
 */
public final class WorkflowToolbox {
    /**
     * Time units in milliseconds: HOUR is 3,600,000, DAY is 86,400,000 and WEEK is 604,800,000.
     * adjustForWorkTime uses them to turn working days and weeks back into calendar time.
     */
    private static final Double HOUR = 1000.0 * 60.0 * 60.0;
    private static final Double DAY  = 1000.0 * 60.0 * 60.0 * 24.0;
    private static final Double WEEK = 1000.0 * 60.0 * 60.0 * 24.0 * 7.0;
    /**
     * Shared logger for the debug messages about unparseable input and the error messages about
     * locale or encoding failures.
     */
    private static Logger log = Logger.getLogger(WorkflowToolbox.class);

    // Kinds of fields accepted by addMathParserFields()
    public static final int READ_ONLY_FIELDS = 0;
    /**
     * With READ_WRITE_FIELDS, addMathParserFields also publishes the writable number fields under
     * their own key.
     */
    public static final int READ_WRITE_FIELDS = 1;
    /**
     * With ONLY_CUSTOM_FIELD_FIELDS, workflow-only fields are removed from the lists, and the
     * has-changed and transition-screen lists are published empty.
     */
    public static final int ONLY_CUSTOM_FIELD_FIELDS = 2;

    public static final String JSD_PLUGIN_KEY = "com.atlassian.servicedesk";

    /**
     * StringTokenizer skips empty tokens and does not trim, so "a,,b" gives [a, b] and "a, b"
     * gives ["a", " b"].
     */
    public static Collection<String> CommaSeparatedToStringCollection (String commaSeparatedTokensString) {
        Collection<String> output = new LinkedList<String>();
        StringTokenizer st = new StringTokenizer(commaSeparatedTokensString, ",");
        while (st.hasMoreTokens()) {
            output.add(st.nextToken());
        }
        return output;
    }

    /**
     * Compares every element with equals and does not stop at the first hit, so the result is true
     * when any element matches. A null paramName gives false.
     */
    public static boolean existsParamInKeySet(Collection<String> keySet, String paramName) {
        boolean output = false;
        for (String element : keySet) {
            if (element.equals(paramName)) {
                output = true;
            }
        }
        return output;
    }

    /**
     * Returns a new list in the original order, holding only links whose type is not the sub-task
     * link type. The input collection is not modified.
     */
    public static ArrayList<IssueLink> removeSubtaskLinks(Collection<IssueLink> issueLinks) {
        ArrayList<IssueLink> output = new ArrayList<>();
        for (IssueLink issueLink : issueLinks) {
            if (!issueLink.getIssueLinkType().isSubTaskLinkType()) {
                output.add(issueLink);
            }
        }
        return output;
    }

    /**
     * Same filter as removeSubtaskLinks, applied to GeneralizedIssueLink objects through their
     * link type.
     */
    public static ArrayList<GeneralizedIssueLink> removeSubtaskGeneralizedLinks(Collection<GeneralizedIssueLink> issueLinks) {
        ArrayList<GeneralizedIssueLink> output = new ArrayList<>();
        for (GeneralizedIssueLink issueLink : issueLinks) {
            if (!(issueLink.getIssueLinkType().isSubTaskLinkType())) {
                output.add(issueLink);
            }
        }
        return output;
    }

    /* getProjectPropertyValue

     * Extracts the value for a given property in the project description.
     * Properties are expressed in the project description between a pair of {}, i.e: {propertyName=propertyValue}
     * Values of properties should not include the characters { or }.
     * Values of properties are returned trimmed, i.e., the spaces preceding or succeeding the "value" characters are not returned.

    */
    public static String getProjectPropertyValue(String propertyName, String projectDescription) {
        if (projectDescription == null) {  //  A project without description has no properties
            return null;
        }
        // Only the exact text "{name=" matches, so a space before the '=' or a different case in
        // the name means the property is not found. When the property appears more than once, the
        // first occurrence wins.
        int i = projectDescription.indexOf('{' + propertyName + '=');   // Beginning of the property's value
        if (i == -1) {  //  Property not found
            return null;
        }
        // Moves past the '{', the name and the '=', which is why 2 is added. Example: in "{team=
        // Red }" the match is at 0, i becomes 0 + 4 + 2 = 6, the closing brace is at 11, and the
        // substring " Red " is trimmed to "Red".
        i = i + propertyName.length() + 2;
        // The search starts at the value, so the first '}' after it ends the value.
        int j = projectDescription.indexOf('}', i);                     //  End of the property's value
        // A property that is opened but never closed is treated as absent rather than running to
        // the end of the description.
        if (j == -1) {  //  Property not found
            return null;
        }
        String propertyValue = projectDescription.substring(i, j);
        propertyValue = propertyValue.replaceAll("\\s+$", "");  // Eliminates trailing whitespaces
        propertyValue = propertyValue.replaceAll("^\\s+", "");  // Eliminates leading whitespaces
        return propertyValue;
    }

    /**
     * Puts field lists into the template parameter map under fixed keys and overwrites any earlier
     * values. kindOfFields selects between the three behaviours given by the constants above. The
     * numeric arguments are field-type codes understood by GeneralizedFieldManager, and the merge
     * calls combine the lists for several codes into one list.
     */
    public static void addMathParserFields(Map<String, Object> velocityParams, int kindOfFields) {
        ArrayList<GeneralizedField> fieldsToBeAdded = GeneralizedFieldManager.getGeneralizedFieldObjects(2);
        ArrayList<GeneralizedField> restOfFields = GeneralizedFieldManager.getGeneralizedFieldObjects(3);
        restOfFields.addAll(GeneralizedFieldManager.getGeneralizedFieldObjects(4));
        restOfFields.addAll(GeneralizedFieldManager.getGeneralizedFieldObjects(9));
        fieldsToBeAdded = GeneralizedFieldManager.mergeGeneralizedFields(fieldsToBeAdded, restOfFields);
        // Removes the workflow-only fields in place from the merged list before it is published.
        if (kindOfFields == ONLY_CUSTOM_FIELD_FIELDS) {
            GeneralizedFieldManager.removeWorkflowOnlyFields(fieldsToBeAdded);
        }
        velocityParams.put("allNumberGeneralizedFields", fieldsToBeAdded);

        // For the other two kinds, the "writableNumberGeneralizedFields" key is never set, so
        // templates must handle its absence.
        if (kindOfFields == READ_WRITE_FIELDS) {
            // Writable number variables
            fieldsToBeAdded = GeneralizedFieldManager.getWritableGeneralizedFieldObjects(2);
            restOfFields = GeneralizedFieldManager.getWritableGeneralizedFieldObjects(3);
            fieldsToBeAdded.addAll(GeneralizedFieldManager.getWritableGeneralizedFieldObjects(4));
            fieldsToBeAdded.addAll(GeneralizedFieldManager.getWritableGeneralizedFieldObjects(9));
            fieldsToBeAdded = GeneralizedFieldManager.mergeGeneralizedFields(fieldsToBeAdded, restOfFields);
            velocityParams.put("writableNumberGeneralizedFields",fieldsToBeAdded);
        }

        // Select fields get their own list, filtered in the same way as the number fields.
        fieldsToBeAdded = GeneralizedFieldManager.getSelectGeneralizedFieldObjects();
        if (kindOfFields == ONLY_CUSTOM_FIELD_FIELDS) {
            GeneralizedFieldManager.removeWorkflowOnlyFields(fieldsToBeAdded);
        }
        velocityParams.put("selectGeneralizedFields", fieldsToBeAdded);

        // Two type codes are merged into the single list published as cascading fields.
        fieldsToBeAdded = GeneralizedFieldManager.getGeneralizedFieldObjects(7);
        restOfFields = GeneralizedFieldManager.getGeneralizedFieldObjects(24);
        fieldsToBeAdded = GeneralizedFieldManager.mergeGeneralizedFields(fieldsToBeAdded, restOfFields);
        velocityParams.put("cascadingGeneralizedFields", fieldsToBeAdded);

        // A collection of time zones

        ArrayList<String> timezones = new ArrayList<String>();
        // Every time-zone id known to the JVM, sorted alphabetically and wrapped as unmodifiable
        // so that template code cannot change it.
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            timezones.add(id);
        }
        Collections.sort(timezones);
        velocityParams.put("timezones", Collections.unmodifiableCollection(timezones));

        // All fields
        fieldsToBeAdded = GeneralizedFieldManager.getGeneralizedFieldObjects();
        if (kindOfFields == ONLY_CUSTOM_FIELD_FIELDS) {
            GeneralizedFieldManager.removeWorkflowOnlyFields(fieldsToBeAdded);
        }
        velocityParams.put("allGeneralizedFields", fieldsToBeAdded);

        // The history lists are published unfiltered for every kind.
        velocityParams.put("fieldsWithHistory", GeneralizedFieldManager.getFieldsWithHistory());
        velocityParams.put("numericFieldsWithHistory", GeneralizedFieldManager.getNumericFieldsWithHistory());
        velocityParams.put("cascadingFieldsWithHistory", GeneralizedFieldManager.getCascadingFieldsWithHistory());

        // In the else branch, the three keys share one empty list, so templates find the keys
        // present but with nothing to offer.
        if (kindOfFields != ONLY_CUSTOM_FIELD_FIELDS) {
            velocityParams.put("fieldsSupportingHasChanged", GeneralizedFieldManager.getFieldsWithSupportForHasChanged());
            velocityParams.put("cascadingFieldsSupportingHasChanged", GeneralizedFieldManager.getCascadingFieldsWithSupportForHasChanged());
            velocityParams.put("fieldSupportingSetInTransition", GeneralizedFieldManager.getFieldsThatSupportSetInTransitionScreen());
        } else {
            fieldsToBeAdded = new ArrayList<>();
            velocityParams.put("fieldsSupportingHasChanged", fieldsToBeAdded);
            velocityParams.put("cascadingFieldsSupportingHasChanged", fieldsToBeAdded);
            velocityParams.put("fieldSupportingSetInTransition", fieldsToBeAdded);
        }
    }

    /**
     * Fetches the ids of every issue in the project and then loads the issues in a second call. A
     * null project gives an empty list. Entity-layer errors are rethrown as SearchException so
     * that callers handle a single exception type.
     */
    public static List<Issue> getIssuesFromProject(Project project) throws SearchException {
        List<Issue> output;
        if (project != null) {
            try {
                Collection<Long> issueIds = ComponentAccessor.getIssueManager().getIssueIdsForProject(project.getId());
                output = ComponentAccessor.getIssueManager().getIssueObjects(issueIds);
            }  catch (GenericEntityException e) {
                throw new SearchException(e);
            }
        } else {
            output = new ArrayList<>();
        }
        return output;
    }

    /**
     * Resolves the security scheme from its id, then asks the same manager for the projects that
     * use it.
     */
    public static List<Project> getProjectsUsingScheme (long securitySchemeId) {
        IssueSecuritySchemeManager issueSecuritySchemeManager = ComponentAccessor.getComponentOfType(IssueSecuritySchemeManager.class);
        IssueSecurityLevelScheme securityScheme = issueSecuritySchemeManager.getIssueSecurityLevelScheme(securitySchemeId);
        return issueSecuritySchemeManager.getProjectsUsingScheme(securityScheme.getId());
    }

    /**
     * Keeps every link type returned by the manager except the sub-task link type, in the
     * manager's order.
     */
    public static Collection<IssueLinkType> getIssueLinkTypes() {
        ArrayList<IssueLinkType> output = new ArrayList<>();
        Collection<IssueLinkType> issueLinkTypes = (ComponentAccessor.getComponent(IssueLinkTypeManager.class)).getIssueLinkTypes(false);
        for (IssueLinkType issueLinkType : issueLinkTypes) {
            if (!issueLinkType.isSubTaskLinkType()) {
                output.add(issueLinkType);
            }
        }
        return output;
    }

    /**
     * Collects global actions whose unconditional result leads to the step linked to targetStatus.
     * An action whose result step cannot be found in the workflow descriptor is also collected, so
     * such actions appear for every target status.
     */
    public static Collection<ActionDescriptor> getGlobalActionsWithTargetStatus(JiraWorkflow workflow, Status targetStatus) {
        ArrayList<ActionDescriptor> output = new ArrayList<>();
        Collection<ActionDescriptor> actions = workflow.getAllActions();
        StepDescriptor targetStep = workflow.getLinkedStep(targetStatus);
        for (ActionDescriptor action : actions) {
            if (workflow.isGlobalAction(action)) {
                ResultDescriptor result  = action.getUnconditionalResult();
                StepDescriptor candidateStep = workflow.getDescriptor().getStep(result.getStep());
                if (candidateStep == null || candidateStep.equals(targetStep)) {
                    output.add(action);
                }
            }
        }
        return output;
    }

    /**
     * Filters all workflow actions down to those the workflow reports as global.
     */
    public static Collection<ActionDescriptor> getGlobalActions(JiraWorkflow workflow) {
        ArrayList<ActionDescriptor> output = new ArrayList<>();
        Collection<ActionDescriptor> actions = workflow.getAllActions();
        for (ActionDescriptor action : actions) {
            if (workflow.isGlobalAction(action)) {
                output.add(action);
            }
        }
        return output;
    }

    /**
     * Lists the actions of the step linked to the status first, then every global action.
     * Duplicates are not removed.
     */
    public static ArrayList<ActionDescriptor> getAllActionsForStatus(JiraWorkflow workflow, Status status) {
        ArrayList<ActionDescriptor> output = new ArrayList<>();
        List<ActionDescriptor> normalActions = workflow.getLinkedStep(status).getActions();
        output.addAll(normalActions);
        output.addAll(getGlobalActions(workflow));
        return output;
    }

    /**
     * The base formatter is bound to the user found by UsersHelper.getResilientLoggedUser for the
     * issue, so parsing follows that user's zone and format settings.
     */
    public static DateTimeFormatter getSuitableDateTimeFormatter(int fieldType, Issue issue) {
        ApplicationUser currentUser = UsersHelper.getResilientLoggedUser(issue);
        DateTimeFormatter inputFormatter = JIRACompatibilityHelper.getDateTimeFormatter((ComponentAccessor.getComponent(DateTimeFormatterFactory.class)).formatter(), currentUser);
        DateTimeFormatter outputFormatter;
        // Type 3 uses the date-picker style and type 4 uses the date-time-picker style; every
        // other type uses the complete style. stringToDate relies on this split when it retries a
        // date as a datetime.
        if (fieldType == 3) { // Date
            outputFormatter = inputFormatter.withStyle(DateTimeStyle.DATE_PICKER);
        } else if (fieldType == 4) { // DateTime
            outputFormatter = inputFormatter.withStyle(DateTimeStyle.DATE_TIME_PICKER);
        } else {    //  Any other type
            outputFormatter = inputFormatter.withStyle(DateTimeStyle.COMPLETE);
        }
        return outputFormatter;
    }

    /**
     * Matching runs in order: exact translated name, id, both again after trimming, then a
     * normalized comparison of the default-locale translation, and finally of the raw name.
     * Example: " in   progress " fails the first four steps and, once normalized to "IN PROGRESS",
     * matches a status named "In Progress". The first step that finds a status ends the search.
     */
    public static Status getStatusFromString (String statusName) {
        // Tries by the name
        Status output = ComponentAccessor.getConstantsManager().getStatusByTranslatedName(statusName);
        // Tries by ID
        if (output == null) {
            output = ComponentAccessor.getConstantsManager().getStatusObject(statusName);
        }
        // Tries by name, after trimming
        if (output == null) {
            output = ComponentAccessor.getConstantsManager().getStatusByTranslatedName(statusName.trim());
        }
        // Tries by the ID, after trimming
        if (output == null) {
            output = ComponentAccessor.getConstantsManager().getStatusObject(statusName.trim());
        }
        // Tries by the name, after trimming, replacing multiple whitespaces by a single one and converting to upper case
        if (output == null) {
            Collection<Status> statuses = ComponentAccessor.getConstantsManager().getStatusObjects();
            String normalizedInput = normalizeString(statusName);
            // Translations come from the Jira default locale, not from the current user's locale.
            I18nHelper I18nHelper = getJiraDefaulLocale();
            // Tries by the name, after trimming, replacing multiple whitespaces by a single one and converting to upper case
            for (Status status : statuses) {
                // The loop has no break, so when several statuses normalize to the same text, the
                // last one in the collection is returned.
                if (normalizeString(status.getNameTranslation(I18nHelper)).equals(normalizedInput)) {
                    output = status;
                }
            }
            // Tries without using translation at all
            if (output == null) {
                // Also without a break, so the last matching raw name wins.
                for (Status status : statuses) {
                    if (normalizeString(status.getName()).equals(normalizedInput)) {
                        output = status;
                    }
                }
            }
        }
        return output;
    }

    /**
     * The exact-name pass returns the first match. The normalized pass then ignores case,
     * surrounding whitespace and repeated inner whitespace. Null is returned when neither pass
     * matches.
     */
    public static IssueType getIssueTypeFromString (String s, Collection<IssueType> allIssueTypes) {
        // Tries first with the full name.

        IssueType output = null;
        for (IssueType t : allIssueTypes) {
            if (t.getName().equals(s)) {
                output = t;
                break;
            }
        }
        // Tries comparing in upper case and trying to avoid redundant whitespaces

        if (output == null) {
            String comparisonName = normalizeString(s);
            for (IssueType t : allIssueTypes) {
                if (normalizeString(t.getName()).equals(comparisonName)) {
                    output = t;
                    break;
                }
            }
        }
        return output;
    }

    /**
     * Returns the priority at zero-based position n.intValue() in the order given by
     * JIRACompatibilityHelper.getPriorities. intValue drops any fraction, so 2.7 selects index 2,
     * the third priority. A negative or too-large index gives null.
     */
    public static Priority getPriorityFromNumber(Number n, Issue issue) {
        Priority output = null;
        Collection<Priority> priorities = JIRACompatibilityHelper.getPriorities(issue);
        int i = 0;
        for (Priority p : priorities) {
            if (n.intValue() == i) {
                output = p;
                break;
            }
            i++;
        }
        return output;
    }

    /**
     * Tries the id first, then four name passes that each stop at the first match: raw name
     * trimmed, translated name trimmed, raw name upper-cased, translated name upper-cased.
     * Example: "  high " fails the id and both exact passes, then normalizes to "HIGH" and matches
     * a priority named "High".
     */
    public static Priority getPriorityFromString (String s) {
        Priority output = ComponentAccessor.getConstantsManager().getPriorityObject(s);
        if (output == null) {
            String processedS = normalizeString(s);
            Collection<Priority> priorities = ComponentAccessor.getConstantsManager().getPriorityObjects();
            I18nHelper i18nHelper = getJiraDefaulLocale();
            // Tries to convert directly by the untranslated name.
            for (Priority p : priorities) {
                if (p.getName().trim().equals(s.trim())) {
                    output = p;
                    break;
                }
            }
            // Tries by the translated name, if needed
            if (output == null) {
                for (Priority p : priorities) {
                    if (p.getNameTranslation(i18nHelper).trim().equals(s.trim())) {
                        output = p;
                        break;
                    }
                }
            }
            // Tries by the untranslated name, converted to upper case and without whitespaces, if needed.
            if (output == null) {
                for (Priority p : priorities) {
                    // Only the input is collapsed by normalizeString; the priority name is just
                    // trimmed and upper-cased. A name that contains repeated inner spaces
                    // therefore never matches in these two passes.
                    if (p.getName().trim().toUpperCase().equals(processedS)) {
                        output = p;
                        break;
                    }
                }
            }
            // Tries by the translated name, converted to upper case and without whitespaces, if needed.
            if (output == null) {
                for (Priority p : priorities) {
                    if (p.getNameTranslation(i18nHelper).trim().toUpperCase().equals(processedS)) {
                        output = p;
                        break;
                    }
                }
            }
        }
        return output;
    }

    /**
     * Same two-pass scheme as getIssueTypeFromString: exact name first, then the normalized
     * comparison.
     */
    public static ProjectCategory getProjectCategoryFromString(String s, Collection<ProjectCategory> allProjectCategories) {
        // Tries first with the full name.
        ProjectCategory output = null;
        for (ProjectCategory c: allProjectCategories) {
            if (c.getName().equals(s)) {
                output = c;
                break;
            }
        }
        // Tries comparing in upper case and ignoring redundant whitespaces
        if (output == null) {
            String normalizedS = normalizeString(s);
            for (ProjectCategory c : allProjectCategories) {
                if (normalizedS.equals(normalizeString(c.getName()))) {
                    output = c;
                    break;
                }
            }
        }
        return output;
    }

    /**
     * Loads every project and delegates to getProjectFromString, so the normalized-name pass
     * searches the whole project list.
     */
    public static Project getProjectFromSring(String s) {
        List<Project> projects = ComponentAccessor.getProjectManager().getProjectObjects();
        return getProjectFromString(s, projects);
    }

    /**
     * Tries the key and then the exact name through the project manager. Only the final
     * normalized-name pass uses allProjects, so passing a subset limits only that pass.
     */
    public static Project getProjectFromString(String s, Collection<Project> allProjects) {
        // Tries first to get by key
        Project output = ComponentAccessor.getProjectManager().getProjectObjByKey(s);
        // Tries to get by name
        if (output == null) {
            output = ComponentAccessor.getProjectManager().getProjectObjByName(s);
        }

        // Tries by the normalized name, if needed
        if (output == null) {
            String normalizedS = normalizeString(s);
            for (Project p : allProjects) {
                if (normalizeString(p.getName()).equals(normalizedS)) {
                    output = p;
                    break;
                }
            }
        }
        return output;
    }

    // First tries by ID and then by the names
    public static Resolution getResolutionFromString(String s) {
        Resolution output = ComponentAccessor.getConstantsManager().getResolutionObject(s);
        if (output == null) {
            Collection<Resolution> resolutions = ComponentAccessor.getConstantsManager().getResolutionObjects();
            // When no resolution has the given id, the four-pass name match runs over all
            // resolutions.
            output = getResolutionFromString(s, resolutions);
        }
        return output;
    }

    // Tries the untranslated and translated names, first trimmed and then normalized
    public static Resolution getResolutionFromString(String s, Collection<Resolution> allRsolutions) {
        Resolution output = null;
        // Computed once for the two upper-case passes. For example, "  won't   fix " becomes
        // "WON'T FIX".
        String processedS = normalizeString(s);
        I18nHelper i18nHelper = getJiraDefaulLocale();

        // Tries to get by name directly
        for (Resolution r : allRsolutions) {
            if (r.getName().trim().equals(s.trim())) {
                output = r;
                break;
            }
        }

        // Tries by the translated name
        if (output == null) {
            for (Resolution r : allRsolutions) {
                if (r.getNameTranslation(i18nHelper).trim().equals(s.trim())) {
                    output = r;
                    break;
                }
            }
        }

        // Tries by the untranslated name, converted to upper case and without whitespaces, if needed.
        if (output == null) {
            for (Resolution r : allRsolutions) {
                if (r.getName().trim().toUpperCase().equals(processedS)) {
                    output = r;
                    break;
                }
            }
        }

        // Tries by the translated name, converted to upper case and without whitespaces, if needed.
        if (output == null) {
            for (Resolution r: allRsolutions) {
                if (r.getNameTranslation(i18nHelper).trim().toUpperCase().equals(processedS)) {
                    output = r;
                    break;
                }
            }
        }
        return output;
    }

    // Returns the keys of the issues
    public static ArrayList<String> parseIssueKeys (String s) {
        // Tokens are trimmed and kept only when an issue with that key exists. Order and
        // duplicates are preserved, and unknown keys are silently dropped, so "A-1, X-9" with no
        // X-9 gives [A-1].
        ArrayList<String> output = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if ((ComponentAccessor.getIssueManager().getIssueObject(token) != null)) {
                output.add(token);
            }
        }
        return output;
    }

    /**
     * Each trimmed token is looked up by inward description. One token can match several link
     * types, and all of them are appended.
     */
    public static ArrayList<IssueLinkType> parseInwardIssueLinkTypes(String s) {
        ArrayList<IssueLinkType> output = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            output.addAll(getInwardIssueLinkTypeFromString(token));
        }
        return output;
    }

    /**
     * Same as parseInwardIssueLinkTypes, matching on the outward description instead.
     */
    public static ArrayList<IssueLinkType> parseOutwardIssueLinkTypes(String s) {
        ArrayList<IssueLinkType> output = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            output.addAll(getOutwardIssueLinkTypeFromString(token));
        }
        return output;
    }

    /**
     * Returns the manager's result unchanged, which may hold several link types that share the
     * description.
     */
    public static Collection<IssueLinkType> getInwardIssueLinkTypeFromString(String s) {
        Collection<IssueLinkType> output = (ComponentAccessor.getComponent(IssueLinkTypeManager.class)).getIssueLinkTypesByInwardDescription(s);
        return output;
    }

    public static Collection<IssueLinkType> getOutwardIssueLinkTypeFromString(String s) {
        Collection<IssueLinkType> output = (ComponentAccessor.getComponent(IssueLinkTypeManager.class)).getIssueLinkTypesByOutwardDescription(s);
        return output;
    }

    /**
     * Trims, collapses each whitespace run into one space and upper-cases with the default locale.
     * For example, " in\tprogress " becomes "IN PROGRESS". Null stays null.
     */
    public static String normalizeString(String s) {
        return (s != null ? s.trim().replaceAll("\\s+", " ").toUpperCase() : null);
    }

    /**
     * Applies normalizeString element by element, keeping order, duplicates and nulls.
     */
    public static ArrayList<String> normalizeStringCollection(Collection<String> stringCollection) {
        ArrayList<String> output = new ArrayList<>();
        for (String s : stringCollection) {
            output.add(normalizeString(s));
        }
        return output;
    }

    /**
     * Follows the action's unconditional result to its step and returns that step's linked status.
     * Null is returned when the result step is not present in the workflow descriptor.
     */
    public static Status getTargetStatus(ActionDescriptor action, JiraWorkflow workflow) {
        Status output = null;
        ResultDescriptor result  = action.getUnconditionalResult();
        StepDescriptor targetStep = workflow.getDescriptor().getStep(result.getStep());
        if (targetStep != null) {
            output = workflow.getLinkedStatusObject(targetStep);
        }
        return output;
    }

    /**
     * Builds a fresh PropertiesManager on each call and reads the key from the application
     * property set. The value may be null when the key is absent.
     */
    public static String getStringProperty(String key) {
        PropertiesManager propertiesManager = new PropertiesManager(ComponentAccessor.getComponent(BackingPropertySetManager.class));
        PropertySet propertySet = propertiesManager.getPropertySet();
        return propertySet.getString(key);
    }

    /**
     * Resolves the default locale from the "jira.i18n.default.locale" property. When that property
     * is missing, the locale is built from the JVM's user.language and user.country. Example: "es"
     * and "ES" give "es_ES", and an empty country gives just "es".
     */
    public static I18nHelper getJiraDefaulLocale() {
        String localeAsString = WorkflowToolbox.getStringProperty("jira.i18n.default.locale");
        if (localeAsString == null) {
            String language = System.getProperty("user.language");
            String country = System.getProperty("user.country");
            localeAsString = language;
            if (country != null && !country.equals("")) {
                localeAsString += "_" + country;
            }
        }
        LocaleManager localeManager = ComponentAccessor.getLocaleManager();
        I18nHelper.BeanFactory beanFactory = ComponentAccessor.getI18nHelperFactory();
        I18nHelper i18nHelper = beanFactory.getInstance(localeManager.getLocale(localeAsString));
        // When no helper can be built for the resolved locale, it retries with a fixed locale
        // string and logs an error, so callers still receive a helper.
        if (i18nHelper == null) {
            // If for any reason this is not solvable, I need to use the user's default locale
            i18nHelper = beanFactory.getInstance(localeManager.getLocale("-1"));
            log.error("*** COULDN'T RESOLVE JIRA DEFAULT'S LOCALE, SO JIRA WORKFLOW TOOLBOX IS USING USER'S LOCALE.");
        }
        return i18nHelper;
    }

    /**
     * Keeps the first occurrence of each value in its original order. A null value is kept once.
     * Each contains call scans the output, so cost grows with the square of the size.
     */
    public static ArrayList<String> removeDuplicatedValues(Collection<String> values) {
        ArrayList<String> output = new ArrayList<>();
        for (String v : values) {
            if (!output.contains(v)) {
                output.add(v);
            }
        }
        return output;
    }

    /**
     * The element is parsed inside the loop. A non-numeric element therefore logs one debug line
     * per role and ends as false, and an empty role collection returns false without parsing.
     * Example: "10002" is valid only if some role has id 10002.
     */
    public static boolean isValidProjectRoleId(String element, Collection<ProjectRole> allProjectRoles) {
        boolean output = false;
        for (ProjectRole pr : allProjectRoles) {
            try {
                Long elementValue = Long.valueOf(element);
                if (pr.getId().equals(elementValue)) {
                    output = true;
                    break;
                }
            } catch (Exception e) {
                log.debug("*** Value \"" + element + "\" is not a valid Project Role identifier.");
            }
        }
        return output;
    }

    /**
     * Compares each element with the last kept one and drops it when equal, treating two nulls as
     * equal. For example, [a, a, b, a, null, null] gives [a, b, a, null]. The input list is not
     * changed.
     */
    public static <E> ArrayList<E> removeConsecutiveRepeatedElements(ArrayList<E> input) {
        ArrayList<E> output = new ArrayList<>();
        if (!input.isEmpty()) {
            output.add(input.get(0));
            int inputSize = input.size();
            for (int i = 1; i < inputSize; i++) {
                E previousValue = output.get(output.size() - 1);
                E e = input.get(i);
                if ((previousValue != null && !previousValue.equals(e)) || (previousValue == null && e != null)) {
                    output.add(e);
                }
            }
        }
        return output;
    }

    /**
     * The keywords are case-sensitive and checked after trimming. "LOCAL" means the JVM default
     * zone and "USER_LOCAL" means the zone of the user resolved for the issue. Any other text goes
     * to TimeZone.getTimeZone, which falls back to GMT for ids it does not know.
     */
    public static TimeZone getTimeZone(String z, Issue sesionIssue) {
        TimeZone output = null;
        String timeZoneId = z.trim();
        if (timeZoneId.equals("LOCAL")) {
            GregorianCalendar calendar = new GregorianCalendar();
            output = calendar.getTimeZone();
        } else if (timeZoneId.equals("USER_LOCAL")) {
            ApplicationUser currentUser = UsersHelper.getResilientLoggedUser(sesionIssue);
            DateTimeFormatter dateTimeFormatter = JIRACompatibilityHelper.getDateTimeFormatter((ComponentAccessor.getComponent(DateTimeFormatterFactory.class)).formatter(), currentUser);
            output = dateTimeFormatter.getZone();
        } else {
            output = TimeZone.getTimeZone(timeZoneId);
        }
        return output;
    }

    /**
     * When no field is given, it parses as type 3, which getSuitableDateTimeFormatter treats as a
     * date.
     */
    public static Timestamp stringToDate(String input, Issue issue, String timeZoneId, GeneralizedField g) {
        int fieldType;
        if (g != null) {
            fieldType = g.getType();
        } else {
            fieldType = 3;
        }
        return stringToDate(input, issue, timeZoneId, fieldType);
    }

    /**
     * Null input gives null. Trimmed text that JqlDateSupport accepts, such as relative forms like
     * "-2d", is converted by it; anything else is parsed with the field-type formatter. The
     * timeZoneId applies only to the JqlDateSupport branch.
     */
    public static Timestamp stringToDate(String input, Issue issue, String timeZoneId, int fieldType) {
        Timestamp output = null;
        if (input != null) {
            JqlDateSupport jqlDateSupport = ComponentAccessor.getComponent(JqlDateSupport.class);
            String inputString = input.trim();
            // This call is needed here for converting date "shortcuts" to actual dates, such as "-2d"
            if (!jqlDateSupport.validate(inputString)) {
                // The following may return a null, but at least it tries.
                // A date that can't be parsed is retried as a datetime.
                do {
                    try {
                        Date d = getSuitableDateTimeFormatter(fieldType, issue).parse(inputString);
                        output = new Timestamp(d.getTime());
                    } catch (IllegalArgumentException e) {
                        log.debug("*** IMPOSSIBLE TO CONVERT STRING \"" + inputString + "\" TO DATE.");
                        output = null;
                    } catch (UnsupportedOperationException e) {
                        log.debug("*** IMPOSSIBLE TO CONVERT STRING \"" + inputString + "\" TO DATE.");
                        output = null;
                    }
                    // A failed date (type 3) is retried once as a datetime (type 4). The next pass
                    // then breaks because the type is no longer 3, so there are at most two
                    // attempts, and other types get one attempt.
                    if (output == null && fieldType == 3) {
                        fieldType = 4;
                    } else {
                        break;
                    }
                } while (true);
            } else {
                // The first conversion uses the default zone. When a zone id is given and
                // resolves, the same text is converted again in that zone and replaces the first
                // result.
                Date d = jqlDateSupport.convertToDate(inputString);
                // If a time zone is specified, replaces the date we just got
                if (timeZoneId != null) {
                    TimeZone timeZone = getTimeZone(timeZoneId, issue);
                    if (timeZone != null) {
                        d = jqlDateSupport.convertToDate(inputString, timeZone);
                    }
                }
                output = new Timestamp(d.getTime());

            }
        }
        return output;
    }

    public static boolean inStackTrace(Class<?> c, String methodName) {
        return WorkflowToolbox.inStackTrace(c.getName(), methodName);
    }

    /**
     * Walks every frame of the current thread's stack and needs an exact match of both the class
     * name and the method name. Cost grows with stack depth.
     */
    public static boolean inStackTrace(String className, String methodName) {
        boolean output = false;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement call : stackTrace) {
            if (call.getClassName().equals(className) && call.getMethodName().equals(methodName)) {
                output = true;
                break;
            }
        }
        return output;
    }

    /**
     * Detects cloning by looking for either the clone web action's doExecute or the clone
     * command's call method on the stack. It gives the right answer only while the caller runs
     * inside that operation's thread.
     */
    public static boolean issueIsBeingCloned() {
        return WorkflowToolbox.inStackTrace(CloneIssueDetails.class, "doExecute") || WorkflowToolbox.inStackTrace("com.atlassian.jira.bc.issue.CloneIssueCommand", "call");
    }

    /**
     * Returns the category name, or an empty string when the project has no category, so callers
     * never receive null here.
     */
    public static String getProjectCategory(Project project) {
        ProjectCategory projectCategory = project.getProjectCategoryObject();
        String output;
        if (projectCategory != null) {
            output = projectCategory.getName();
        } else {
            output = "";
        }
        return output;
    }

    /**
     * Checks only enabled plugins, by exact key. An installed but disabled plugin gives false.
     */
    public static boolean isPluginActive(String pluginKey) {
        boolean output = false;
        Collection<Plugin> installedPlugins = (ComponentAccessor.getComponent(JiraPluginManager.class)).getEnabledPlugins();
        for (Plugin p : installedPlugins) {
            if (p.getKey().equals(pluginKey)) {
                output = true;
                break;
            }
        }
        return output;
    }

    /**
     * Searches the user-installed plugin infos for the key and returns their version string. Null
     * is returned when no plugin has that key.
     */
    public static String getPluginVersion(String pluginKey) {
        String output = null;
        PluginInfos pluginInfos = (ComponentAccessor.getComponent(PluginInfoProvider.class)).getUserPlugins();
        for (PluginInfo info : pluginInfos) {
            if (info.getKey().equals(pluginKey)) {
                output = info.getPluginInformation().getVersion();
                break;
            }
        }
        return output;
    }

    /**
     * Drops everything from the first dot onwards and parses the rest, so "7.13.0" gives 7 and "8"
     * gives 8. A leading part that is not an integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getMajorVersion(String version) {
        return Integer.parseInt(version.replaceAll("\\..+$", ""));
    }

    /**
     * Reads the named argument from a condition's or validator's args. Any other descriptor is
     * cast to FunctionDescriptor. Tokens are trimmed and empty ones skipped, so "a, b,,c" gives
     * [a, b, c].
     */
    public static Collection<String> commaSeparatedStringToStringList(AbstractDescriptor descriptor, String parameterName) {
        String commaSeparatedList = "";
        if (descriptor instanceof ConditionDescriptor) {
            commaSeparatedList = (String) ((ConditionDescriptor) descriptor).getArgs().get(parameterName);
        } else if (descriptor instanceof ValidatorDescriptor) {
            commaSeparatedList = (String) ((ValidatorDescriptor) descriptor).getArgs().get(parameterName);
        } else {    //  FunctionDescriptor
            commaSeparatedList = (String) ((FunctionDescriptor) descriptor).getArgs().get(parameterName);
        }
        Collection<String> output = new LinkedList<String>();
        StringTokenizer st = new StringTokenizer(commaSeparatedList, ",");
        while (st.hasMoreTokens()) {
            output.add(st.nextToken().trim());
        }
        return output;
    }

    /**
     * Same argument lookup as commaSeparatedStringToStringList, but each trimmed token goes
     * through Long.valueOf. " 10, 20" gives [10, 20], and a non-numeric token throws
     * NumberFormatException.
     */
    public static Collection<Long> commaSeparatedStringToLongList(AbstractDescriptor descriptor, String parameterName) {
        String commaSeparatedList = "";
        if (descriptor instanceof ConditionDescriptor) {
            commaSeparatedList = (String) ((ConditionDescriptor) descriptor).getArgs().get(parameterName);
        } else if (descriptor instanceof ValidatorDescriptor) {
            commaSeparatedList = (String) ((ValidatorDescriptor) descriptor).getArgs().get(parameterName);
        } else {
            commaSeparatedList = (String) ((FunctionDescriptor) descriptor).getArgs().get(parameterName);
        }
        Collection<Long> output = new LinkedList<Long>();
        StringTokenizer st = new StringTokenizer(commaSeparatedList, ",");
        while (st.hasMoreTokens()) {
            output.add(Long.valueOf(st.nextToken().trim()));
        }
        return output;
    }

    /**
     * Wraps each id in a new GeneralizedField, in the same order.
     */
    public static ArrayList<GeneralizedField> generalizedFieldsFromLongList(Collection<Long> fieldIds) {
        ArrayList<GeneralizedField> output = new ArrayList<>();
        for (Long id : fieldIds) {
            output.add(new GeneralizedField(id));
        }
        return output;
    }

    /**
     * Null ids and ids with no matching role are skipped, so the result can be shorter than the
     * input.
     */
    public static ArrayList<ProjectRole> projectRolesFromLongList(Collection<Long> projectRolesIds) {
        ArrayList<ProjectRole> output = new ArrayList<>();
        for (Long id : projectRolesIds) {
            if (id != null) {
                ProjectRole r = (ComponentAccessor.getComponent(ProjectRoleManager.class)).getProjectRole(id);
                if (r != null) {
                    output.add(r);
                }
            }
        }
        return output;
    }

    /**
     * Null names and names with no matching group are skipped.
     */
    public static ArrayList<Group> groupsFromStringList (Collection<String> groupNames) {
        ArrayList<Group> output = new ArrayList<>();
        for (String s : groupNames) {
            if (s != null) {
                Group g = ComponentAccessor.getGroupManager().getGroupObject(s);
                if (g != null) {
                    output.add(g);
                }
            }
        }
        return output;
    }

    /**
     * Runs the query as the user resolved for the issue, with an unlimited pager, so every match
     * is loaded. A null or blank query gives null rather than an empty list, and a
     * FieldValidationException is only logged, also leaving null. Parse, search and argument
     * errors become WorkflowException with fixed message text.
     */
    public static List<Issue> getIssuesFromSQLQuery(Issue sesionIssue, String jqlQuery) throws WorkflowException {
        List<Issue> output = null;
        if (jqlQuery != null && !jqlQuery.trim().isEmpty()) {
            JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
            SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
            ApplicationUser user = UsersHelper.getResilientLoggedUser(sesionIssue);
            try {
                Query query = jqlQueryParser.parseQuery(jqlQuery);
                SearchResults results = JIRACompatibilityHelper.search(searchService, user, query, PagerFilter.getUnlimitedFilter());
                output = results.getIssues();
            } catch (JqlParseException e) {
                throw new WorkflowException("INVALID JQL QUERY '" + jqlQuery + "' WHEN OBTAINING EPIC ISSUE.");
            } catch (SearchException e) {
                throw new WorkflowException("ERROR AT EXECUTING JQL QUERY '" + jqlQuery + "' WHEN OBTAINING EPIC ISSUE.");
            } catch (IllegalArgumentException e) {
                throw new WorkflowException("INVALID ARGUMENT ON JQL QUERY '" + jqlQuery + "' WHEN OBTAINING EPIC ISSUE.");
            } catch (FieldValidationException e) {
                log.debug("*** JQL QUERY COULDN'T BE EXECUTED DUE TO A FieldValidationException: \"" + jqlQuery + "\"");
            }
        }
        return output;
    }

    /**
     * Returns the first custom field whose type key matches, in manager order, or null when none
     * matches.
     */
    public static CustomField getCustomFieldWithKey (String customFieldTypeKey) {
        CustomField output = null;
        List<CustomField> customFields = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
        for (CustomField f : customFields) {
            if (f.getCustomFieldType().getKey().equals(customFieldTypeKey)) {
                output = f;
                break;
            }
        }
        return output;
    }

    /**
     * Runs the task once after the delay, on a timer of its own that is cancelled once the task
     * has run, so that its thread ends with the task. Returns that timer.
     */
    public static Timer runOnceLater(final TimerTask task, long delay) {
        // The no-argument Timer constructor starts a non-daemon thread, which stays alive until
        // the cancel below runs.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // Cancelling inside finally stops the timer thread even when the task throws.
                    timer.cancel();
                }
            }
        }, delay);
        return timer;
    }

    /**
     * Reads the base URL from the application properties on every call.
     */
    public static String getJIRABaseURL() {
        return ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
    }

    /**
     * The pager fetches up to 1000 issues, but getTotal reports the full number of matches, which
     * can be larger.
     */
    public static int numberOfIssuesReturnedByJqlQuery(SearchService searchService, ApplicationUser user, Query query) throws SearchException {
        SearchResults results = JIRACompatibilityHelper.search(searchService, user, query, new PagerFilter(1000));
        return results.getTotal();
    }

    /**
     * Only parses the query and never runs it. Null or blank queries pass silently, and parse or
     * argument errors become WorkflowException.
     */
    public static void checkJQLQuery (String query) throws WorkflowException {
        if (query != null && !query.trim().isEmpty()) {
            try {
                JqlQueryParser jqlQueryParser = ComponentAccessor.getComponent(JqlQueryParser.class);
                jqlQueryParser.parseQuery(query);
            } catch (JqlParseException e) {
                throw new WorkflowException("Error: Invalid JQL query: \"" + query + "\"");
            } catch (IllegalArgumentException e) {
                throw new WorkflowException("Error: Invalid argument in JQL query:  \"" + query + "\"");
            }
        }
    }

    // This static method adjusts a duration for representing the work time instead of the elapsed time.
    public static Double adjustForWorkTime(Double duration) {
        TimeTrackingConfiguration timeTrackingConfiguration = ComponentAccessor.getComponent(TimeTrackingConfiguration.class);
        Double timePerDay = timeTrackingConfiguration.getHoursPerDay().doubleValue() * HOUR;
        Double timePerWeek = timeTrackingConfiguration.getDaysPerWeek().doubleValue() * timePerDay;
        // Durations are in milliseconds. Working time is split into whole work weeks, whole work
        // days and the remainder, and each part is rescaled to calendar length. Example with 8
        // hours per day and 5 days per week: 50 working hours gives 2 h + 1 × 24 h + 1 × 168 h =
        // 194 calendar hours.
        return duration % timePerDay + Math.floor(duration % timePerWeek / timePerDay) * DAY + Math.floor(duration / timePerWeek) * WEEK;
    }

    /**
     * URLEncoder writes spaces as '+', which are replaced with %20. A literal '+' is already
     * encoded as %2B, so "a b+c" gives "a%20b%2Bc". Null is returned as null, and if encoding
     * fails the input is returned unchanged.
     */
    public static String URLEncode(String input) {
        String output = input;
        if (input != null) {
            try {
                output = URLEncoder.encode(input, "UTF-8").replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                log.error("*** ERROR: Unsupported encoding while URL encoding the following string: " + input, e);
            }
        }
        return output;
    }

    /**
     * URLDecoder turns '+' into a space as well as decoding %XX sequences. Null is returned as
     * null, and if decoding fails the input is returned unchanged.
     */
    public static String URLDecode(String input) {
        String output = input;
        if (input != null) {
            try {
                output = URLDecoder.decode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                log.error("*** ERROR: Unsupported encoding while URL decoding the following string: " + input, e);
            }
        }
        return output;
    }
}
