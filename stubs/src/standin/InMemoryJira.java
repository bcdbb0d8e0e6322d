// Stand-in for Jira (Jira cannot be had here): see README, "The Jira stand-in".
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyHelper;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.comment.property.DefaultCommentPropertyService;
import com.atlassian.jira.bc.issue.link.RemoteIssueLinkService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.ReindexMessageManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.util.AttachmentPathManager;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.properties.BackingPropertySetManager;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.TemporaryAttachmentsMonitorLocator;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.attachment.TemporaryAttachment;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.comments.CommentPermissionManager;
import com.atlassian.jira.issue.comments.CommentSearchManager;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.comparator.PriorityObjectComparator;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.JqlDateSupport;
import com.atlassian.jira.jql.util.JqlStringSupport;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.plugin.JiraPluginManager;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectCategoryStore;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.startup.PluginInfo;
import com.atlassian.jira.startup.PluginInfoProvider;
import com.atlassian.jira.startup.PluginInfos;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.AttachmentConfig;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.action.issue.TemporaryAttachmentsMonitor;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.AssignableWorkflowScheme;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.query.Query;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionalResultDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * The in-memory Jira the plug-in runs on in tests and from the start: one store, and the Jira managers and
 * services the plug-in calls, answering from what the store holds. {@link #install()} makes it the
 * component source of {@code ComponentAccessor}; every component is this object seen through one of its
 * interfaces. The public {@code add...} methods fill it.
 */
public class InMemoryJira implements ComponentAccessor.Worker, ConstantsManager, IssueTypeManager, SubTaskManager,
        LocaleManager, ApplicationProperties, BackingPropertySetManager, EventTypeManager, DateTimeFormatterFactory,
        JiraPluginManager, PluginInfoProvider, ProjectManager, ProjectCategoryStore, VersionManager, AttachmentManager,
        CustomFieldManager, IssueManager, RendererManager, IssueFactory, LabelManager, IssueLinkManager,
        IssueLinkTypeManager, WatcherManager, CommentManager, CommentPermissionManager, CommentSearchManager,
        OptionsManager, IssueIndexManager, IssueSecurityLevelManager, IssueSecuritySchemeManager,
        IssueTypeSchemeManager, ChangeHistoryManager, SearchService, RemoteIssueLinkService, WorklogService,
        TimeTrackingConfiguration, JiraAuthenticationContext, GroupManager, ProjectRoleManager, UserPropertyManager,
        UserManager, JqlQueryParser, JqlDateSupport, JqlStringSupport, JsonEntityPropertyManager, MailQueue,
        MailServerManager, SMTPMailServer, BuildUtilsInfo, AttachmentConfig, I18nHelper.BeanFactory, EventPublisher,
        IssueService, WorkflowManager, PluginLicenseManager, PluginSettingsFactory, TransactionTemplate,
        TemporaryAttachmentsMonitorLocator, ReindexMessageManager, ManagedConfigurationItemService, AttachmentPathManager,
        WorkflowSchemeManager, PrioritySchemeManager {

    private static final Logger log = Logger.getLogger(InMemoryJira.class);

    /** The Jira version reported by BuildUtilsInfo (the plug-in picks its Jira 7+ code paths from it). */
    static final int[] VERSION = {8, 20, 0};

    private static InMemoryJira installed;

    // ---------------------------------------------------------------- what the store holds
    private long lastId;
    Map<String, Values.User> users;
    Map<String, Values.GroupImpl> groups;
    Map<String, Set<String>> groupMembers;
    Map<Long, Values.Role> roles;
    Map<String, Set<Object>> roleActors;
    Map<Long, Values.ProjectImpl> projects;
    Map<Long, Values.Category> projectCategories;
    Map<String, Values.Category> statusCategories;
    Map<String, Values.IssueTypeImpl> issueTypes;
    Map<String, Values.StatusImpl> statuses;
    Map<String, Values.ResolutionImpl> resolutions;
    Map<String, Values.PriorityImpl> priorities;
    Map<Long, Values.VersionImpl> versions;
    Map<Long, Values.ComponentImpl> components;
    Map<Long, Values.CustomFieldImpl> customFields;
    Map<Long, Values.OptionImpl> options;
    Map<Long, InMemoryIssue> issues;
    Map<Long, List<ChangeHistoryItem>> history;
    Map<Long, Values.CommentImpl> comments;
    Map<Long, Values.LinkType> linkTypes;
    Map<Long, Values.Link> links;
    Map<Long, Values.RemoteLink> remoteLinks;
    Map<Long, Values.WorklogImpl> worklogs;
    Map<Long, Values.AttachmentImpl> attachments;
    Map<Long, Set<String>> watchers;
    Map<String, Values.Property> entityProperties;
    Map<String, Object> pluginSettings;
    PropertySet applicationProperties;
    Map<Long, Values.SecurityScheme> securitySchemes;
    Map<Long, Values.SecurityLevel> securityLevels;
    Map<Long, Long> projectSecurityScheme;
    Map<String, InMemoryWorkflow> workflows;
    Map<Long, String> projectWorkflow;
    Map<Long, String> projectWorkflowScheme;
    Map<Long, PropertySet> workflowEntryProperties;
    Map<Long, String> eventTypes;
    List<Object> listeners;
    List<Email> mails;
    List<String> reindexed;
    Map<String, String> enabledPlugins;
    Map<String, AbstractJqlFunction> jqlFunctions;
    TemporaryAttachmentsMonitor temporaryAttachments;
    String loggedInUserKey;
    Locale locale;
    TimeZone timeZone;
    BigDecimal hoursPerDay;
    BigDecimal daysPerWeek;
    String mailFrom;
    File folder;
    PluginLicense license;
    boolean printMails;

    private InMemoryJira() {
        clear();
    }

    /**
     * Makes the store the source of every ComponentAccessor look-up and returns it, empty. The plug-in keeps
     * some components in static fields, so there is one store per JVM: each call empties it again.
     */
    public static synchronized InMemoryJira install() {
        if (installed == null) {
            installed = new InMemoryJira();
        } else {
            installed.clear();
        }
        ComponentAccessor.initialiseWorker(installed);
        return installed;
    }

    /** The installed store. */
    public static InMemoryJira jira() {
        if (installed == null) {
            throw new IllegalStateException("InMemoryJira.install() has not been called");
        }
        return installed;
    }

    /**
     * Empties the store. The plug-in's timer tasks (delayed transitions, mails, reindexing) use it from their
     * own threads, so what they write is kept in concurrent collections (ordered by id where order counts).
     */
    private void clear() {
        lastId = 10000;
        users = new LinkedHashMap<String, Values.User>();
        groups = new LinkedHashMap<String, Values.GroupImpl>();
        groupMembers = new HashMap<String, Set<String>>();
        roles = new LinkedHashMap<Long, Values.Role>();
        roleActors = new HashMap<String, Set<Object>>();
        projects = new LinkedHashMap<Long, Values.ProjectImpl>();
        projectCategories = new LinkedHashMap<Long, Values.Category>();
        statusCategories = new LinkedHashMap<String, Values.Category>();
        issueTypes = new LinkedHashMap<String, Values.IssueTypeImpl>();
        statuses = new LinkedHashMap<String, Values.StatusImpl>();
        resolutions = new LinkedHashMap<String, Values.ResolutionImpl>();
        priorities = new LinkedHashMap<String, Values.PriorityImpl>();
        versions = new LinkedHashMap<Long, Values.VersionImpl>();
        components = new LinkedHashMap<Long, Values.ComponentImpl>();
        customFields = new LinkedHashMap<Long, Values.CustomFieldImpl>();
        options = new ConcurrentSkipListMap<Long, Values.OptionImpl>();
        issues = new ConcurrentSkipListMap<Long, InMemoryIssue>();
        history = new ConcurrentHashMap<Long, List<ChangeHistoryItem>>();
        comments = new ConcurrentSkipListMap<Long, Values.CommentImpl>();
        linkTypes = new LinkedHashMap<Long, Values.LinkType>();
        links = new ConcurrentSkipListMap<Long, Values.Link>();
        remoteLinks = new ConcurrentSkipListMap<Long, Values.RemoteLink>();
        worklogs = new ConcurrentSkipListMap<Long, Values.WorklogImpl>();
        attachments = new ConcurrentSkipListMap<Long, Values.AttachmentImpl>();
        watchers = new ConcurrentHashMap<Long, Set<String>>();
        entityProperties = new ConcurrentHashMap<String, Values.Property>();
        pluginSettings = new ConcurrentHashMap<String, Object>();
        applicationProperties = Values.newPropertySet();
        securitySchemes = new LinkedHashMap<Long, Values.SecurityScheme>();
        securityLevels = new LinkedHashMap<Long, Values.SecurityLevel>();
        projectSecurityScheme = new HashMap<Long, Long>();
        workflows = new LinkedHashMap<String, InMemoryWorkflow>();
        projectWorkflow = new HashMap<Long, String>();
        projectWorkflowScheme = new HashMap<Long, String>();
        workflowEntryProperties = new ConcurrentHashMap<Long, PropertySet>();
        eventTypes = new LinkedHashMap<Long, String>();
        listeners = new CopyOnWriteArrayList<Object>();
        mails = new CopyOnWriteArrayList<Email>();
        reindexed = Collections.synchronizedList(new ArrayList<String>());
        enabledPlugins = new LinkedHashMap<String, String>();
        jqlFunctions = new HashMap<String, AbstractJqlFunction>();
        temporaryAttachments = new TemporaryAttachmentsMonitor();
        loggedInUserKey = null;
        locale = Locale.US;
        timeZone = TimeZone.getDefault();
        hoursPerDay = new BigDecimal(8);
        daysPerWeek = new BigDecimal(5);
        mailFrom = null;
        license = null;
        try {
            folder = Files.createTempDirectory("jira-standin").toFile();
            folder.deleteOnExit();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Jira's own system data: the three status categories and the event types every instance has.
        statusCategories.put("new", new Values.Category(2L, "new", "To Do"));
        // Jira's fourth status category, "undefined" (id 1), is not added here, so addStatus with
        // that key gives a status whose category is null.
        statusCategories.put("indeterminate", new Values.Category(4L, "indeterminate", "In Progress"));
        statusCategories.put("done", new Values.Category(3L, "done", "Done"));
        // Only these three of Jira's system event types exist here, under Jira's ids. Jira has
        // others, such as Issue Assigned and Issue Commented, and for those getEventType answers
        // null here.
        eventTypes.put(1L, "Issue Created");
        eventTypes.put(2L, "Issue Updated");
        eventTypes.put(13L, "Generic Event");
    }

    synchronized long nextId() {
        return ++lastId;
    }

    // ================================================================ filling the store (tests, host)

    public Values.User addUser(String name, String displayName, String email) {
        Values.User u = new Values.User(name, displayName, email);
        users.put(u.key, u);
        return u;
    }

    public Values.GroupImpl addGroup(String name, ApplicationUser... members) {
        String k = name.toLowerCase(Locale.ROOT);
        Values.GroupImpl g = groups.get(k);
        if (g == null) {
            g = new Values.GroupImpl(name);
            groups.put(k, g);
            groupMembers.put(k, new LinkedHashSet<String>());
        }
        for (ApplicationUser m : members) {
            groupMembers.get(k).add(((Values.User) m).key);
        }
        return g;
    }

    public Values.Role addRole(String name) {
        Values.Role r = new Values.Role(nextId(), name);
        roles.put(r.id, r);
        return r;
    }

    /**
     * Puts a user or a group into a project role of a project; with project null it becomes one of the
     * role's default actors, which projects added later start with (as in Jira).
     */
    public void addRoleActor(ProjectRole role, Project project, Object userOrGroup) {
        String k = role.getId() + ":" + (project == null ? "default" : project.getId());
        Set<Object> actors = roleActors.get(k);
        if (actors == null) {
            actors = new LinkedHashSet<Object>();
            roleActors.put(k, actors);
        }
        actors.add(userOrGroup);
    }

    public Values.ProjectImpl addProject(String key, String name, ApplicationUser lead) {
        Values.ProjectImpl p = new Values.ProjectImpl(nextId(), key, name, lead == null ? null : ((Values.User) lead).key);
        projects.put(p.id, p);
        for (Values.Role r : roles.values()) {
            Set<Object> defaults = roleActors.get(r.id + ":default");
            if (defaults != null) {
                roleActors.put(r.id + ":" + p.id, new LinkedHashSet<Object>(defaults));
            }
        }
        return p;
    }

    public Values.Category addProjectCategory(String name, Project... members) {
        Values.Category c = new Values.Category(nextId(), null, name);
        projectCategories.put(c.id, c);
        for (Project p : members) {
            ((Values.ProjectImpl) p).category = c;
        }
        return c;
    }

    public Values.VersionImpl addVersion(Project project, String name, Date startDate, Date releaseDate, boolean released) {
        Values.ProjectImpl p = (Values.ProjectImpl) project;
        Values.VersionImpl v = new Values.VersionImpl(nextId(), p.id, name);
        v.startDate = startDate;
        v.releaseDate = releaseDate;
        v.released = released;
        v.sequence = p.versionIds.size() + 1;
        versions.put(v.id, v);
        p.versionIds.add(v.id);
        return v;
    }

    public Values.ComponentImpl addComponent(Project project, String name, ApplicationUser lead) {
        Values.ProjectImpl p = (Values.ProjectImpl) project;
        Values.ComponentImpl c = new Values.ComponentImpl(nextId(), name, lead == null ? null : ((Values.User) lead).key);
        components.put(c.id, c);
        p.componentIds.add(c.id);
        return c;
    }

    public Values.IssueTypeImpl addIssueType(String name, boolean subTask) {
        Values.IssueTypeImpl t = new Values.IssueTypeImpl(String.valueOf(nextId()), name, subTask);
        issueTypes.put(t.id, t);
        return t;
    }

    /** categoryKey: "new", "indeterminate" or "done". */
    public Values.StatusImpl addStatus(String name, String categoryKey) {
        Values.StatusImpl s = new Values.StatusImpl(String.valueOf(nextId()), name, statusCategories.get(categoryKey));
        statuses.put(s.id, s);
        return s;
    }

    public Values.ResolutionImpl addResolution(String name) {
        Values.ResolutionImpl r = new Values.ResolutionImpl(String.valueOf(nextId()), name);
        resolutions.put(r.id, r);
        return r;
    }

    public Values.PriorityImpl addPriority(String name) {
        Values.PriorityImpl p = new Values.PriorityImpl(String.valueOf(nextId()), name);
        p.sequence = priorities.size() + 1;
        priorities.put(p.id, p);
        return p;
    }

    /** typeKey: Jira's custom field type key, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:select". */
    public Values.CustomFieldImpl addCustomField(String typeKey, String name) {
        Values.CustomFieldImpl f = new Values.CustomFieldImpl(nextId(), name, new Values.FieldType(typeKey), nextId());
        customFields.put(f.id, f);
        return f;
    }

    /**
     * Adds a custom field of a plug-in's own type (e.g. a calculated field type, with its module key given by
     * init): its values are what the type computes from each issue.
     */
    public Values.CustomFieldImpl addCustomField(CustomFieldType<?, ?> type, String name) {
        Values.CustomFieldImpl f = new Values.CustomFieldImpl(nextId(), name, type, nextId());
        customFields.put(f.id, f);
        return f;
    }

    /** Adds an option to a select-like field (parent null), or a child option under parent (cascading select). */
    public Option addOption(CustomField field, Option parent, String value) {
        return getOptions(field.getRelevantConfig(null)).addOption(parent, value);
    }

    public Values.LinkType addLinkType(String name, String inward, String outward, String style) {
        Values.LinkType t = new Values.LinkType(nextId(), name, inward, outward, style);
        linkTypes.put(t.id, t);
        return t;
    }

    public Values.SecurityLevel addSecurityLevel(Project project, String name) {
        Long schemeId = projectSecurityScheme.get(project.getId());
        if (schemeId == null) {
            Values.SecurityScheme s = new Values.SecurityScheme(nextId());
            securitySchemes.put(s.id, s);
            schemeId = s.id;
            projectSecurityScheme.put(project.getId(), schemeId);
        }
        Values.SecurityLevel l = new Values.SecurityLevel(nextId(), schemeId, name);
        securityLevels.put(l.id, l);
        return l;
    }

    /**
     * Loads a workflow from osworkflow XML and makes it the workflow of the given projects. Steps name their
     * status in the meta attribute "jira.status.id" or, without it, by their own name (a status of that name
     * is added if there is none).
     */
    public InMemoryWorkflow addWorkflow(String name, String xml, Project... usedBy) {
        WorkflowDescriptor d;
        try {
            d = WorkflowLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Workflow " + name + " cannot be loaded: " + e.getMessage(), e);
        }
        for (Object o : d.getSteps()) {
            StepDescriptor s = (StepDescriptor) o;
            if (s.getMetaAttributes().get("jira.status.id") == null && getStatusByName(s.getName()) == null) {
                addStatus(s.getName(), "indeterminate");
            }
        }
        InMemoryWorkflow w = new InMemoryWorkflow(name, d);
        workflows.put(name, w);
        for (Project p : usedBy) {
            projectWorkflow.put(p.getId(), name);
        }
        // As Jira migrates the issues of a project whose workflow changes: an issue whose status has no step in
        // the new workflow moves to the status the workflow starts with.
        for (InMemoryIssue i : issues.values()) {
            if (projectWorkflow.get(i.projectId) == name && w.getLinkedStep(i.getStatusObject()) == null) {
                Status initial = initialStatus(i.projectId);
                i.statusId = initial == null ? null : initial.getId();
            }
        }
        return w;
    }

    /** Names the workflow scheme the projects use (Jira's "Default Workflow Scheme" when none is named). */
    public void setWorkflowScheme(String schemeName, Project... usedBy) {
        for (Project p : usedBy) {
            projectWorkflowScheme.put(p.getId(), schemeName);
        }
    }

    /**
     * Adds an issue to the project, in the status its workflow starts with, reported and created by the
     * logged-in user, and returns it as Jira hands issues out (a copy: store changes with updateIssue).
     */
    public InMemoryIssue addIssue(Project project, IssueType type, String summary) {
        InMemoryIssue i = new InMemoryIssue();
        i.projectId = project.getId();
        i.issueTypeId = type.getId();
        i.summary = summary;
        i.reporterKey = loggedInUserKey;
        i.creatorKey = loggedInUserKey;
        try {
            return createIssue(i, getLoggedInUser());
        } catch (CreateException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Links two issues with the link type named linkTypeName. */
    public IssueLink link(Issue source, Issue destination, String linkTypeName) {
        for (Values.LinkType t : linkTypes.values()) {
            if (t.name.equals(linkTypeName)) {
                return addLink(source.getId(), destination.getId(), t.id);
            }
        }
        throw new IllegalArgumentException("No issue link type " + linkTypeName);
    }

    public RemoteIssueLink addRemoteLink(Issue issue, String relationship) {
        Values.RemoteLink l = new Values.RemoteLink(nextId(), issue.getId(), relationship);
        remoteLinks.put(l.id, l);
        return l;
    }

    /** Adds an attachment; its bytes go to the file Jira keeps it in, under the store's temporary folder. */
    public Attachment addAttachment(Issue issue, ApplicationUser author, String filename, String mimetype, byte[] content) {
        long id = nextId();
        File dir = new File(new File(folder, issue.getProjectObject().getKey()), issue.getKey());
        File f = new File(dir, filename);
        try {
            Files.createDirectories(dir.toPath());
            Files.write(f.toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        f.deleteOnExit();
        Values.AttachmentImpl a = new Values.AttachmentImpl(id, issue.getId(), filename, mimetype, author == null ? null : ((Values.User) author).key, f);
        attachments.put(a.id, a);
        return a;
    }

    /** Makes a plug-in count as installed and enabled (WorkflowToolbox.isPluginActive). */
    public void enablePlugin(String key, String version) {
        enabledPlugins.put(key, version);
    }

    /** Makes a JQL function usable in queries, e.g. "project in name(arg, ...)" (a plug-in's jql-function module). */
    public void addJqlFunction(String name, AbstractJqlFunction function) {
        jqlFunctions.put(name.toLowerCase(Locale.ROOT), function);
    }

    /** Configures the outgoing mail server by its default sender; without one, there is no mail server. */
    public void setMailServer(String defaultFrom) {
        mailFrom = defaultFrom;
    }

    /** Every mail the plug-in handed to the mail queue, in order. */
    public List<Email> getMails() {
        return mails;
    }

    /** Whether each mail handed to the mail queue is also printed (runs from the start). */
    public void setPrintMails(boolean print) {
        printMails = print;
    }

    /** Installs a licence. Only for tests: the stand-in otherwise answers that no licence is installed. */
    public void setLicense(PluginLicense license) {
        this.license = license;
    }

    public ApplicationUser getLoggedInUser() {
        return getUserByKey(loggedInUserKey);
    }

    // ================================================================ ComponentAccessor

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Class<T> type) {
        if (type.isInstance(this)) {
            return (T) this;
        }
        if (type == DateTimeFormatter.class) {
            return (T) new Formatter(getLoggedInUser(), DateTimeStyle.COMPLETE, locale);
        }
        if (type == JiraDurationUtils.class) {
            return (T) new JiraDurationUtils(this);
        }
        if (type == CommentPropertyService.class) {
            I18nHelper i18n = getInstance(locale);
            return (T) new DefaultCommentPropertyService(this, i18n, this, new CommentPropertyHelper(this, this, i18n));
        }
        return null;
    }

    // ================================================================ constants

    public Collection<IssueType> getAllIssueTypeObjects() { return new ArrayList<IssueType>(issueTypes.values()); }
    public Collection<IssueType> getIssueTypes() { return getAllIssueTypeObjects(); }
    public IssueType getIssueTypeObject(String id) { return id == null ? null : issueTypes.get(id); }
    public IssueType getIssueType(String id) { return getIssueTypeObject(id); }

    public Collection<IssueType> getSubTaskIssueTypeObjects() {
        List<IssueType> out = new ArrayList<IssueType>();
        for (Values.IssueTypeImpl t : issueTypes.values()) {
            if (t.subTask) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * The project is ignored and every issue type is returned; Jira answers with only the types of
     * the project's issue type scheme.
     */
    public Collection<IssueType> getIssueTypesForProject(Project project) { return getAllIssueTypeObjects(); }

    public Collection<Status> getStatusObjects() { return new ArrayList<Status>(statuses.values()); }
    public Status getStatusObject(String id) { return id == null ? null : statuses.get(id); }
    /**
     * Matches the stored name, ignoring case; Jira matches the name as translated for the user's
     * language.
     */
    public Status getStatusByTranslatedName(String name) { return getStatusByName(name); }

    public Status getStatusByName(String name) {
        for (Values.StatusImpl s : statuses.values()) {
            if (s.name.equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }

    public Collection<Resolution> getResolutionObjects() { return new ArrayList<Resolution>(resolutions.values()); }
    public Resolution getResolutionObject(String id) { return id == null ? null : resolutions.get(id); }

    public Collection<Priority> getPriorityObjects() {
        List<Priority> out = new ArrayList<Priority>(priorities.values());
        Collections.sort(out, PriorityObjectComparator.PRIORITY_OBJECT_COMPARATOR);
        return out;
    }

    public Priority getPriorityObject(String id) { return id == null ? null : priorities.get(id); }

    /** The priority ids of the issue's priority scheme: the store has only Jira's default scheme, which holds them all. */
    public List<String> getOptions(IssueContext issueContext) {
        List<String> out = new ArrayList<String>();
        for (Priority p : getPriorityObjects()) {
            out.add(((Values.PriorityImpl) p).id);
        }
        return out;
    }

    public List<Priority> getPrioritiesFromIds(Collection<String> ids) {
        List<Priority> out = new ArrayList<Priority>();
        for (String id : ids) {
            if (priorities.containsKey(id)) {
                out.add(priorities.get(id));
            }
        }
        return out;
    }

    // ================================================================ users, groups, roles, locale

    public ApplicationUser getUserByName(String name) {
        return name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
    }

    public ApplicationUser getUserByKey(String key) {
        return key == null ? null : users.get(key);
    }

    public Collection<ApplicationUser> getAllApplicationUsers() { return new ArrayList<ApplicationUser>(users.values()); }
    public Collection<ApplicationUser> getAllUsers() { return getAllApplicationUsers(); }

    public PropertySet getPropertySet(ApplicationUser user) { return ((Values.User) user).properties; }

    public Group getGroup(String name) { return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT)); }
    public Group getGroupObject(String name) { return getGroup(name); }
    public Collection<Group> getAllGroups() { return new ArrayList<Group>(groups.values()); }

    public Collection<String> getUserNamesInGroup(Group group) { return getUserNamesInGroup(group.getName()); }

    public Collection<String> getUserNamesInGroup(String groupName) {
        List<String> out = new ArrayList<String>();
        for (ApplicationUser u : members(groupName)) {
            out.add(u.getName());
        }
        return out;
    }

    public Collection<ApplicationUser> getUsersInGroup(Group group) { return members(group.getName()); }

    private List<ApplicationUser> members(String groupName) {
        List<ApplicationUser> out = new ArrayList<ApplicationUser>();
        Set<String> keys = groupName == null ? null : groupMembers.get(groupName.toLowerCase(Locale.ROOT));
        if (keys != null) {
            for (String k : keys) {
                out.add(users.get(k));
            }
        }
        return out;
    }

    public Collection<String> getGroupNamesForUser(String userName) {
        ApplicationUser u = getUserByName(userName);
        return u == null ? new ArrayList<String>() : getGroupNamesForUser(u);
    }

    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, Set<String>> e : groupMembers.entrySet()) {
            if (e.getValue().contains(((Values.User) user).key)) {
                out.add(groups.get(e.getKey()).name);
            }
        }
        Collections.sort(out);
        return out;
    }

    public boolean isUserInGroup(String userName, String groupName) {
        ApplicationUser u = getUserByName(userName);
        Set<String> keys = groupName == null ? null : groupMembers.get(groupName.toLowerCase(Locale.ROOT));
        return u != null && keys != null && keys.contains(((Values.User) u).key);
    }

    public Collection<ProjectRole> getProjectRoles() { return new ArrayList<ProjectRole>(roles.values()); }
    public ProjectRole getProjectRole(Long id) { return id == null ? null : roles.get(id); }

    /** Jira throws IllegalArgumentException for a blank name. */
    public ProjectRole getProjectRole(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("ProjectRole can not be found with a null name");
        }
        for (Values.Role r : roles.values()) {
            if (r.name.equalsIgnoreCase(name)) {
                return r;
            }
        }
        return null;
    }

    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        List<ProjectRole> out = new ArrayList<ProjectRole>();
        for (Values.Role r : roles.values()) {
            if (isUserInProjectRole(user, r, project)) {
                out.add(r);
            }
        }
        return out;
    }

    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole role, Project project) {
        return user != null && roleUsers(role, project).contains(user);
    }

    /** The active users of the role in the project (Jira's role actors leave inactive users out). */
    public ProjectRoleActors getProjectRoleActors(ProjectRole role, Project project) {
        final Set<ApplicationUser> out = new LinkedHashSet<ApplicationUser>();
        for (ApplicationUser u : roleUsers(role, project)) {
            if (u.isActive()) {
                out.add(u);
            }
        }
        return new ProjectRoleActors() {
            public Set<ApplicationUser> getApplicationUsers() {
                return out;
            }
        };
    }

    /** The users of the role in the project: its user actors and the members of its group actors. */
    private Set<ApplicationUser> roleUsers(ProjectRole role, Project project) {
        final Set<ApplicationUser> out = new LinkedHashSet<ApplicationUser>();
        Set<Object> actors = roleActors.get(role.getId() + ":" + (project == null ? "default" : project.getId()));
        if (actors != null) {
            for (Object a : actors) {
                if (a instanceof ApplicationUser) {
                    out.add((ApplicationUser) a);
                } else if (a instanceof Group) {
                    out.addAll(members(((Group) a).getName()));
                }
            }
        }
        return out;
    }

    public ApplicationUser getUser() { return getLoggedInUser(); }
    public void setLoggedInUser(ApplicationUser user) { loggedInUserKey = user == null ? null : ((Values.User) user).key; }
    public Locale getLocale() { return locale; }
    public I18nHelper getI18nHelper() { return getInstance(locale); }
    public I18nHelper getInstance(Locale l) { return new I18n(); }
    public Set<Locale> getInstalledLocales() { return new LinkedHashSet<Locale>(Collections.singleton(locale)); }

    /** "-1" stands for the user's own locale, as in Jira; otherwise a locale string such as "es_ES". */
    public Locale getLocale(String s) {
        if (s == null || s.equals("-1") || s.isEmpty()) {
            return locale;
        }
        String[] parts = s.split("_");
        return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }

    /** The I18nHelper of the stand-in: it holds no message bundles. */
    static class I18n implements I18nHelper {
    }

    // ================================================================ projects, versions, categories

    public List<Project> getProjectObjects() { return new ArrayList<Project>(projects.values()); }

    public Project getProjectObjByKey(String key) {
        for (Values.ProjectImpl p : projects.values()) {
            if (p.key.equals(key)) {
                return p;
            }
        }
        return null;
    }

    public Project getProjectObjByKeyIgnoreCase(String key) {
        for (Values.ProjectImpl p : projects.values()) {
            if (p.key.equalsIgnoreCase(key)) {
                return p;
            }
        }
        return null;
    }

    public Project getProjectByCurrentKey(String key) { return getProjectObjByKey(key); }
    public Project getProjectByCurrentKeyIgnoreCase(String key) { return getProjectObjByKeyIgnoreCase(key); }

    public Project getProjectObjByName(String name) {
        for (Values.ProjectImpl p : projects.values()) {
            if (p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public Project updateProject(Project original, String name, String description, String leadKey, String url, Long assigneeType) {
        Values.ProjectImpl p = projects.get(original.getId());
        p.name = name;
        p.description = description;
        p.leadKey = leadKey;
        p.url = url;
        p.assigneeType = assigneeType;
        return p;
    }

    public Collection<ProjectCategory> getAllProjectCategories() { return new ArrayList<ProjectCategory>(projectCategories.values()); }

    public Version getVersion(Long projectId, String name) {
        for (Values.VersionImpl v : versions.values()) {
            if (v.projectId.equals(projectId) && v.name.equalsIgnoreCase(name)) {
                return v;
            }
        }
        return null;
    }

    /** As Jira 7+: returns an edited copy and leaves the given version as it is (update stores it). */
    public Version editVersionDetails(Version version, String name, String description) {
        Values.VersionImpl v = ((Values.VersionImpl) version).copy();
        v.name = name;
        v.description = description;
        return v;
    }

    public Version update(Version version) {
        Values.VersionImpl v = ((Values.VersionImpl) version).copy();
        versions.put(v.id, v);
        return v;
    }

    // ================================================================ custom fields and options

    public List<CustomField> getCustomFieldObjects() { return new ArrayList<CustomField>(customFields.values()); }

    /** By "customfield_10000" (or the bare number). */
    public CustomField getCustomFieldObject(String id) {
        if (id == null) {
            return null;
        }
        try {
            return customFields.get(Long.valueOf(id.startsWith("customfield_") ? id.substring(12) : id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Options getOptions(FieldConfig config) { return ((Values.FieldConfigImpl) config).options; }

    public void setValue(Option option, String value) { ((Values.OptionImpl) option).value = value; }

    Values.OptionImpl optionById(String id) {
        try {
            return options.get(Long.valueOf(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ================================================================ issues

    /**
     * Creates the issue as Jira does: through the initial action of its project's workflow (validators, then
     * the functions, Jira's "create the issue" first unless the descriptor places it), into the status of
     * the action's result step; without a workflow it is just stored. Returns it as stored.
     */
    private InMemoryIssue createIssue(InMemoryIssue i, ApplicationUser user) throws CreateException {
        InMemoryWorkflow workflow = workflowOf(i.projectId);
        if (workflow == null || workflow.descriptor.getInitialActions().isEmpty()) {
            // Jira's default workflow starts in Open.
            Status open = getStatusByName("Open");
            i.statusId = (open != null ? open : addStatus("Open", "new")).getId();
            store(i, user);
            publish(new Event(i.copy(), 1L, "action"));
            return i.copy();
        }
        ActionDescriptor action = (ActionDescriptor) workflow.descriptor.getInitialActions().get(0);
        Map<String, Object> transientVars = transientVars(i, user, workflow, action);
        transientVars.put("originalissueobject", null);
        Transition t = new Transition(i, workflow, action, transientVars, new Errors(), 1L);
        PropertySet ps = Values.newPropertySet();
        for (Object v : action.getValidators()) {
            validate((ValidatorDescriptor) v, transientVars, ps, t.errors);
        }
        if (t.errors.hasAnyErrors()) {
            throw new CreateException(t.errors.getFlushedErrorMessages().toString());
        }
        ResultDescriptor result = action.getUnconditionalResult();
        t.target = workflow.getLinkedStatusObject(workflow.descriptor.getStep(result.getStep()));
        i.statusId = t.target == null ? null : t.target.getId();
        try {
            runFunctions(t, result, user, new String[] {"IssueCreateFunction"}, new String[] {"FireIssueEventFunction"});
        } catch (Exception e) {
            throw new CreateException("Creating the issue failed: " + e.getMessage());
        }
        return i.copy();
    }

    /** The status of the result step of the initial action of the project's workflow. */
    private Status initialStatus(Long projectId) {
        InMemoryWorkflow w = workflowOf(projectId);
        if (w == null || w.descriptor.getInitialActions().isEmpty()) {
            return null;
        }
        ActionDescriptor initial = (ActionDescriptor) w.descriptor.getInitialActions().get(0);
        return w.getLinkedStatusObject(w.descriptor.getStep(initial.getUnconditionalResult().getStep()));
    }

    /** Gives the new issue its id, key and dates and stores it (Jira's IssueCreateFunction). */
    private void store(InMemoryIssue i, ApplicationUser user) {
        Values.ProjectImpl p = projects.get(i.projectId);
        i.id = nextId();
        i.key = p.key + "-" + (++p.issueCounter);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        i.created = now;
        i.updated = now;
        if (i.priorityId == null && !priorities.isEmpty()) {
            i.priorityId = ((Values.PriorityImpl) getPriorityObjects().iterator().next()).id;
        }
        i.modifiedFields.clear();
        issues.put(i.id, i.copy());
        history.put(i.id, new CopyOnWriteArrayList<ChangeHistoryItem>());
    }

    public MutableIssue getIssueObject(Long id) {
        InMemoryIssue i = id == null ? null : issues.get(id);
        return i == null ? null : i.copy();
    }

    public MutableIssue getIssueObject(String key) {
        for (InMemoryIssue i : issues.values()) {
            if (i.key.equals(key)) {
                return i.copy();
            }
        }
        return null;
    }

    public Issue getIssueByCurrentKey(String key) { return getIssueObject(key); }

    public Issue getIssueByKeyIgnoreCase(String key) {
        for (InMemoryIssue i : issues.values()) {
            if (i.key.equalsIgnoreCase(key)) {
                return i.copy();
            }
        }
        return null;
    }

    public Collection<Long> getIssueIdsForProject(Long projectId) {
        List<Long> out = new ArrayList<Long>();
        for (InMemoryIssue i : issues.values()) {
            if (i.projectId.equals(projectId)) {
                out.add(i.id);
            }
        }
        return out;
    }

    public List<Issue> getIssueObjects(Collection<Long> ids) {
        List<Issue> out = new ArrayList<Issue>();
        for (Long id : ids) {
            Issue i = getIssueObject(id);
            if (i != null) {
                out.add(i);
            }
        }
        return out;
    }

    /** A new issue that is not stored yet (createIssueObject stores it). */
    public MutableIssue getIssue() { return new InMemoryIssue(); }

    /**
     * Stores the issue under "issue" in fields (Jira 7+ reads the creator from remoteUserName); a sub-task
     * also needs SubTaskManager.createSubTaskIssueLink, as in Jira.
     */
    public Issue createIssueObject(String remoteUserName, Map<String, Object> fields) throws CreateException {
        Object o = fields.get("issue");
        if (!(o instanceof InMemoryIssue) || ((InMemoryIssue) o).projectId == null || ((InMemoryIssue) o).issueTypeId == null) {
            throw new CreateException("An issue needs a project and an issue type");
        }
        InMemoryIssue i = (InMemoryIssue) o;
        ApplicationUser creator = getUserByName(remoteUserName);
        i.creatorKey = creator == null ? loggedInUserKey : ((Values.User) creator).key;
        if (i.reporterKey == null) {
            i.reporterKey = i.creatorKey;
        }
        return createIssue(i, creator);
    }

    /** Stores the issue, records what changed in its change history (by user), publishes "Issue Updated" when an event dispatch option is given, and returns it as stored. */
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption option, boolean sendMail) {
        InMemoryIssue changed = (InMemoryIssue) issue;
        InMemoryIssue stored = issues.get(changed.id);
        if (stored == null) {
            throw new IllegalArgumentException("Issue " + changed.key + " is not stored");
        }
        changed.updated = new Timestamp(System.currentTimeMillis());
        recordHistory(stored, changed, user, changed.updated);
        issues.put(changed.id, changed.copy());
        Map<String, ModifiedValue> entered = new HashMap<String, ModifiedValue>(changed.modifiedFields);
        changed.modifiedFields.clear();
        storeEntered(changed, entered, user);
        // Any non-null option publishes event type 2 (Issue Updated). Jira publishes the event
        // type that the option carries, and its DO_NOT_DISPATCH option publishes no event at all.
        if (option != null) {
            Event event = new Event(changed.copy(), 2L, "action");
            event.sendMail = sendMail;
            publish(event);
        }
        return changed.copy();
    }

    private void recordHistory(InMemoryIssue before, InMemoryIssue after, ApplicationUser user, Timestamp when) {
        List<ChangeHistoryItem> items = history.get(before.id);
        String userKey = user == null ? null : ((Values.User) user).key;
        change(items, "status", before.statusId, name(statuses.get(before.statusId)), after.statusId, name(statuses.get(after.statusId)), userKey, when);
        change(items, "resolution", before.resolutionId, name(resolutions.get(before.resolutionId)), after.resolutionId, name(resolutions.get(after.resolutionId)), userKey, when);
        change(items, "priority", before.priorityId, name(priorities.get(before.priorityId)), after.priorityId, name(priorities.get(after.priorityId)), userKey, when);
        change(items, "issuetype", before.issueTypeId, name(issueTypes.get(before.issueTypeId)), after.issueTypeId, name(issueTypes.get(after.issueTypeId)), userKey, when);
        change(items, "assignee", before.assigneeKey, displayName(before.assigneeKey), after.assigneeKey, displayName(after.assigneeKey), userKey, when);
        change(items, "reporter", before.reporterKey, displayName(before.reporterKey), after.reporterKey, displayName(after.reporterKey), userKey, when);
        change(items, "summary", null, before.summary, null, after.summary, userKey, when);
        change(items, "description", null, before.description, null, after.description, userKey, when);
        change(items, "environment", null, before.environment, null, after.environment, userKey, when);
        change(items, "duedate", null, text(before.dueDate), null, text(after.dueDate), userKey, when);
        change(items, "labels", null, join(before.labels), null, join(after.labels), userKey, when);
        change(items, "Component", null, join(names(before.componentIds, components)), null, join(names(after.componentIds, components)), userKey, when);
        change(items, "Fix Version", null, join(names(before.fixVersionIds, versions)), null, join(names(after.fixVersionIds, versions)), userKey, when);
        change(items, "Version", null, join(names(before.affectedVersionIds, versions)), null, join(names(after.affectedVersionIds, versions)), userKey, when);
        change(items, "timeoriginalestimate", null, text(before.originalEstimate), null, text(after.originalEstimate), userKey, when);
        change(items, "timeestimate", null, text(before.estimate), null, text(after.estimate), userKey, when);
        change(items, "timespent", null, text(before.timeSpent), null, text(after.timeSpent), userKey, when);
        for (Values.CustomFieldImpl f : customFields.values()) {
            change(items, f.name, null, text(before.customFieldValues.get(f.id)), null, text(after.customFieldValues.get(f.id)), userKey, when);
        }
    }

    private static void change(List<ChangeHistoryItem> items, String field, String fromId, String from, String toId, String to,
            String userKey, Timestamp when) {
        boolean same = fromId != null || toId != null ? equal(fromId, toId) && equal(from, to) : equal(from, to);
        if (!same) {
            Map<String, String> froms = new LinkedHashMap<String, String>();
            Map<String, String> tos = new LinkedHashMap<String, String>();
            if (from != null) {
                froms.put(fromId != null ? fromId : from, from);
            }
            if (to != null) {
                tos.put(toId != null ? toId : to, to);
            }
            items.add(new ChangeHistoryItem(field, froms, tos, userKey, when));
        }
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String name(Values.Constant c) {
        return c == null ? null : c.name;
    }

    private String displayName(String userKey) {
        Values.User u = userKey == null ? null : users.get(userKey);
        return u == null ? null : u.displayName;
    }

    private static List<String> names(List<Long> ids, Map<Long, ?> from) {
        List<String> out = new ArrayList<String>();
        for (Long id : ids) {
            out.add(String.valueOf(from.get(id)));
        }
        return out;
    }

    private static String join(Collection<String> values) {
        return values.isEmpty() ? null : String.join(" ", values);
    }

    /** How a value reads in the change history. */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            List<String> parts = new ArrayList<String>();
            for (Object o : (Collection<?>) value) {
                parts.add(text(o));
            }
            return parts.isEmpty() ? null : String.join(", ", parts);
        }
        if (value instanceof Map) {
            List<String> parts = new ArrayList<String>();
            for (Object o : ((Map<?, ?>) value).values()) {
                parts.add(text(o));
            }
            return String.join(" - ", parts);
        }
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getName();
        }
        if (value instanceof Group) {
            return ((Group) value).getName();
        }
        if (value instanceof Label) {
            return ((Label) value).getLabel();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format((Date) value);
        }
        return value.toString();
    }

    /** Stores the issue as it is, without change history or events (for setting up data). */
    public void save(MutableIssue issue) {
        InMemoryIssue i = (InMemoryIssue) issue;
        issues.put(i.id, i.copy());
        i.modifiedFields.clear();
    }

    public List<ChangeHistoryItem> getAllChangeItems(Issue issue) {
        List<ChangeHistoryItem> items = history.get(issue.getId());
        return items == null ? new ArrayList<ChangeHistoryItem>() : new ArrayList<ChangeHistoryItem>(items);
    }

    public void createSubTaskIssueLink(Issue parent, Issue subTask, ApplicationUser user) throws CreateException {
        InMemoryIssue stored = issues.get(subTask.getId());
        if (stored == null || issues.get(parent.getId()) == null) {
            throw new CreateException("Both issues must be stored");
        }
        stored.parentId = parent.getId();
        Values.LinkType subTaskType = null;
        for (Values.LinkType t : linkTypes.values()) {
            if (t.isSubTaskLinkType()) {
                subTaskType = t;
            }
        }
        if (subTaskType != null) {
            addLink(parent.getId(), subTask.getId(), subTaskType.id);
        }
    }

    /**
     * Neither flag leads to an event here, because updateIssue is given no dispatch option; in
     * Jira a true causeChangeNotification makes the label manager fire an issue updated event.
     */
    public Set<Label> setLabels(ApplicationUser user, Long issueId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification) {
        InMemoryIssue i = (InMemoryIssue) getIssueObject(issueId);
        i.labels = new TreeSet<String>(labels);
        updateIssue(user, i, null, sendNotification);
        return i.getLabels();
    }

    public Set<Label> setLabels(ApplicationUser user, Long issueId, Long customFieldId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification) {
        InMemoryIssue i = (InMemoryIssue) getIssueObject(issueId);
        Set<Label> value = new LinkedHashSet<Label>();
        for (String l : new TreeSet<String>(labels)) {
            value.add(new Label(null, issueId, customFieldId, l));
        }
        i.setCustomFieldValue(customFields.get(customFieldId), value.isEmpty() ? null : value);
        updateIssue(user, i, null, sendNotification);
        return value;
    }

    /** Nothing to index (searches read the store itself): only notes the keys asked for, see getReindexed. */
    public void reIndexIssueObjects(List<Issue> issueList) {
        for (Issue i : issueList) {
            reindexed.add(i.getKey());
        }
    }

    /** The keys of the issues the plug-in asked to reindex, in order (an issue once per request). */
    public List<String> getReindexed() {
        return reindexed;
    }

    /** Renders text as Jira's plain text renderer does (HTML-escaped, line breaks kept); the wiki renderer adds a paragraph. */
    public String getRenderedContent(String rendererType, String value, IssueRenderContext context) {
        if (value == null) {
            return "";
        }
        String html = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br/>");
        // Wiki markup itself is not interpreted here: "*bold*" comes back as "<p>*bold*</p>",
        // whereas Jira's wiki renderer turns it into bold text.
        return "atlassian-wiki-renderer".equals(rendererType) ? "<p>" + html + "</p>" : html;
    }

    // ================================================================ security levels

    public IssueSecurityLevel getSecurityLevel(Long id) { return securityLevels.get(id); }

    /**
     * The user is ignored and every level of the project's issue security scheme is returned; Jira
     * returns only the levels that the user has access to.
     */
    public Collection<IssueSecurityLevel> getUsersSecurityLevels(Project project, ApplicationUser user) {
        List<IssueSecurityLevel> out = new ArrayList<IssueSecurityLevel>();
        Long scheme = projectSecurityScheme.get(project.getId());
        for (Values.SecurityLevel l : securityLevels.values()) {
            if (l.schemeId.equals(scheme)) {
                out.add(l);
            }
        }
        return out;
    }

    public IssueSecurityLevelScheme getIssueSecurityLevelScheme(Long schemeId) { return securitySchemes.get(schemeId); }

    public List<Project> getProjectsUsingScheme(Long schemeId) {
        List<Project> out = new ArrayList<Project>();
        for (Map.Entry<Long, Long> e : projectSecurityScheme.entrySet()) {
            if (e.getValue().equals(schemeId)) {
                out.add(projects.get(e.getKey()));
            }
        }
        return out;
    }

    // ================================================================ comments

    public List<Comment> getComments(Issue issue) {
        List<Comment> out = new ArrayList<Comment>();
        for (Values.CommentImpl c : comments.values()) {
            if (c.issueId.equals(issue.getId())) {
                out.add(c.copy());
            }
        }
        return out;
    }

    public MutableComment getMutableComment(Long id) {
        Values.CommentImpl c = comments.get(id);
        return c == null ? null : c.copy();
    }

    public Comment create(MutableIssue issue, ApplicationUser author, String body, Boolean dispatchEvent) {
        return create(issue, author, body, null, null, dispatchEvent);
    }

    /**
     * dispatchEvent is ignored here and in the other create methods, so no event is published;
     * Jira publishes an Issue Commented event when it is true.
     */
    public Comment create(MutableIssue issue, ApplicationUser author, String body, String groupLevel, Long roleLevelId, Boolean dispatchEvent) {
        Date now = new Date();
        return addComment(issue, author, author, body, groupLevel, roleLevelId, now, now);
    }

    public void create(Issue issue, ApplicationUser author, ApplicationUser updateAuthor, String body, String groupLevel, Long roleLevelId,
            Date created, Date updated, Boolean dispatchEvent) {
        addComment(issue, author, updateAuthor, body, groupLevel, roleLevelId, created, updated);
    }

    /** Adds a comment (visible to all when groupLevel and roleLevelId are null). */
    public Comment addComment(Issue issue, ApplicationUser author, ApplicationUser updateAuthor, String body, String groupLevel,
            Long roleLevelId, Date created, Date updated) {
        Values.CommentImpl c = new Values.CommentImpl(nextId(), issue.getId());
        c.authorKey = author == null ? null : ((Values.User) author).key;
        c.updateAuthorKey = updateAuthor == null ? null : ((Values.User) updateAuthor).key;
        c.body = body;
        c.groupLevel = groupLevel;
        c.roleLevelId = roleLevelId;
        c.created = created;
        c.updated = updated;
        comments.put(c.id, c);
        return c.copy();
    }

    /**
     * dispatchEvent is ignored and no event is published; Jira publishes an Issue Comment Edited
     * event when it is true.
     */
    public void update(MutableComment comment, Boolean dispatchEvent) {
        Values.CommentImpl c = ((Values.CommentImpl) comment).copy();
        c.updated = new Date();
        comments.put(c.id, c);
    }

    // ================================================================ entity properties (comment properties, ...)

    public void put(String entityName, Long entityId, String key, String json) {
        entityProperties.put(entityName + "|" + entityId + "|" + key, new Values.Property(json));
    }

    public EntityProperty get(String entityName, Long entityId, String key) {
        return entityProperties.get(entityName + "|" + entityId + "|" + key);
    }

    // ================================================================ links

    private Values.Link addLink(Long sourceId, Long destinationId, Long typeId) {
        long sequence = getOutwardLinks(sourceId).size();
        Values.Link l = new Values.Link(nextId(), sourceId, destinationId, typeId);
        links.put(l.id, l);
        return l;
    }

    public List<IssueLink> getInwardLinks(Long issueId) {
        List<IssueLink> out = new ArrayList<IssueLink>();
        for (Values.Link l : links.values()) {
            if (l.destinationId.equals(issueId)) {
                out.add(l);
            }
        }
        return out;
    }

    public List<IssueLink> getOutwardLinks(Long issueId) {
        List<IssueLink> out = new ArrayList<IssueLink>();
        for (Values.Link l : links.values()) {
            if (l.sourceId.equals(issueId)) {
                out.add(l);
            }
        }
        return out;
    }

    /**
     * The sequence and the user are not used here; Jira stores the sequence with the link.
     */
    public void createIssueLink(Long sourceId, Long destinationId, Long typeId, Long sequence, ApplicationUser user) throws CreateException {
        if (issues.get(sourceId) == null || issues.get(destinationId) == null || linkTypes.get(typeId) == null) {
            throw new CreateException("Unknown issue or link type");
        }
        for (IssueLink l : getOutwardLinks(sourceId)) {
            Values.Link v = (Values.Link) l;
            if (v.destinationId.equals(destinationId) && v.linkTypeId.equals(typeId)) {
                return;
            }
        }
        Values.Link l = new Values.Link(nextId(), sourceId, destinationId, typeId);
        links.put(l.id, l);
    }

    public void removeIssueLink(IssueLink issueLink, ApplicationUser user) {
        links.remove(((Values.Link) issueLink).id);
    }

    /** The issues linked to this one, by link type, seen from this issue (no permission checks). */
    public LinkCollection getLinkCollectionOverrideSecurity(Issue issue) {
        final List<IssueLink> outward = getOutwardLinks(issue.getId());
        final List<IssueLink> inward = getInwardLinks(issue.getId());
        return new LinkCollection() {
            public Set<IssueLinkType> getLinkTypes() {
                Set<IssueLinkType> out = new LinkedHashSet<IssueLinkType>();
                for (IssueLink l : outward) {
                    out.add(l.getIssueLinkType());
                }
                for (IssueLink l : inward) {
                    out.add(l.getIssueLinkType());
                }
                return out;
            }

            public List<Issue> getOutwardIssues(String linkName) {
                List<Issue> out = new ArrayList<Issue>();
                for (IssueLink l : outward) {
                    if (l.getIssueLinkType().getName().equals(linkName)) {
                        out.add(l.getDestinationObject());
                    }
                }
                return out;
            }

            public List<Issue> getInwardIssues(String linkName) {
                List<Issue> out = new ArrayList<Issue>();
                for (IssueLink l : inward) {
                    if (l.getIssueLinkType().getName().equals(linkName)) {
                        out.add(l.getSourceObject());
                    }
                }
                return out;
            }

            public Collection<Issue> getAllIssues() {
                List<Issue> out = new ArrayList<Issue>();
                for (IssueLink l : outward) {
                    out.add(l.getDestinationObject());
                }
                for (IssueLink l : inward) {
                    out.add(l.getSourceObject());
                }
                return out;
            }
        };
    }

    public IssueLinkType getIssueLinkType(Long id) { return id == null ? null : linkTypes.get(id); }
    public Collection<IssueLinkType> getIssueLinkTypes() { return getIssueLinkTypes(Boolean.TRUE); }

    public Collection<IssueLinkType> getIssueLinkTypes(Boolean excludeSystemLinks) {
        List<IssueLinkType> out = new ArrayList<IssueLinkType>();
        for (Values.LinkType t : linkTypes.values()) {
            if (!Boolean.TRUE.equals(excludeSystemLinks) || !t.isSystemLinkType()) {
                out.add(t);
            }
        }
        return out;
    }

    public Collection<IssueLinkType> getIssueLinkTypesByInwardDescription(String desc) {
        List<IssueLinkType> out = new ArrayList<IssueLinkType>();
        for (Values.LinkType t : linkTypes.values()) {
            if (t.inward.equalsIgnoreCase(desc)) {
                out.add(t);
            }
        }
        return out;
    }

    public Collection<IssueLinkType> getIssueLinkTypesByOutwardDescription(String desc) {
        List<IssueLinkType> out = new ArrayList<IssueLinkType>();
        for (Values.LinkType t : linkTypes.values()) {
            if (t.outward.equalsIgnoreCase(desc)) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * The user is not checked; Jira's service answers with errors instead of links when the user
     * may not see the issue.
     */
    public RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue) {
        final List<RemoteIssueLink> out = new ArrayList<RemoteIssueLink>();
        for (Values.RemoteLink l : remoteLinks.values()) {
            if (l.issueId.equals(issue.getId())) {
                out.add(l);
            }
        }
        return new RemoteIssueLinkListResult() {
            public List<RemoteIssueLink> getRemoteIssueLinks() {
                return out;
            }
        };
    }

    // ================================================================ watchers

    Set<String> getWatcherKeys(Long issueId) {
        Set<String> w = watchers.get(issueId);
        if (w == null) {
            w = new CopyOnWriteArraySet<String>();
            watchers.put(issueId, w);
        }
        return w;
    }

    /**
     * The locale is ignored, and watchers come back in the order they started watching; Jira sorts
     * them by name for the given locale.
     */
    public Collection<ApplicationUser> getWatchers(Issue issue, Locale userLocale) {
        List<ApplicationUser> out = new ArrayList<ApplicationUser>();
        for (String k : getWatcherKeys(issue.getId())) {
            out.add(users.get(k));
        }
        return out;
    }

    public Issue startWatching(ApplicationUser user, Issue issue) {
        getWatcherKeys(issue.getId()).add(((Values.User) user).key);
        return getIssueObject(issue.getId());
    }

    public Issue stopWatching(ApplicationUser user, Issue issue) {
        getWatcherKeys(issue.getId()).remove(((Values.User) user).key);
        return getIssueObject(issue.getId());
    }

    // ================================================================ attachments

    public Collection<Attachment> getAttachments(Issue issue) {
        List<Attachment> out = new ArrayList<Attachment>();
        for (Values.AttachmentImpl a : attachments.values()) {
            if (a.issueId.equals(issue.getId())) {
                out.add(a);
            }
        }
        return out;
    }

    public void createAttachment(CreateAttachmentParamsBean bean) {
        try {
            addAttachment(bean.getIssue(), bean.getAuthor(), bean.getFilename(), bean.getContentType(), Files.readAllBytes(bean.getFile().toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteAttachment(Attachment attachment) {
        Values.AttachmentImpl a = attachments.remove(((Values.AttachmentImpl) attachment).getId());
        if (a != null) {
            a.getFile().delete();
        }
    }

    public File getTemporaryAttachmentDirectory() { return folder; }

    public String getAttachmentPath() { return folder.getPath(); }

    public TemporaryAttachmentsMonitor get(Boolean create) { return temporaryAttachments; }

    // ================================================================ worklogs and time tracking

    public BigDecimal getHoursPerDay() { return hoursPerDay; }
    public BigDecimal getDaysPerWeek() { return daysPerWeek; }

    /**
     * Every worklog of the issue is returned, whoever the context's user is; Jira returns only the
     * worklogs that this user may see, leaving out those restricted to a group or role the user is
     * not in.
     */
    public List<Worklog> getByIssue(JiraServiceContext context, Issue issue) {
        List<Worklog> out = new ArrayList<Worklog>();
        for (Values.WorklogImpl w : worklogs.values()) {
            if (w.issueId.equals(issue.getId())) {
                out.add(w);
            }
        }
        return out;
    }

    /** Null, with the reason in the context's errors, when the time spent is not a duration, as Jira's validation fails. */
    public WorklogResult validateCreate(JiraServiceContext context, WorklogInputParametersImpl params) {
        try {
            final Long seconds = new JiraDurationUtils(this).parseDuration(params.getTimeSpent(), locale);
            // Neither the permission to log work nor whether time tracking is on is checked here;
            // Jira's validation refuses the worklog in either case.
            if (seconds <= 0 || params.getIssue() == null) {
                context.getErrorCollection().addErrorMessage("Time spent must be more than 0 on an issue.", ErrorCollection.Reason.VALIDATION_FAILED);
                return null;
            }
            final Values.WorklogImpl w = new Values.WorklogImpl(nextId(), params.getIssue().getId(),
                    ((Values.User) context.getLoggedInApplicationUser()).key,
                    params.getStartDate() != null ? params.getStartDate() : new Date(), seconds, params.getComment());
            return new Worklogged(w, params.getIssue());
        } catch (com.atlassian.core.util.InvalidDurationException e) {
            context.getErrorCollection().addErrorMessage("Worklog not valid: " + e.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            return null;
        }
    }

    static class Worklogged implements WorklogResult {
        final Values.WorklogImpl worklog;
        /** The issue object the worklog was asked for: Jira's issue objects share their stored row, so it sees the time tracking change. */
        final Issue issue;
        Worklogged(Values.WorklogImpl worklog, Issue issue) { this.worklog = worklog; this.issue = issue; }
    }

    /**
     * dispatchEvent is ignored here and in the method below; Jira publishes a Work Logged On Issue
     * event when it is true.
     */
    public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent) {
        return createWorklog(context, result, true);
    }

    public Worklog createAndRetainRemainingEstimate(JiraServiceContext context, WorklogResult result, boolean dispatchEvent) {
        return createWorklog(context, result, false);
    }

    private Worklog createWorklog(JiraServiceContext context, WorklogResult result, boolean adjustEstimate) {
        Values.WorklogImpl w = ((Worklogged) result).worklog;
        worklogs.put(w.id, w);
        InMemoryIssue i = (InMemoryIssue) getIssueObject(w.issueId);
        i.setTimeSpent((i.timeSpent == null ? 0L : i.timeSpent) + w.timeSpent);
        if (adjustEstimate && i.estimate != null) {
            i.setEstimate(Math.max(0L, i.estimate - w.timeSpent));
        }
        updateIssue(context.getLoggedInApplicationUser(), i, null, false);
        if (((Worklogged) result).issue instanceof InMemoryIssue && ((Worklogged) result).issue != i) {
            ((InMemoryIssue) ((Worklogged) result).issue).setTimeSpent(i.timeSpent);
            ((InMemoryIssue) ((Worklogged) result).issue).setEstimate(i.estimate);
        }
        return w;
    }

    // ================================================================ dates

    public DateTimeFormatter formatter() { return new Formatter(getLoggedInUser(), DateTimeStyle.COMPLETE, locale); }

    /** Jira's date formatter with the stand-in's formats (Jira's default look: "dd/MMM/yy h:mm a"). */
    class Formatter implements DateTimeFormatter {
        final ApplicationUser user;
        final DateTimeStyle style;
        final Locale formatLocale;

        Formatter(ApplicationUser user, DateTimeStyle style, Locale formatLocale) {
            this.user = user;
            this.style = style;
            this.formatLocale = formatLocale;
        }

        public DateTimeFormatter forUser(ApplicationUser u) { return new Formatter(u, style, formatLocale); }
        public DateTimeFormatter withStyle(DateTimeStyle s) { return new Formatter(user, s, formatLocale); }
        public DateTimeFormatter withLocale(Locale l) { return new Formatter(user, style, l); }
        public TimeZone getZone() { return timeZone; }

        SimpleDateFormat pattern() {
            String p;
            switch (style) {
                case DATE: case RELATIVE_WITHOUT_TIME: p = "dd/MMM/yy"; break;
                case DATE_PICKER: p = "d/MMM/yy"; break;
                case DATE_TIME_PICKER: p = "d/MMM/yy h:mm a"; break;
                case TIME: p = "h:mm a"; break;
                case ISO_8601_DATE: p = "yyyy-MM-dd"; break;
                case ISO_8601_DATE_TIME: p = "yyyy-MM-dd'T'HH:mm:ssZ"; break;
                case RSS_RFC822_DATE_TIME: p = "EEE, d MMM yyyy HH:mm:ss Z"; break;
                default: p = "dd/MMM/yy h:mm a"; break;
            }
            SimpleDateFormat f = new SimpleDateFormat(p, formatLocale);
            f.setTimeZone(timeZone);
            return f;
        }

        public String format(Date date) { return date == null ? null : pattern().format(date); }

        public Date parse(String text) {
            try {
                return pattern().parse(text);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("Not a date: " + text);
            }
        }
    }

    public boolean validate(String dateString) {
        return convertToDate(dateString) != null;
    }

    public Date convertToDate(String dateString) {
        return convertToDate(dateString, timeZone);
    }

    /** JQL dates: "yyyy-MM-dd", "yyyy/MM/dd" with optional " HH:mm", or a period from now such as "-2d", "1w 2h". */
    public Date convertToDate(String dateString, TimeZone zone) {
        if (dateString == null) {
            return null;
        }
        String s = dateString.trim();
        String[] patterns = {"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd"};
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            f.setTimeZone(zone);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([-+]?)((?:\\d+[wdhm]\\s*)+)").matcher(s);
        if (m.matches()) {
            long ms = 0;
            java.util.regex.Matcher part = java.util.regex.Pattern.compile("(\\d+)([wdhm])").matcher(m.group(2));
            while (part.find()) {
                long n = Long.parseLong(part.group(1));
                char u = part.group(2).charAt(0);
                ms += n * (u == 'w' ? 7 * 86400000L : u == 'd' ? 86400000L : u == 'h' ? 3600000L : 60000L);
            }
            return new Date(System.currentTimeMillis() + (m.group(1).equals("-") ? -ms : ms));
        }
        return null;
    }

    // ================================================================ search (JQL)

    public Query parseQuery(String jql) throws JqlParseException {
        return Jql.parse(jql);
    }

    public String generateJqlString(Query query) {
        return query.getQueryString();
    }

    /** Runs the query as searcher (no permission checks), sorted as it asks, and returns the page asked for. */
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        Jql q;
        try {
            q = query instanceof Jql ? (Jql) query : Jql.parse(query.getQueryString());
        } catch (JqlParseException e) {
            throw new SearchException(e.getMessage());
        }
        List<Issue> found = new ArrayList<Issue>();
        try {
            for (InMemoryIssue i : issues.values()) {
                if (q.matches(i)) {
                    found.add(i.copy());
                }
            }
            q.sort(found);
        } catch (IllegalArgumentException e) {
            // an unknown field or function, a value that is not a date, ...: Jira refuses such a query
            throw new SearchException(e.getMessage());
        }
        int start = pager == null ? 0 : Math.min(pager.getStart(), found.size());
        int max = pager == null ? found.size() : pager.getMax();
        int end = (int) Math.min((long) start + max, found.size());
        final List<Issue> page = new ArrayList<Issue>(found.subList(start, end));
        final int total = found.size();
        final int nextStart = end;
        return new SearchResults() {
            public List<Issue> getIssues() { return page; }
            public int getTotal() { return total; }
            public int getNextStart() { return nextStart; }
        };
    }

    // ================================================================ properties, settings, plug-ins

    public String getString(String key) { return applicationProperties.getString(key); }

    public Supplier<? extends PropertySet> getPropertySetSupplier() {
        return new Supplier<PropertySet>() {
            public PropertySet get() {
                return applicationProperties;
            }
        };
    }

    public PluginSettings createSettingsForKey(String key) { return new Values.Settings(pluginSettings, key); }

    /** Runs the callback; the store has no transactions to open. */
    public <T> T execute(TransactionCallback<T> callback) { return callback.doInTransaction(); }

    public com.atlassian.upm.api.util.Option<PluginLicense> getLicense() { return new UpmOption<PluginLicense>(license); }

    /** UPM's option: a value or none. */
    static class UpmOption<T> implements com.atlassian.upm.api.util.Option<T> {
        final T value;
        UpmOption(T value) { this.value = value; }
        public boolean isDefined() { return value != null; }
        public T get() {
            if (value == null) {
                throw new java.util.NoSuchElementException();
            }
            return value;
        }
        public Iterator<T> iterator() {
            return value == null ? Collections.<T>emptyIterator() : Collections.singletonList(value).iterator();
        }
    }

    public Collection<Plugin> getEnabledPlugins() {
        List<Plugin> out = new ArrayList<Plugin>();
        for (final String k : enabledPlugins.keySet()) {
            out.add(new Plugin() {
                public String getKey() {
                    return k;
                }
            });
        }
        return out;
    }

    public PluginInfos getUserPlugins() {
        final List<PluginInfo> out = new ArrayList<PluginInfo>();
        for (final Map.Entry<String, String> e : enabledPlugins.entrySet()) {
            out.add(new PluginInfo() {
                public String getKey() {
                    return e.getKey();
                }

                public PluginInformation getPluginInformation() {
                    PluginInformation info = new PluginInformation();
                    info.setVersion(e.getValue());
                    return info;
                }
            });
        }
        return new PluginInfos() {
            public Iterator<PluginInfo> iterator() {
                return out.iterator();
            }
        };
    }

    public int[] getVersionNumbers() { return VERSION.clone(); }

    // ================================================================ mail

    public SMTPMailServer getDefaultSMTPMailServer() { return mailFrom == null ? null : this; }
    public String getDefaultFrom() { return mailFrom; }

    /** Keeps the mail (see getMails); nothing goes over the network. */
    public void addItem(SingleMailQueueItem item) {
        Email e = item.getEmail();
        mails.add(e);
        if (printMails) {
            System.out.println("---- mail\nFrom: " + e.getFrom() + "\nTo: " + e.getTo() + "\nCc: " + e.getCc()
                    + "\nSubject: " + e.getSubject() + "\n\n" + e.getBody() + "\n----");
        }
    }

    // ================================================================ events

    public EventType getEventType(Long id) {
        final String name = eventTypes.get(id);
        return name == null ? null : new EventType() {
            public String getName() {
                return name;
            }
        };
    }

    public void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    /** Calls each @EventListener method of the registered listeners whose parameter takes the event. */
    public void publish(Object event) {
        for (Object l : new ArrayList<Object>(listeners)) {
            for (Method m : l.getClass().getMethods()) {
                if (m.isAnnotationPresent(EventListener.class) && m.getParameterTypes().length == 1
                        && m.getParameterTypes()[0].isInstance(event)) {
                    try {
                        m.invoke(l, event);
                    } catch (InvocationTargetException e) {
                        log.error("Listener " + l + " failed on " + event, e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** An issue event as Jira publishes it ("eventsource": "workflow" for transitions, "action" otherwise). */
    static class Event implements IssueEvent {
        final Issue issue;
        final Long eventTypeId;
        final Map<String, Object> params = new HashMap<String, Object>();
        boolean sendMail = true;

        Event(Issue issue, Long eventTypeId, String source) {
            this.issue = issue;
            this.eventTypeId = eventTypeId;
            params.put("eventsource", source);
        }

        public Issue getIssue() { return issue; }
        public Map<String, Object> getParams() { return params; }
        public Long getEventTypeId() { return eventTypeId; }
        public boolean isSendMail() { return sendMail; }
        @Override public String toString() { return "IssueEvent " + eventTypeId + " " + issue.getKey() + " " + params; }
    }

    // ================================================================ workflows and transitions

    private InMemoryWorkflow workflowOf(Long projectId) {
        String name = projectWorkflow.get(projectId);
        return name == null ? null : workflows.get(name);
    }

    /**
     * Only the workflows added with addWorkflow are listed; Jira's list also always holds its
     * read-only default workflow.
     */
    public Collection<JiraWorkflow> getWorkflows() { return new ArrayList<JiraWorkflow>(workflows.values()); }

    public Collection<JiraWorkflow> getActiveWorkflows() {
        List<JiraWorkflow> out = new ArrayList<JiraWorkflow>();
        for (InMemoryWorkflow w : workflows.values()) {
            if (projectWorkflow.containsValue(w.name)) {
                out.add(w);
            }
        }
        return out;
    }

    public JiraWorkflow getWorkflow(String name) { return workflows.get(name); }

    public AssignableWorkflowScheme getWorkflowSchemeObj(Project project) {
        final String name = projectWorkflowScheme.containsKey(project.getId()) ? projectWorkflowScheme.get(project.getId()) : "Default Workflow Scheme";
        return new AssignableWorkflowScheme() {
            public String getName() {
                return name;
            }
        };
    }
    /**
     * Null when addWorkflow gave the project no workflow; Jira always finds one, falling back to
     * its default workflow when the scheme maps none.
     */
    public JiraWorkflow getWorkflow(Issue issue) { return workflowOf(issue.getProjectObject().getId()); }

    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters params) {
        return validateTransition(user, issueId, actionId, params, TransitionOptions.defaults());
    }

    /**
     * Checks that the issue's current step offers the action, then runs the action's conditions and
     * validators (unless the options skip them), with transientVars as Jira fills them.
     */
    public TransitionValidationResult validateTransition(ApplicationUser user, Long issueId, int actionId, IssueInputParameters params,
            TransitionOptions transitionOptions) {
        Errors errors = new Errors();
        InMemoryIssue issue = (InMemoryIssue) getIssueObject(issueId);
        if (issue == null) {
            errors.addErrorMessage("The issue no longer exists.", ErrorCollection.Reason.NOT_FOUND);
            return new Transition(null, null, null, null, errors, 13L);
        }
        InMemoryWorkflow workflow = workflowOf(issue.projectId);
        StepDescriptor step = workflow == null ? null : workflow.getLinkedStep(issue.getStatusObject());
        ActionDescriptor action = workflow == null ? null : workflow.getAvailableAction(step, actionId);
        if (action == null) {
            errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + actionId + ") that is not valid for the current state of this issue (" + issue.key + ").",
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return new Transition(issue, null, null, null, errors, 13L);
        }
        Map<String, Object> transientVars = transientVars(issue, user, workflow, action);
        PropertySet ps = entryProperties(issue.id);
        TransitionOptions options = transitionOptions == null ? TransitionOptions.defaults() : transitionOptions;
        if (!options.skipConditions() && action.getRestriction() != null) {
            for (Object c : action.getRestriction().getConditions()) {
                if (!passes(c, transientVars, ps)) {
                    errors.addErrorMessage("It seems that you have tried to perform a workflow operation (" + action.getName() + ") that is not valid for the current state of this issue (" + issue.key + ").",
                            ErrorCollection.Reason.VALIDATION_FAILED);
                    return new Transition(issue, workflow, action, transientVars, errors, 13L);
                }
            }
        }
        // The screen's values are set on the issue as they come, without the per-field checks Jira
        // makes of a transition screen's input (required fields, known users, valid ids), so
        // entering them adds no errors here.
        if (params != null) {
            enter(params.getActionParameters(), transientVars);
        }
        if (!options.skipValidators()) {
            for (Object v : action.getValidators()) {
                validate((ValidatorDescriptor) v, transientVars, ps, errors);
            }
        }
        return new Transition(issue, workflow, action, transientVars, errors, 13L);
    }

    /**
     * What the transition screen gives, by the names the browser posts: the comment with its visibility (group) in
     * transientVars, as Jira puts them there; every other value is set on the issue of the transition, so that it
     * stands in its modified fields until the transition stores it (see updateIssue). System fields by their ids
     * (users by name; priority, resolution, components and versions by id), custom fields as "customfield_<id>",
     * links as "issuelinks-linktype" (a link's phrase) and "issuelinks-issues" (keys), work as "worklog_timeLogged"
     * and "worklog_startDate", temporary attachments as "filetoconvert" (their ids).
     */
    private void enter(Map<String, String[]> input, Map<String, Object> vars) {
        InMemoryIssue issue = (InMemoryIssue) vars.get("issue");
        for (Map.Entry<String, String[]> e : input.entrySet()) {
            String[] values = e.getValue();
            String first = values.length == 0 || values[0] == null || values[0].isEmpty() ? null : values[0];
            List<String> all = new ArrayList<String>();
            for (String v : values) {
                if (v != null && !v.isEmpty()) {
                    all.add(v);
                }
            }
            switch (e.getKey()) {
                case "comment": vars.put("comment", first); break;
                case "commentLevel": vars.put("commentLevel", first.substring(first.indexOf(':') + 1)); break;
                case "summary": issue.setSummary(first); break;
                case "description": issue.setDescription(first); break;
                case "environment": issue.setEnvironment(first); break;
                case "assignee": issue.setAssignee(getUserByName(first)); break;
                case "reporter": issue.setReporter(getUserByName(first)); break;
                case "priority": issue.setPriorityId(first); break;
                case "resolution": issue.setResolutionId(first); break;
                case "duedate": issue.setDueDate(first == null ? null : Values.parseTimestamp(first)); break;
                case "components": issue.setComponent(this.<ProjectComponent>byIds(all, components)); break;
                case "fixVersions": issue.setFixVersions(this.<Version>byIds(all, versions)); break;
                case "versions": issue.setAffectedVersions(this.<Version>byIds(all, versions)); break;
                case "labels":
                    Set<Label> labels = new LinkedHashSet<Label>();
                    for (String l : all) {
                        labels.add(new Label(null, issue.id, null, l));
                    }
                    issue.setLabels(labels);
                    break;
                case "issuelinks-issues":
                    String phrase = input.get("issuelinks-linktype")[0];
                    for (Values.LinkType t : linkTypes.values()) {
                        if (phrase.equals(t.outward) || phrase.equals(t.inward)) {
                            issue.modified("issuelinks", null, new Values.EnteredLinks(t, phrase.equals(t.outward) ? Direction.OUT : Direction.IN, all));
                            break;
                        }
                    }
                    break;
                case "worklog_timeLogged":
                    String[] start = input.get("worklog_startDate");
                    issue.modified("worklog", null, new Values.EnteredWork(first, start == null ? null : start[0]));
                    break;
                case "filetoconvert":
                    List<Long> ids = new ArrayList<Long>();
                    for (String id : all) {
                        ids.add(Long.valueOf(id));
                    }
                    issue.modified("attachment", null, ids);
                    break;
                default:
                    if (e.getKey().startsWith("customfield_")) {
                        Values.CustomFieldImpl field = customFields.get(Long.valueOf(e.getKey().substring("customfield_".length())));
                        Values.FieldType type = (Values.FieldType) field.getCustomFieldType();
                        List<Object> value = new ArrayList<Object>();
                        for (String v : all) {
                            value.add(type.getSingularObjectFromString(v));
                        }
                        issue.setCustomFieldValue(field, value.isEmpty() ? null : type.kind().startsWith("multi") ? value : value.get(0));
                    }
            }
        }
    }

    /** The stored components or versions of the ids posted. */
    private static <T> List<T> byIds(List<String> ids, Map<Long, ? extends T> store) {
        List<T> out = new ArrayList<T>();
        for (String id : ids) {
            out.add(store.get(Long.valueOf(id)));
        }
        return out;
    }

    /**
     * Creates the links, work and attachments entered on a transition screen, as Jira's fields do when the issue is
     * stored with them.
     */
    private void storeEntered(InMemoryIssue issue, Map<String, ModifiedValue> entered, ApplicationUser user) {
        try {
            if (entered.get("issuelinks") != null) {
                Values.EnteredLinks links = (Values.EnteredLinks) entered.get("issuelinks").getNewValue();
                for (String key : links.keys) {
                    Long other = getIssueObject(key).getId();
                    boolean in = links.direction == Direction.IN;
                    createIssueLink(in ? other : issue.id, in ? issue.id : other, links.type.id, null, user);
                }
            }
            if (entered.get("worklog") != null) {
                Values.EnteredWork work = (Values.EnteredWork) entered.get("worklog").getNewValue();
                JiraServiceContextImpl context = new JiraServiceContextImpl(user);
                createWorklog(context, validateCreate(context, WorklogInputParametersImpl.issue(issue).timeSpent(work.timeLogged)
                        .startDate(work.startDate == null ? null : Values.parseTimestamp(work.startDate)).build()), true);
            }
            if (entered.get("attachment") != null) {
                for (Object id : (List<?>) entered.get("attachment").getNewValue()) {
                    TemporaryAttachment a = temporaryAttachments.getById((Long) id);
                    addAttachment(issue, user, a.getFilename(), a.getContentType(), Files.readAllBytes(a.getFile().toPath()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("What the transition screen entered cannot be stored: " + e.getMessage(), e);
        }
    }

    /**
     * Moves the issue to the action's result step and runs the post-functions in the descriptor's order.
     * Jira's own functions in a descriptor (set status, create comment, generate change history, reindex,
     * fire event) are done here; without them, the stand-in does them as a new Jira transition lists them:
     * status first, the plug-in's functions, then comment, store with change history and the event.
     */
    public IssueResult transition(ApplicationUser user, TransitionValidationResult validation) {
        final Transition t = (Transition) validation;
        if (!t.isValid()) {
            return t;
        }
        PropertySet ps = entryProperties(t.issue.id);
        try {
            ResultDescriptor result = t.action.getUnconditionalResult();
            for (Object r : t.action.getConditionalResults()) {
                ConditionalResultDescriptor cr = (ConditionalResultDescriptor) r;
                if (allPass(cr.getConditions(), t.transientVars, ps)) {
                    result = cr;
                    break;
                }
            }
            t.target = t.workflow.getLinkedStatusObject(t.workflow.getDescriptor().getStep(result.getStep()));
            runFunctions(t, result, user, new String[] {"UpdateIssueStatusFunction"},
                    new String[] {"CreateCommentFunction", "GenerateChangeHistoryFunction", "FireIssueEventFunction"});
        } catch (Exception e) {
            log.error("Transition " + t.action.getName() + " of " + t.issue.key + " failed", e);
            t.errors.addErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }
        return t;
    }

    /**
     * Runs the action's and the result's functions in osworkflow's order. If the descriptor names none of
     * Jira's own functions, Jira's default ones run before and after the others, as a new Jira transition
     * lists them.
     */
    private void runFunctions(Transition t, ResultDescriptor result, ApplicationUser user, String[] jiraBefore, String[] jiraAfter)
            throws Exception {
        List<FunctionDescriptor> functions = new ArrayList<FunctionDescriptor>();
        addAll(functions, t.action.getPreFunctions());
        addAll(functions, result.getPreFunctions());
        addAll(functions, result.getPostFunctions());
        addAll(functions, t.action.getPostFunctions());
        boolean jiraFunctions = false;
        for (FunctionDescriptor f : functions) {
            jiraFunctions |= jiraFunction(f) != null;
        }
        if (!jiraFunctions) {
            for (String j : jiraBefore) {
                doJiraFunction(j, null, t, user);
            }
        }
        for (FunctionDescriptor f : functions) {
            String jira = jiraFunction(f);
            if (jira != null) {
                doJiraFunction(jira, f, t, user);
            } else {
                FunctionProvider p = (FunctionProvider) instantiate(className(f.getArgs()));
                p.execute(t.transientVars, f.getArgs(), entryProperties(t.issue.id));
            }
        }
        if (!jiraFunctions) {
            for (String j : jiraAfter) {
                doJiraFunction(j, null, t, user);
            }
        }
    }

    private static void addAll(List<FunctionDescriptor> to, List<?> from) {
        for (Object o : from) {
            to.add((FunctionDescriptor) o);
        }
    }

    private static final String[] JIRA_FUNCTIONS = {"UpdateIssueStatusFunction", "CreateCommentFunction",
            "GenerateChangeHistoryFunction", "IssueReindexFunction", "FireIssueEventFunction", "UpdateIssueFieldFunction",
            "IssueStoreFunction", "IssueCreateFunction"};

    private static String jiraFunction(FunctionDescriptor f) {
        String c = className(f.getArgs());
        if (c != null && c.startsWith("com.atlassian.jira.workflow.function.")) {
            for (String j : JIRA_FUNCTIONS) {
                if (c.endsWith("." + j)) {
                    return j;
                }
            }
        }
        return null;
    }

    private void doJiraFunction(String function, FunctionDescriptor f, Transition t, ApplicationUser user) {
        InMemoryIssue issue = (InMemoryIssue) t.transientVars.get("issue");
        if (function.equals("IssueCreateFunction")) {
            store(issue, user);
        } else if (function.equals("UpdateIssueStatusFunction")) {
            issue.setStatusObject(t.target);
        } else if (function.equals("UpdateIssueFieldFunction")) {
            String field = (String) f.getArgs().get("field.name");
            String value = (String) f.getArgs().get("field.value");
            if ("resolution".equals(field)) {
                issue.setResolutionId(value == null || value.isEmpty() ? null : value);
            } else if ("assignee".equals(field)) {
                issue.setAssigneeId(value == null || value.isEmpty() ? null : value);
            }
        } else if (function.equals("CreateCommentFunction")) {
            String body = (String) t.transientVars.get("comment");
            if (body != null && !body.trim().isEmpty()) {
                String role = (String) t.transientVars.get("roleLevel");
                addComment(issue, user, user, body, (String) t.transientVars.get("commentLevel"), role == null ? null : Long.valueOf(role), new Date(), new Date());
            }
        } else if (function.equals("GenerateChangeHistoryFunction") || function.equals("IssueStoreFunction")) {
            updateIssue(user, issue, null, false);
        } else if (function.equals("FireIssueEventFunction")) {
            Object id = f == null ? null : f.getArgs().get("eventTypeId");
            publish(new Event(issue.copy(), id == null ? t.eventTypeId : Long.valueOf(id.toString()), "workflow"));
        }
    }

    private Map<String, Object> transientVars(InMemoryIssue issue, ApplicationUser user, InMemoryWorkflow workflow, ActionDescriptor action) {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("issue", issue);
        vars.put("originalissueobject", issue.copy());
        vars.put("pkey", issue.getProjectObject().getKey());
        vars.put("project", issue.getProjectObject());
        vars.put("context", new BasicWorkflowContext(user == null ? null : ((Values.User) user).key));
        vars.put("actionId", Integer.valueOf(action.getId()));
        vars.put("descriptor", workflow.getDescriptor());
        vars.put("entry", new SimpleWorkflowEntry(issue.id == null ? 0L : issue.id, workflow.name, 1));
        vars.put("configuration", null);
        vars.put("store", null);
        vars.put("issueProperties", new HashMap<String, Object>());
        return vars;
    }

    private PropertySet entryProperties(Long issueId) {
        if (issueId == null) {
            return Values.newPropertySet();
        }
        PropertySet ps = workflowEntryProperties.get(issueId);
        if (ps == null) {
            ps = Values.newPropertySet();
            workflowEntryProperties.put(issueId, ps);
        }
        return ps;
    }

    private boolean allPass(List<?> conditions, Map<String, Object> vars, PropertySet ps) {
        for (Object c : conditions) {
            if (!passes(c, vars, ps)) {
                return false;
            }
        }
        return true;
    }

    /** A <conditions> group (AND / OR) or a single <condition>, negated if it says so. */
    private boolean passes(Object condition, Map<String, Object> vars, PropertySet ps) {
        if (condition instanceof ConditionsDescriptor) {
            ConditionsDescriptor group = (ConditionsDescriptor) condition;
            boolean or = "OR".equalsIgnoreCase(group.getType());
            for (Object c : group.getConditions()) {
                boolean p = passes(c, vars, ps);
                if (or && p) {
                    return true;
                }
                if (!or && !p) {
                    return false;
                }
            }
            return !or || group.getConditions().isEmpty();
        }
        ConditionDescriptor c = (ConditionDescriptor) condition;
        boolean result;
        try {
            Condition impl = (Condition) instantiate(className(c.getArgs()));
            result = impl.passesCondition(vars, c.getArgs(), ps);
        } catch (Exception e) {
            log.error("Condition " + className(c.getArgs()) + " failed", e);
            result = false;
        }
        return c.isNegate() ? !result : result;
    }

    private void validate(ValidatorDescriptor v, Map<String, Object> vars, PropertySet ps, Errors errors) {
        try {
            Validator impl = (Validator) instantiate(className(v.getArgs()));
            impl.validate(vars, v.getArgs(), ps);
        } catch (InvalidInputException e) {
            if (e.getGenericErrors() != null) {
                for (Object m : e.getGenericErrors()) {
                    errors.addErrorMessage(String.valueOf(m), ErrorCollection.Reason.VALIDATION_FAILED);
                }
            }
            if (e.getErrors() != null) {
                for (Object k : e.getErrors().keySet()) {
                    errors.errors.put(String.valueOf(k), String.valueOf(e.getErrors().get(k)));
                    errors.reasons.add(ErrorCollection.Reason.VALIDATION_FAILED);
                }
            }
            if (!errors.hasAnyErrors()) {
                errors.addErrorMessage(e.getMessage(), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        } catch (Exception e) {
            log.error("Validator " + className(v.getArgs()) + " failed", e);
            errors.addErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }
    }

    private static String className(Map<?, ?> args) {
        Object c = args.get("class.name");
        return c == null ? null : c.toString().trim();
    }

    /** Creates a condition, validator or function as Jira's container does: constructor arguments from the components. */
    Object instantiate(String className) throws Exception {
        if (className == null) {
            throw new IllegalArgumentException("No class.name in the workflow descriptor");
        }
        Class<?> c = Class.forName(className);
        Constructor<?> best = null;
        for (Constructor<?> k : c.getConstructors()) {
            if (best == null || k.getParameterTypes().length > best.getParameterTypes().length) {
                best = k;
            }
        }
        if (best == null) {
            throw new IllegalArgumentException(className + " has no public constructor");
        }
        Class<?>[] types = best.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = getComponent(types[i]);
            if (args[i] == null) {
                // Jira's container refuses to create a bean whose dependency it cannot satisfy.
                throw new IllegalStateException(className + " asks for " + types[i].getName() + ", which no component provides");
            }
        }
        return best.newInstance(args);
    }

    /** What validateTransition found, and (after transition) what came of it. */
    static class Transition implements TransitionValidationResult, IssueResult {
        final InMemoryIssue issue;
        final InMemoryWorkflow workflow;
        final ActionDescriptor action;
        final Map<String, Object> transientVars;
        final Errors errors;
        final Long eventTypeId;
        Status target;

        Transition(InMemoryIssue issue, InMemoryWorkflow workflow, ActionDescriptor action, Map<String, Object> transientVars, Errors errors,
                Long eventTypeId) {
            this.eventTypeId = eventTypeId;
            this.issue = issue;
            this.workflow = workflow;
            this.action = action;
            this.transientVars = transientVars;
            this.errors = errors;
        }

        public boolean isValid() { return !errors.hasAnyErrors(); }
        public ErrorCollection getErrorCollection() { return errors; }
        public MutableIssue getIssue() { return issue; }
    }

    /** Jira's simple error collection. */
    public static class Errors implements ErrorCollection {
        final List<String> messages = new ArrayList<String>();
        final Map<String, String> errors = new LinkedHashMap<String, String>();
        final Set<Reason> reasons = new LinkedHashSet<Reason>();

        public void addErrorMessage(String message, Reason reason) {
            messages.add(message);
            reasons.add(reason);
        }

        public boolean hasAnyErrors() { return !messages.isEmpty() || !errors.isEmpty(); }
        public Collection<String> getErrorMessages() { return messages; }

        public Collection<String> getFlushedErrorMessages() {
            List<String> out = new ArrayList<String>(messages);
            out.addAll(errors.values());
            return out;
        }

        public Map<String, String> getErrors() { return errors; }
        public Set<Reason> getReasons() { return reasons; }
        @Override public String toString() { return messages + " " + errors; }
    }
}
