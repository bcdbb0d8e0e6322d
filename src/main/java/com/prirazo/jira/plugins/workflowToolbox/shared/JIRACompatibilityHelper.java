/*
 * Wraps Jira API calls whose signatures changed between platform releases, so callers can always
 * pass an ApplicationUser whatever release is running. Each public method asks ReflectionHelper
 * for the Jira version, picks the matching overload by parameter types (ApplicationUser from major
 * version 7 on, the Crowd User from getDirectoryUser before that) and invokes it reflectively.
 * Results are cast back, and where older releases return Crowd users they are converted with
 * ApplicationUsers.from. No state is shared between calls beyond the static logger: every call
 * re-reads the version and looks the target method up again.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.query.Query;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Static-only utility; element 0 of the version array is compared as the major release and element
 * 1 as the minor release.
 */
public class JIRACompatibilityHelper {
    /**
     * Used only where a missing method or class is logged, in editVersionDetails and
     * getPriorities; the other wrappers return null or do nothing without logging.
     */
    private static final Logger log = Logger.getLogger(JIRACompatibilityHelper.class);

    /**
     * Renames and redescribes a version and then persists it. The method lookup uses the same
     * three-parameter signature on every release, so only the handling of the call's effect
     * depends on the version. If the method cannot be found, nothing is changed and only an error
     * is logged.
     */
    public static void editVersionDetails(Version version, String name, String description) {
        final String METHOD_NAME = "editVersionDetails";
        
        VersionManager versionManager = ComponentAccessor.getVersionManager();

        Method method = ReflectionHelper.getMethod(VersionManager.class, METHOD_NAME, Version.class, String.class, String.class);
        
        if (method != null) {
            if (ReflectionHelper.getJiraVersion()[0] >= 7) {
                // JIRA 7+ returns the edited version instead of modifying the given one
                Version newVersion = (Version) ReflectionHelper.invokeMethod(versionManager, method, version, name, description);
                versionManager.update(newVersion);
            }
            else {
                // On older releases the call changes the passed Version itself, so that same
                // object is what gets persisted.
                ReflectionHelper.invokeMethod(versionManager, method, version, name, description);
                versionManager.update(version);
            }
        }
        else {
            log.error("*** UNEXPECTED ERROR: Method '" + METHOD_NAME + "' not found at '" + VersionManager.class + "'. Please, notify the error at https://servicedesk.example/customer/portal/2");
        }
    }
    
    /**
     * Returns the priorities that apply to the issue. From 7.6 on they come from the issue's
     * priority scheme; before that, every priority known to the ConstantsManager is returned
     * whatever the issue. For example, version {7,5} takes the global list, while {7,6} and {8,0}
     * take the scheme path. If the scheme manager class cannot be loaded, the error is logged and
     * null is returned.
     */
    public static Collection<Priority> getPriorities(Issue issue) {
        Collection<Priority> output = null;

        if (ReflectionHelper.getJiraVersion()[0] >= 8 || (ReflectionHelper.getJiraVersion()[0] == 7 && ReflectionHelper.getJiraVersion()[1] >= 6)) {
            try {
                // The class is loaded by name so this class still links on releases that do not
                // have it; the component instance is then fetched from ComponentAccessor.
                Object prioritySchemeManager = ComponentAccessor.getComponent(Class.forName("com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager"));
                // The scheme lookup takes two steps: getOptions gives the priority ids configured
                // for the issue's context, and getPrioritiesFromIds below turns those ids into
                // Priority objects. The parameter type is passed by name so that the issue matches
                // the IssueContext parameter.
                List<String> priorityIds = (List<String>) ReflectionHelper.invokeMethodWithClassNameAtArgument(prioritySchemeManager, "getOptions", "com.atlassian.jira.issue.context.IssueContext", issue);
                output = (List<Priority>) ReflectionHelper.invokeMethodWithClassNameAtArgument(prioritySchemeManager, "getPrioritiesFromIds", "java.util.Collection", priorityIds);
            }
            catch (ClassNotFoundException e) {
                log.error("*** UNEXPECTED ERROR: Class 'com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager' not found in JIRA " + Arrays.toString(ReflectionHelper.getJiraVersion()) + ". Please notify this error at https://servicedesk.example/customer/portal/2", e);
            }
        }
        else {
            output = ComponentAccessor.getConstantsManager().getPriorityObjects();
        }

        return output;
    }
    
    /**
     * Runs a search as the given user through whichever search overload the release provides. It
     * returns null when no matching overload is found. SearchException is declared so callers
     * handle search failures the same way on every release.
     */
    public static SearchResults search(SearchService searchService, ApplicationUser user, Query query, PagerFilter<?> pager) throws SearchException {
        final String METHOD_NAME = "search";

        SearchResults output = null;
        Object userObject;
        
        Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            method = ReflectionHelper.getMethod(SearchService.class, "search", ApplicationUser.class, Query.class, PagerFilter.class);
            userObject = user;
        }
        else {
            method = ReflectionHelper.getMethod(SearchService.class, "search", User.class, Query.class, PagerFilter.class);
            // Before 7 the user is unwrapped to its Crowd directory user, so the user must be
            // non-null on this path.
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
           output = (SearchResults) ReflectionHelper.invokeMethod(searchService, method, userObject, query, pager);
        }

        return output;
    }
    
    /**
     * Returns a formatter bound to the user's preferences, built by calling forUser on the given
     * formatter. The given formatter itself is not returned.
     */
    public static DateTimeFormatter getDateTimeFormatter(DateTimeFormatter dateTimeFormatter, ApplicationUser user) {
        final String METHOD_NAME = "forUser";
        
        DateTimeFormatter output = null;
        Object userObject;
        
        Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            method = ReflectionHelper.getMethod(DateTimeFormatter.class, "forUser", ApplicationUser.class);
            userObject = user;
        }
        else {
        	method = ReflectionHelper.getMethod(DateTimeFormatter.class, "forUser", User.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	output = (DateTimeFormatter) ReflectionHelper.invokeMethod(dateTimeFormatter, method, userObject);
        }

        return output;
    }
    
    /**
     * Starts from an empty list, so a null user or a missing overload gives an empty collection
     * rather than null. A null user skips the lookup entirely, which also avoids calling
     * getDirectoryUser on null for older releases.
     */
    public static Collection<String> getGroupNamesForUser(GroupManager groupManager, ApplicationUser user) {
        final String METHOD_NAME = "getGroupNamesForUser";
        
        Collection<String> output =  new ArrayList<String>();
        
        if (user != null) {
            Object userObject;
            
            Method method;
            if (ReflectionHelper.getJiraVersion()[0] >= 7) {
                method = ReflectionHelper.getMethod(GroupManager.class, "getGroupNamesForUser", ApplicationUser.class);
                userObject = user;
            }
            else {
                method = ReflectionHelper.getMethod(GroupManager.class, "getGroupNamesForUser", User.class);
                userObject = user.getDirectoryUser();
            }
    
            if (method != null) {
            	output = (Collection<String>) ReflectionHelper.invokeMethod(groupManager, method, userObject);
            }
        }

        return output;
    }

    /**
     * Fetches the issue's remote links as the given user and unwraps the list from the service's
     * result object. It returns null only when no overload is found.
     */
    public static List<RemoteIssueLink> getRemoteIssueLinksForIssue(RemoteIssueLinkService remoteIssueLinkService, ApplicationUser user, Issue issue) {
        final String METHOD_NAME = "getRemoteIssueLinksForIssue";

        List<RemoteIssueLink> output = null;
        Object userObject;
        
        Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            method = ReflectionHelper.getMethod(RemoteIssueLinkService.class, "getRemoteIssueLinksForIssue", ApplicationUser.class, Issue.class);
            userObject = user;
        }
        else {
        	method = ReflectionHelper.getMethod(RemoteIssueLinkService.class, "getRemoteIssueLinksForIssue", User.class, Issue.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	RemoteIssueLinkService.RemoteIssueLinkListResult result = (RemoteIssueLinkService.RemoteIssueLinkListResult) ReflectionHelper.invokeMethod(remoteIssueLinkService, method, userObject, issue);
            output = result.getRemoteIssueLinks();
        }

        return output;
    }
    
    /**
     * Chooses among four overloads: the user type depends on the release, and a null
     * transitionOptions selects the overload without a TransitionOptions parameter. The result is
     * what transition expects as its validated input.
     */
    public static IssueService.TransitionValidationResult validateTransition(IssueService issueService, ApplicationUser user, Long issueId, int actionId, IssueInputParameters issueInputParameters, TransitionOptions transitionOptions) {
        final String METHOD_NAME = "validateTransition";
        
    	IssueService.TransitionValidationResult output = null;
    	Object userObject;
    	
    	Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            if (transitionOptions == null) {
                method = ReflectionHelper.getMethod(IssueService.class, "validateTransition", ApplicationUser.class, Long.class, int.class, IssueInputParameters.class);
            }
            else{
                method = ReflectionHelper.getMethod(IssueService.class, "validateTransition", ApplicationUser.class, Long.class, int.class, IssueInputParameters.class, TransitionOptions.class);
            }
            userObject = user;
        }
        else {
            if (transitionOptions == null) {
                method = ReflectionHelper.getMethod(IssueService.class, "validateTransition", User.class, Long.class, int.class, IssueInputParameters.class);
            }
            else{
                method = ReflectionHelper.getMethod(IssueService.class, "validateTransition", User.class, Long.class, int.class, IssueInputParameters.class, TransitionOptions.class);
            }
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
            // The same null test must gate both the lookup and the call, because the chosen
            // method's parameter count has to match the number of arguments passed.
            if (transitionOptions == null) {
            	output = (IssueService.TransitionValidationResult) ReflectionHelper.invokeMethod(issueService, method, userObject, issueId, actionId, issueInputParameters);
            }
            else{
            	output = (IssueService.TransitionValidationResult) ReflectionHelper.invokeMethod(issueService, method, userObject, issueId, actionId, issueInputParameters, transitionOptions);
            }
        }

        return output;
    }
    
    /**
     * Carries out a transition that validateTransition has already checked, acting as the given
     * user. It returns null when no overload is found.
     */
    public static IssueService.IssueResult transition(IssueService issueService, ApplicationUser user, IssueService.TransitionValidationResult transitionValidationResult) {
        final String METHOD_NAME = "transition";
        
    	IssueService.IssueResult output = null;
    	Object userObject;
    	
    	Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            method = ReflectionHelper.getMethod(IssueService.class, "transition", ApplicationUser.class, IssueService.TransitionValidationResult.class);
            userObject = user;
        }
        else {
            method = ReflectionHelper.getMethod(IssueService.class, "transition", User.class, IssueService.TransitionValidationResult.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	output = (IssueService.IssueResult) ReflectionHelper.invokeMethod(issueService, method, userObject, transitionValidationResult);
        }

        return output;
    }
    
    /**
     * Links two issues by id with the given link type and sequence. Unlike most wrappers here, the
     * user is the last argument on both release paths.
     */
    public static void createIssueLink(IssueLinkManager issueLinkManager, Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser user) throws CreateException {
    	final String METHOD_NAME = "createIssueLink";
    	
    	Object userObject;
    	
    	Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
        	method = ReflectionHelper.getMethod(IssueLinkManager.class, "createIssueLink", Long.class, Long.class, Long.class, Long.class, ApplicationUser.class);
            userObject = user;
        }
        else {
        	method = ReflectionHelper.getMethod(IssueLinkManager.class, "createIssueLink", Long.class, Long.class, Long.class, Long.class, User.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	ReflectionHelper.invokeMethod(issueLinkManager, method, sourceIssueId, destinationIssueId, issueLinkTypeId, sequence, userObject);
        }
    }
    
    /**
     * Removes an existing link as the given user; nothing happens if no overload matches.
     */
    public static void removeIssueLink(IssueLinkManager issueLinkManager, IssueLink issueLink, ApplicationUser user) {
    	final String METHOD_NAME = "removeIssueLink";
    	
    	Object userObject;
    	
    	Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
        	method = ReflectionHelper.getMethod(IssueLinkManager.class, "removeIssueLink", IssueLink.class, ApplicationUser.class);
            userObject = user;
        }
        else {
        	method = ReflectionHelper.getMethod(IssueLinkManager.class, "removeIssueLink", IssueLink.class, User.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	ReflectionHelper.invokeMethod(issueLinkManager, method, issueLink, userObject);
        }
    }

    /**
     * Newer releases return the lead as a user object. Older ones expose only the lead's user name
     * through getLead, which is then resolved with UserManager.getUserByName.
     */
    public static ApplicationUser getComponentLead(ProjectComponent projectComponent) {
        final String METHOD_NAME_JIRA_7 = "getComponentLead";
        final String METHOD_NAME_JIRA_6 = "getLead";

        ApplicationUser output = null;

        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            Method method = ReflectionHelper.getMethod(ProjectComponent.class, METHOD_NAME_JIRA_7);
            output = (ApplicationUser) ReflectionHelper.invokeMethod(projectComponent, method);
        }
        else {
            Method method = ReflectionHelper.getMethod(ProjectComponent.class, METHOD_NAME_JIRA_6);
            String leaderName = (String) ReflectionHelper.invokeMethod(projectComponent, method);
            output = ComponentAccessor.getUserManager().getUserByName(leaderName);
        }
        
        return output;
    }

    /**
     * Saves a changed issue as the given user, passing on the event dispatch choice and the
     * sendMail flag. It returns the stored issue, or null if no overload is found.
     */
    public static Issue updateIssue(IssueManager issueManager, ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        final String METHOD_NAME = "updateIssue";
        
    	Issue output = null;
    	Object userObject;
    	
    	Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
        	method = ReflectionHelper.getMethod(IssueManager.class, "updateIssue", ApplicationUser.class, MutableIssue.class, EventDispatchOption.class, boolean.class);
            userObject = user;
        }
        else {
        	method = ReflectionHelper.getMethod(IssueManager.class, "updateIssue", User.class, MutableIssue.class, EventDispatchOption.class, boolean.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	output = (Issue) ReflectionHelper.invokeMethod(issueManager, method, userObject, issue, eventDispatchOption, sendMail);
        }

        return output;
    }
    
    /**
     * Replaces the labels of an issue's system Labels field with the given set of strings. It
     * returns the resulting Label objects, or null when no overload is found.
     */
    public static Set<Label> setLabels(LabelManager labelManager, ApplicationUser user, Long issueId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification) {
        final String METHOD_NAME = "setLabels";
        
    	Set<Label> output = null;
    	Object userObject;
    	
    	Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
        	method = ReflectionHelper.getMethod(LabelManager.class, "setLabels", ApplicationUser.class, Long.class, Set.class, boolean.class, boolean.class);
            userObject = user;
        }
        else {
        	method = ReflectionHelper.getMethod(LabelManager.class, "setLabels", User.class, Long.class, Set.class, boolean.class, boolean.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	output = (Set<Label>) ReflectionHelper.invokeMethod(labelManager, method, userObject, issueId, labels, sendNotification, causeChangeNotification);
        }

        return output;
    }
    
    /**
     * Variant for a labels custom field: the custom field id goes between the issue id and the
     * label set, in both the lookup and the call.
     */
    public static Set<Label> setLabels(LabelManager labelManager, ApplicationUser user, Long issueId, Long customFieldId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification) {
        final String METHOD_NAME = "setLabels";
        
    	Set<Label> output = null;
    	Object userObject;
    	
    	Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
        	method = ReflectionHelper.getMethod(LabelManager.class, "setLabels", ApplicationUser.class, Long.class, Long.class, Set.class, boolean.class, boolean.class);
            userObject = user;
        }
        else {
        	method = ReflectionHelper.getMethod(LabelManager.class, "setLabels", User.class, Long.class, Long.class, Set.class, boolean.class, boolean.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
        	output = (Set<Label>) ReflectionHelper.invokeMethod(labelManager, method, userObject, issueId, customFieldId, labels, sendNotification, causeChangeNotification);
        }

        return output;
    }

    /**
     * Lists the security levels the user may set in the project. Here the project comes before the
     * user in both signatures, so the user object is passed second.
     */
    public static Collection<IssueSecurityLevel> getUsersSecurityLevels(IssueSecurityLevelManager issueSecurityLevelManager, Project project, ApplicationUser user) {
        final String METHOD_NAME = "getUsersSecurityLevels";
        
        Collection<IssueSecurityLevel> output = null;
        Object userObject;

        Method method;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            method = ReflectionHelper.getMethod(IssueSecurityLevelManager.class, "getUsersSecurityLevels", Project.class, ApplicationUser.class);
            userObject = user;
        }
        else {
            method = ReflectionHelper.getMethod(IssueSecurityLevelManager.class, "getUsersSecurityLevels", Project.class, User.class);
            userObject = user.getDirectoryUser();
        }

        if (method != null) {
            output = (Collection<IssueSecurityLevel>) ReflectionHelper.invokeMethod(issueSecurityLevelManager, method, project, userObject);
        }

        return output;
    }

    /**
     * Delegates to invokeMethodSettingUserFromIssue; passing null is handled on both release
     * paths.
     */
    public static void setAssignee(MutableIssue mutableIssue, ApplicationUser user) {
        invokeMethodSettingUserFromIssue("setAssignee", mutableIssue, user);
    }

    public static void setReporter(MutableIssue mutableIssue, ApplicationUser user) {
        invokeMethodSettingUserFromIssue("setReporter", mutableIssue, user);
    }

    /**
     * Shared by setAssignee and setReporter, which differ only in the setter name. A null user is
     * passed through unchanged, which lets callers clear the field. On older releases null is
     * checked before getDirectoryUser is called.
     */
    private static void invokeMethodSettingUserFromIssue(String methodName, MutableIssue mutableIssue, ApplicationUser user) {
        Method method;
        Object userObject;

        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            method = ReflectionHelper.getMethod(MutableIssue.class, methodName, ApplicationUser.class);
            userObject = user;
        }
        else {
            method = ReflectionHelper.getMethod(MutableIssue.class, methodName, User.class);
            userObject = (user != null ? user.getDirectoryUser() : null);
        }

        if (method != null) {
            ReflectionHelper.invokeMethod(mutableIssue, method, userObject);
        }
    }

    /**
     * The lookup signature takes a Group on every release; only the element type of the returned
     * collection differs. For example, on release 6 a collection of Crowd users is converted to
     * ApplicationUsers, while on 7 the collection is returned as it is. A null result becomes an
     * empty list.
     */
    public static Collection<ApplicationUser> getUsersInGroup(GroupManager groupManager, Group group) {
        final String METHOD_NAME = "getUsersInGroup";

        Collection<ApplicationUser> output = null;

        Method method = ReflectionHelper.getMethod(GroupManager.class, METHOD_NAME, Group.class);
        // The call is made without checking whether the lookup succeeded.
        Object rawOutput = ReflectionHelper.invokeMethod(groupManager, method, group);
        
        if (rawOutput != null) {
            if (ReflectionHelper.getJiraVersion()[0] >= 7) {
                output = (Collection<ApplicationUser>) rawOutput;
            }
            else {
                output = ApplicationUsers.from((Collection<User>) rawOutput);
            }
        }
        else {
            output = new ArrayList<ApplicationUser>();
        }

        return output;
    }

    /**
     * Returns all users from the UserManager fetched from ComponentAccessor, converting Crowd
     * users on releases before 7. There is no empty-list fallback, so a null raw result goes
     * through the version branch as it is.
     */
    public static Collection<ApplicationUser> getAllUsers() {
        final String METHOD_NAME = "getAllUsers";

        Collection<ApplicationUser> output = null;

        Method method = ReflectionHelper.getMethod(UserManager.class, METHOD_NAME);
        Object rawOutput = ReflectionHelper.invokeMethod(ComponentAccessor.getUserManager(), method);

        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            output = (Collection<ApplicationUser>) rawOutput;
        }
        else {
            output = ApplicationUsers.from((Collection<User>) rawOutput);
        }

        return output;
    }

    /**
     * Like getReporter and getCreator, this reads a user-valued issue getter by name and
     * normalises the result to an ApplicationUser.
     */
    public static ApplicationUser getAssignee(Issue issue) {
        return invokeMethodReturningUserFromIssue("getAssignee", issue);
    }

    public static ApplicationUser getReporter(Issue issue) {
        return invokeMethodReturningUserFromIssue("getReporter", issue);
    }

    public static ApplicationUser getCreator(Issue issue) {
        return invokeMethodReturningUserFromIssue("getCreator", issue);
    }

    /**
     * Looks up a no-argument getter on Issue by name and invokes it. The version check only
     * decides how the raw result is read: as an ApplicationUser directly, or as a Crowd User
     * wrapped by ApplicationUsers.from.
     */
    private static ApplicationUser invokeMethodReturningUserFromIssue(String methodName, Issue issue) {
        ApplicationUser output = null;

        Method method = ReflectionHelper.getMethod(Issue.class, methodName);
        Object rawOutput = ReflectionHelper.invokeMethod(issue, method);

        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            output = (ApplicationUser) rawOutput;
        }
        else {
            output = ApplicationUsers.from((User) rawOutput);
        }

        return output;
    }

    /**
     * The return type is Object because the result depends on the release: the watched Issue from
     * 7 on, null before.
     */
    public static Object startWatching(WatcherManager watcherManager, ApplicationUser user, Issue issue) {
        return startOrStopWatching(watcherManager, "startWatching", user, issue);
    }

    public static Object stopWatching(WatcherManager watcherManager, ApplicationUser user, Issue issue) {
        return startOrStopWatching(watcherManager, "stopWatching", user, issue);
    }

    /**
     * Makes the subtask a child of the parent using the SubTaskManager from ComponentAccessor, not
     * an injected one. On older releases the user must be non-null, since getDirectoryUser is
     * called on it.
     */
    public static void createSubTaskIssueLink(Issue parent, Issue subtask, ApplicationUser user) {
        final String METHOD_NAME = "createSubTaskIssueLink";

        SubTaskManager subTaskManager = ComponentAccessor.getSubTaskManager();

        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            Method method = ReflectionHelper.getMethod(SubTaskManager.class, METHOD_NAME, Issue.class, Issue.class, ApplicationUser.class);
            ReflectionHelper.invokeMethod(subTaskManager, method, parent, subtask, user);
        }
        else {
            Method method = ReflectionHelper.getMethod(SubTaskManager.class, METHOD_NAME, Issue.class, Issue.class, User.class);
            ReflectionHelper.invokeMethod(subTaskManager, method, parent, subtask, user.getDirectoryUser());
        }
    }

    /**
     * Shared by startWatching and stopWatching. The lookup always uses the ApplicationUser
     * overload; only the interpretation of the result depends on the release. On releases before 7
     * the raw result is dropped and null is returned.
     */
    private static Object startOrStopWatching(WatcherManager watcherManager, String methodName, ApplicationUser user, Issue issue) {
        Method method;
        Object userObject;
        
        method = ReflectionHelper.getMethod(WatcherManager.class, methodName, ApplicationUser.class, Issue.class);
        userObject = user;

        Object rawOutput = ReflectionHelper.invokeMethod(watcherManager, method, userObject, issue);
        
        Object output;
        if (ReflectionHelper.getJiraVersion()[0] >= 7) {
            // The cast checks at runtime that the returned value is an Issue before it is handed
            // back as Object.
            output = (Issue) rawOutput;
        }
        else {
            output = null;
        }
        
        return output;
    }
}
