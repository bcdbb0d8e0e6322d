// Stand-in for Jira (Jira cannot be had here): see README, "The Jira stand-in".
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.link.IssueLinkService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.MutableComment;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.IssueLinksSystemField;
import com.atlassian.jira.issue.fields.WorklogSystemField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelScheme;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.io.File;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The things the in-memory Jira holds, one small class each. Objects that refer to others keep their
 * ids and look them up in {@link InMemoryJira#jira()}, so they always show the data held now.
 */
public final class Values {

    private Values() {
    }

    /** A property set kept in memory (user, attachment and application properties). */
    static PropertySet newPropertySet() {
        MemoryPropertySet ps = new MemoryPropertySet();
        ps.init(new HashMap<Object, Object>(), new HashMap<Object, Object>());
        return ps;
    }

    // ---------------------------------------------------------------- users and groups

    public static class User implements ApplicationUser, com.atlassian.crowd.embedded.api.User {
        final String key;
        final String name;
        String displayName;
        String email;
        boolean active = true;
        final PropertySet properties = newPropertySet();

        User(String name, String displayName, String email) {
            // The key here is always the lower-cased name, worked out again each time a user is
            // built. Jira instead keeps the key it gave the user at creation, so after a rename
            // the key can differ from the name.
            this.key = name.toLowerCase(Locale.ROOT);
            this.name = name;
            this.displayName = displayName;
            this.email = email;
        }

        public String getKey() { return key; }
        public String getName() { return name; }
        public String getUsername() { return name; }
        public String getDisplayName() { return displayName; }
        public String getEmailAddress() { return email; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public com.atlassian.crowd.embedded.api.User getDirectoryUser() { return this; }
        @Override public boolean equals(Object o) { return o instanceof User && ((User) o).key.equals(key); }
        @Override public int hashCode() { return key.hashCode(); }
        @Override public String toString() { return name + "(" + key + ")"; }
    }

    public static class GroupImpl implements Group {
        final String name;
        GroupImpl(String name) { this.name = name; }
        public String getName() { return name; }
        @Override public boolean equals(Object o) { return o instanceof GroupImpl && ((GroupImpl) o).name.equalsIgnoreCase(name); }
        @Override public int hashCode() { return name.toLowerCase(Locale.ROOT).hashCode(); }
        @Override public String toString() { return name; }
    }

    public static class Role implements ProjectRole {
        final Long id;
        final String name;
        Role(Long id, String name) { this.id = id; this.name = name; }
        public Long getId() { return id; }
        public String getName() { return name; }
        @Override public boolean equals(Object o) { return o instanceof Role && ((Role) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return name; }
    }

    // ---------------------------------------------------------------- projects

    public static class Category implements ProjectCategory, StatusCategory {
        final Long id;
        final String key;
        final String name;
        Category(Long id, String key, String name) { this.id = id; this.key = key; this.name = name; }
        public String getName() { return name; }
        public String getTranslatedName(I18nHelper i18n) { return name; }
        @Override public String toString() { return name; }
    }

    public static class ProjectImpl implements Project {
        final Long id;
        String key;
        String name;
        String description = "";
        String leadKey;
        String url;
        String email;
        Long assigneeType = 2L;
        Category category;
        final List<Long> componentIds = new ArrayList<Long>();
        final List<Long> versionIds = new ArrayList<Long>();
        int issueCounter;

        ProjectImpl(Long id, String key, String name, String leadKey) { this.id = id; this.key = key; this.name = name; this.leadKey = leadKey; }

        public Long getId() { return id; }
        public String getKey() { return key; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public String getLeadUserKey() { return leadKey; }
        public String getUrl() { return url; }
        public String getEmail() { return email; }
        public Long getAssigneeType() { return assigneeType; }
        public ProjectCategory getProjectCategoryObject() { return category; }
        public Collection<Version> getVersions() {
            List<Version> out = new ArrayList<Version>();
            for (Long v : versionIds) { out.add(InMemoryJira.jira().versions.get(v)); }
            return out;
        }
        public Collection<ProjectComponent> getProjectComponents() {
            List<ProjectComponent> out = new ArrayList<ProjectComponent>();
            for (Long c : componentIds) { out.add(InMemoryJira.jira().components.get(c)); }
            return out;
        }
        @Override public boolean equals(Object o) { return o instanceof ProjectImpl && ((ProjectImpl) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return key; }
    }

    public static class VersionImpl implements Version {
        final Long id;
        final Long projectId;
        String name;
        String description;
        Date startDate;
        Date releaseDate;
        boolean released;
        boolean archived;
        long sequence;

        VersionImpl(Long id, Long projectId, String name) { this.id = id; this.projectId = projectId; this.name = name; }

        VersionImpl copy() {
            VersionImpl v = new VersionImpl(id, projectId, name);
            v.description = description; v.startDate = startDate; v.releaseDate = releaseDate;
            v.released = released; v.archived = archived; v.sequence = sequence;
            return v;
        }

        public Long getId() { return id; }
        public String getName() { return name; }
        public String getDescription() { return description; }
        public Date getStartDate() { return startDate; }
        public Date getReleaseDate() { return releaseDate; }
        public boolean isReleased() { return released; }
        public boolean isArchived() { return archived; }
        public long getSequence() { return sequence; }
        @Override public boolean equals(Object o) { return o instanceof VersionImpl && ((VersionImpl) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return name; }
    }

    public static class ComponentImpl implements ProjectComponent {
        final Long id;
        final String name;
        String leadKey;

        ComponentImpl(Long id, String name, String leadKey) { this.id = id; this.name = name; this.leadKey = leadKey; }

        public Long getId() { return id; }
        public String getName() { return name; }
        public String getLead() { return leadKey; }
        public ApplicationUser getComponentLead() { return InMemoryJira.jira().getUserByKey(leadKey); }
        @Override public boolean equals(Object o) { return o instanceof ComponentImpl && ((ComponentImpl) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return name; }
    }

    // ---------------------------------------------------------------- constants

    /** What issue types, statuses, resolutions and priorities share: an id and a name. */
    abstract static class Constant {
        final String id;
        final String name;
        long sequence;
        Constant(String id, String name) { this.id = id; this.name = name; }
        public String getId() { return id; }
        public String getName() { return name; }
        /**
         * This ignores the helper and always returns the stored name. Jira's issue constants look
         * up a translation for the helper's locale first.
         */
        public String getNameTranslation(I18nHelper i18n) { return name; }
        public Long getSequence() { return sequence; }
        @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((Constant) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return name; }
    }

    public static class IssueTypeImpl extends Constant implements IssueType {
        final boolean subTask;
        IssueTypeImpl(String id, String name, boolean subTask) { super(id, name); this.subTask = subTask; }
        public boolean isSubTask() { return subTask; }
    }

    public static class StatusImpl extends Constant implements Status {
        final Category category;
        StatusImpl(String id, String name, Category category) { super(id, name); this.category = category; }
        public StatusCategory getStatusCategory() { return category; }
    }

    public static class ResolutionImpl extends Constant implements Resolution {
        ResolutionImpl(String id, String name) { super(id, name); }
    }

    public static class PriorityImpl extends Constant implements Priority {
        PriorityImpl(String id, String name) { super(id, name); }
    }

    // ---------------------------------------------------------------- custom fields

    /** A custom field type, known by its key, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:select". */
    public static class FieldType implements CustomFieldType {
        final String key;
        FieldType(String key) { this.key = key; }
        public String getKey() { return key; }

        /** The part after the colon: textfield, float, select, multiuserpicker, ... */
        String kind() { return key.substring(key.indexOf(':') + 1); }

        /** The value a string stands for in a field of this type (Jira's getSingularObjectFromString). */
        public Object getSingularObjectFromString(String s) {
            if (s == null) {
                return null;
            }
            String k = kind();
            InMemoryJira jira = InMemoryJira.jira();
            Object value = s;
            try {
                if (k.equals("float")) {
                    value = Double.valueOf(s.trim());
                } else if (k.equals("datepicker") || k.equals("datetime")) {
                    value = parseTimestamp(s.trim());
                } else if (k.contains("userpicker")) {
                    value = jira.getUserByName(s.trim());
                } else if (k.contains("grouppicker")) {
                    value = jira.getGroup(s.trim());
                } else if (k.contains("select") || k.contains("radio") || k.contains("checkboxes")) {
                    value = jira.optionById(s.trim());
                }
            } catch (IllegalArgumentException e) {
                value = null;
            }
            if (value == null) {
                throw new FieldValidationException("'" + s + "' is not a valid value for a field of type " + key);
            }
            return value;
        }
    }

    /** A date as the stand-in writes them, or as Jira's date (time) pickers post them. */
    static Timestamp parseTimestamp(String s) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "d/MMM/yy h:mm a", "d/MMM/yy"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p, InMemoryJira.jira().locale);
                f.setLenient(false);
                f.setTimeZone(InMemoryJira.jira().timeZone);
                return new Timestamp(f.parse(s).getTime());
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    public static class CustomFieldImpl implements CustomField {
        final Long id;
        final String name;
        final CustomFieldType<?, ?> type;
        final FieldConfigImpl config;

        CustomFieldImpl(Long id, String name, CustomFieldType<?, ?> type, Long configId) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.config = new FieldConfigImpl(configId, this);
        }

        public Long getIdAsLong() { return id; }
        public String getName() { return name; }
        public CustomFieldType getCustomFieldType() { return type; }
        /**
         * The issue is ignored, so every issue gets the field's single config. Jira picks the
         * config whose context matches the issue's project and issue type, and gives null when the
         * field is not in scope for that issue.
         */
        public FieldConfig getRelevantConfig(Issue issue) { return config; }
        @Override public boolean equals(Object o) { return o instanceof CustomFieldImpl && ((CustomFieldImpl) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return name; }
    }

    public static class FieldConfigImpl implements FieldConfig {
        final Long id;
        final CustomFieldImpl field;
        final List<FieldConfigItem> items = new ArrayList<FieldConfigItem>();
        final OptionsImpl options;

        FieldConfigImpl(Long id, CustomFieldImpl field) { this.id = id; this.field = field; this.options = new OptionsImpl(); }

        public Long getId() { return id; }
        public CustomField getCustomField() { return field; }
        public List<FieldConfigItem> getConfigItems() { return items; }
    }

    public static class OptionImpl implements Option {
        final Long id;
        final OptionImpl parent;
        String value;
        Boolean disabled = Boolean.FALSE;
        final List<Option> children = new ArrayList<Option>();

        OptionImpl(Long id, OptionImpl parent, String value) { this.id = id; this.parent = parent; this.value = value; }

        public String getValue() { return value; }
        public Boolean getDisabled() { return disabled; }
        public Option getParentOption() { return parent; }
        public List<Option> getChildOptions() { return children; }
        /** Options are held in memory, so there is nothing more to write. */
        public void store() { }
        @Override public String toString() { return value; }
    }

    public static class OptionsImpl extends ArrayList<Option> implements Options {

        public List<Option> getRootOptions() { return this; }

        public Option addOption(Option parent, String value) {
            OptionImpl p = (OptionImpl) parent;
            OptionImpl o = new OptionImpl(InMemoryJira.jira().nextId(), p, value);
            (p == null ? this : p.children).add(o);
            InMemoryJira.jira().options.put(o.id, o);
            return o;
        }

        public void disableOption(Option option) { ((OptionImpl) option).disabled = Boolean.TRUE; }

        public void enableOption(Option option) { ((OptionImpl) option).disabled = Boolean.FALSE; }

        public void sortOptionsByValue(Option parent) {
            List<Option> list = parent == null ? this : ((OptionImpl) parent).children;
            java.util.Collections.sort(list, new Comparator<Option>() {
                @Override
                public int compare(Option a, Option b) {
                    return a.getValue().compareToIgnoreCase(b.getValue());
                }
            });
        }

    }

    // ---------------------------------------------------------------- comments, links, worklogs, attachments

    public static class CommentImpl implements MutableComment {
        final Long id;
        final Long issueId;
        String authorKey;
        String updateAuthorKey;
        String body;
        String groupLevel;
        Long roleLevelId;
        Date created;
        Date updated;

        CommentImpl(Long id, Long issueId) { this.id = id; this.issueId = issueId; }

        CommentImpl copy() {
            CommentImpl c = new CommentImpl(id, issueId);
            c.authorKey = authorKey; c.updateAuthorKey = updateAuthorKey; c.body = body;
            c.groupLevel = groupLevel; c.roleLevelId = roleLevelId; c.created = created; c.updated = updated;
            return c;
        }

        public Long getId() { return id; }
        public String getBody() { return body; }
        public void setBody(String body) { this.body = body; }
        public String getGroupLevel() { return groupLevel; }
        public void setGroupLevel(String groupLevel) { this.groupLevel = groupLevel; }
        public Long getRoleLevelId() { return roleLevelId; }
        public void setRoleLevelId(Long roleLevelId) { this.roleLevelId = roleLevelId; }
        public ProjectRole getRoleLevel() { return roleLevelId == null ? null : InMemoryJira.jira().getProjectRole(roleLevelId); }
        public ApplicationUser getAuthorApplicationUser() { return InMemoryJira.jira().getUserByKey(authorKey); }
        public ApplicationUser getUpdateAuthorApplicationUser() { return InMemoryJira.jira().getUserByKey(updateAuthorKey); }
        public Date getCreated() { return created; }
        public Date getUpdated() { return updated; }
        @Override public String toString() { return body; }
    }

    public static class LinkType implements IssueLinkType {
        final Long id;
        final String name;
        final String inward;
        final String outward;
        final String style;

        LinkType(Long id, String name, String inward, String outward, String style) { this.id = id; this.name = name; this.inward = inward; this.outward = outward; this.style = style; }

        public Long getId() { return id; }
        public String getName() { return name; }
        public String getInward() { return inward; }
        public String getOutward() { return outward; }
        public boolean isSubTaskLinkType() { return "jira_subtask".equals(style); }
        public boolean isSystemLinkType() { return style != null && style.startsWith("jira_"); }
        @Override public boolean equals(Object o) { return o instanceof LinkType && ((LinkType) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return name; }
    }

    public static class Link implements IssueLink {
        final Long id;
        final Long sourceId;
        final Long destinationId;
        final Long linkTypeId;

        Link(Long id, Long sourceId, Long destinationId, Long linkTypeId) { this.id = id; this.sourceId = sourceId; this.destinationId = destinationId; this.linkTypeId = linkTypeId; }

        public Issue getSourceObject() { return InMemoryJira.jira().getIssueObject(sourceId); }
        public Issue getDestinationObject() { return InMemoryJira.jira().getIssueObject(destinationId); }
        public IssueLinkType getIssueLinkType() { return InMemoryJira.jira().getIssueLinkType(linkTypeId); }
        public boolean isSystemLink() { return getIssueLinkType().isSystemLinkType(); }
        @Override public boolean equals(Object o) { return o instanceof Link && ((Link) o).id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
    }

    public static class RemoteLink implements RemoteIssueLink {
        final Long id;
        final Long issueId;
        final String relationship;

        RemoteLink(Long id, Long issueId, String relationship) { this.id = id; this.issueId = issueId; this.relationship = relationship; }

        public String getRelationship() { return relationship; }
    }

    public static class WorklogImpl implements Worklog {
        final Long id;
        final Long issueId;
        final String authorKey;
        final Date startDate;
        final Long timeSpent;
        final String comment;

        WorklogImpl(Long id, Long issueId, String authorKey, Date startDate, Long timeSpent, String comment) { this.id = id; this.issueId = issueId; this.authorKey = authorKey; this.startDate = startDate; this.timeSpent = timeSpent; this.comment = comment; }

        public ApplicationUser getAuthorObject() { return InMemoryJira.jira().getUserByKey(authorKey); }
        public String getAuthorKey() { return authorKey; }
        public Date getStartDate() { return startDate; }
        public Long getTimeSpent() { return timeSpent; }
        public String getComment() { return comment; }
    }

    /** Links entered on a transition screen: the value of Jira's link field, with what its validation found. */
    public static class EnteredLinks implements IssueLinksSystemField.IssueLinkingValue, IssueLinkService.AddIssueLinkValidationResult {
        final LinkType type;
        final Direction direction;
        final Collection<String> keys;

        EnteredLinks(LinkType type, Direction direction, Collection<String> keys) { this.type = type; this.direction = direction; this.keys = keys; }

        public IssueLinkService.AddIssueLinkValidationResult getValidationResult() { return this; }
        public Collection<String> getLinkKeys() { return keys; }
        public IssueLinkType getLinkType() { return type; }
        public Direction getDirection() { return direction; }
    }

    /** Work logged on a transition screen: the value of Jira's work log field. */
    public static class EnteredWork implements WorklogSystemField.WorklogValue {
        final String timeLogged;
        final String startDate;

        EnteredWork(String timeLogged, String startDate) { this.timeLogged = timeLogged; this.startDate = startDate; }

        public String timeLogged() { return timeLogged; }
        public String startDate() { return startDate; }
    }

    public static class AttachmentImpl implements Attachment {
        final Long id;
        final Long issueId;
        final String filename;
        final String mimetype;
        final String authorKey;
        final File file;
        final Timestamp created = new Timestamp(System.currentTimeMillis());
        final PropertySet properties = newPropertySet();

        AttachmentImpl(Long id, Long issueId, String filename, String mimetype, String authorKey, File file) { this.id = id; this.issueId = issueId; this.filename = filename; this.mimetype = mimetype; this.authorKey = authorKey; this.file = file; }

        public Long getId() { return id; }
        public String getFilename() { return filename; }
        public Long getFilesize() { return file.length(); }
        public String getMimetype() { return mimetype; }
        public Issue getIssueObject() { return InMemoryJira.jira().getIssueObject(issueId); }
        public Timestamp getCreated() { return created; }
        public ApplicationUser getAuthorObject() { return InMemoryJira.jira().getUserByKey(authorKey); }
        public PropertySet getProperties() { return properties; }
        /** Where the attachment's bytes are (a file in the store's temporary folder). */
        public File getFile() { return file; }
    }

    public static class SecurityLevel implements IssueSecurityLevel {
        final Long id;
        final Long schemeId;
        final String name;
        SecurityLevel(Long id, Long schemeId, String name) { this.id = id; this.schemeId = schemeId; this.name = name; }
        public Long getId() { return id; }
        public String getName() { return name; }
        @Override public String toString() { return name; }
    }

    public static class SecurityScheme implements IssueSecurityLevelScheme {
        final Long id;
        SecurityScheme(Long id) { this.id = id; }
        public Long getId() { return id; }
    }

    public static class Property implements EntityProperty {
        final String value;
        Property(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    /** Plug-in settings for one key prefix, kept in the store's map. */
    static class Settings implements com.atlassian.sal.api.pluginsettings.PluginSettings {
        final Map<String, Object> map;
        final String prefix;
        Settings(Map<String, Object> map, String prefix) { this.map = map; this.prefix = prefix == null ? "" : prefix + "."; }
        public Object get(String key) { return map.get(prefix + key); }
        /**
         * Any value type is stored as given. SAL's contract allows only strings, string lists,
         * string maps and Properties.
         */
        public Object put(String key, Object value) { return value == null ? map.remove(prefix + key) : map.put(prefix + key, value); }
        public Object remove(String key) { return map.remove(prefix + key); }
    }
}
