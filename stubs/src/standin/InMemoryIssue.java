// Stand-in for Jira (Jira cannot be had here): see README, "The Jira stand-in".
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * An issue as Jira hands it out: a copy of what is stored. Setters change the copy and note the change in
 * {@link #getModifiedFields()}; {@code IssueManager.updateIssue} (or a transition) stores it and records the
 * change history. Users, project, type, status, ... are kept by key/id and read from the store.
 */
public class InMemoryIssue implements MutableIssue {

    Long id;
    String key;
    Long projectId;
    String issueTypeId;
    String summary;
    String description;
    String environment;
    String assigneeKey;
    String reporterKey;
    String creatorKey;
    String priorityId;
    String statusId;
    String resolutionId;
    Timestamp dueDate;
    Timestamp created;
    Timestamp updated;
    Timestamp resolutionDate;
    Set<String> labels = new TreeSet<String>();
    List<Long> componentIds = new ArrayList<Long>();
    List<Long> fixVersionIds = new ArrayList<Long>();
    List<Long> affectedVersionIds = new ArrayList<Long>();
    Long originalEstimate;
    Long estimate;
    Long timeSpent;
    Long securityLevelId;
    Long parentId;
    Long votes = 0L;
    Map<Long, Object> customFieldValues = new HashMap<Long, Object>();
    Map<String, ModifiedValue> modifiedFields = new LinkedHashMap<String, ModifiedValue>();

    InMemoryIssue copy() {
        InMemoryIssue c = new InMemoryIssue();
        c.id = id; c.key = key; c.projectId = projectId; c.issueTypeId = issueTypeId; c.summary = summary;
        c.description = description; c.environment = environment; c.assigneeKey = assigneeKey;
        c.reporterKey = reporterKey; c.creatorKey = creatorKey; c.priorityId = priorityId; c.statusId = statusId;
        c.resolutionId = resolutionId; c.dueDate = dueDate; c.created = created; c.updated = updated;
        c.resolutionDate = resolutionDate; c.labels = new TreeSet<String>(labels);
        c.componentIds = new ArrayList<Long>(componentIds); c.fixVersionIds = new ArrayList<Long>(fixVersionIds);
        c.affectedVersionIds = new ArrayList<Long>(affectedVersionIds); c.originalEstimate = originalEstimate;
        c.estimate = estimate; c.timeSpent = timeSpent; c.securityLevelId = securityLevelId; c.parentId = parentId;
        c.votes = votes; c.customFieldValues = new HashMap<Long, Object>(customFieldValues);
        return c;
    }

    private static InMemoryJira jira() {
        return InMemoryJira.jira();
    }

    void modified(String field, Object oldValue, Object newValue) {
        ModifiedValue previous = modifiedFields.get(field);
        modifiedFields.put(field, new ModifiedValue(previous != null ? previous.getOldValue() : oldValue, newValue));
    }

    // ---------------------------------------------------------------- reading

    public Long getId() { return id; }
    public String getKey() { return key; }
    public Project getProjectObject() { return jira().projects.get(projectId); }
    public IssueType getIssueTypeObject() { return jira().issueTypes.get(issueTypeId); }
    public IssueType getIssueType() { return getIssueTypeObject(); }
    public String getSummary() { return summary; }
    public String getDescription() { return description; }
    public String getEnvironment() { return environment; }
    public ApplicationUser getAssignee() { return jira().getUserByKey(assigneeKey); }
    public String getAssigneeId() { return assigneeKey; }
    public ApplicationUser getReporter() { return jira().getUserByKey(reporterKey); }
    public String getReporterId() { return reporterKey; }
    public ApplicationUser getCreator() { return jira().getUserByKey(creatorKey); }
    public Priority getPriorityObject() { return jira().priorities.get(priorityId); }
    public Priority getPriority() { return getPriorityObject(); }
    public Status getStatusObject() { return jira().statuses.get(statusId); }
    public Resolution getResolutionObject() { return jira().resolutions.get(resolutionId); }
    public Timestamp getDueDate() { return dueDate; }
    public Timestamp getCreated() { return created; }
    public Timestamp getUpdated() { return updated; }
    public Timestamp getResolutionDate() { return resolutionDate; }
    public Long getOriginalEstimate() { return originalEstimate; }
    public Long getEstimate() { return estimate; }
    public Long getTimeSpent() { return timeSpent; }
    public Long getSecurityLevelId() { return securityLevelId; }
    public IssueSecurityLevel getSecurityLevel() { return securityLevelId == null ? null : jira().securityLevels.get(securityLevelId); }
    public Long getVotes() { return votes; }
    public Issue getParentObject() { return parentId == null ? null : jira().getIssueObject(parentId); }
    public boolean isSubTask() { return parentId != null; }

    public Collection<Issue> getSubTaskObjects() {
        List<Issue> out = new ArrayList<Issue>();
        for (InMemoryIssue i : jira().issues.values()) {
            if (id != null && id.equals(i.parentId)) {
                out.add(i.copy());
            }
        }
        return out;
    }

    public Set<Label> getLabels() {
        Set<Label> out = new LinkedHashSet<Label>();
        for (String l : labels) {
            // Labels are rebuilt from their names with a null label id and a null field id,
            // whereas labels Jira reads from its store carry their ids; each read gives new Label
            // objects.
            out.add(new Label(null, id, null, l));
        }
        return out;
    }

    public Collection<ProjectComponent> getComponents() {
        List<ProjectComponent> out = new ArrayList<ProjectComponent>();
        for (Long c : componentIds) { out.add(jira().components.get(c)); }
        return out;
    }


    public Collection<Version> getFixVersions() { return versions(fixVersionIds); }

    public Collection<Version> getAffectedVersions() { return versions(affectedVersionIds); }

    private Collection<Version> versions(List<Long> ids) {
        List<Version> out = new ArrayList<Version>();
        for (Long v : ids) { out.add(jira().versions.get(v)); }
        return out;
    }

    /** The value held, or for a calculated field the value its type computes from the issue (as Jira does). */
    @SuppressWarnings("rawtypes")
    public Object getCustomFieldValue(CustomField customField) {
        if (customField.getCustomFieldType() instanceof CalculatedCFType) {
            return ((CalculatedCFType) customField.getCustomFieldType()).getValueFromIssue(customField, this);
        }
        return customFieldValues.get(customField.getIdAsLong());
    }

    public Collection<Attachment> getAttachments() { return jira().getAttachments(this); }

    public IssueRenderContext getIssueRenderContext() { return new IssueRenderContext(this); }

    public Map<String, ModifiedValue> getModifiedFields() { return modifiedFields; }


    // ---------------------------------------------------------------- writing (kept in this copy until stored)

    public void setSummary(String summary) { modified("summary", this.summary, summary); this.summary = summary; }
    public void setDescription(String description) { modified("description", this.description, description); this.description = description; }
    public void setEnvironment(String environment) { modified("environment", this.environment, environment); this.environment = environment; }

    public void setAssignee(ApplicationUser assignee) { setAssigneeId(assignee == null ? null : assignee.getKey()); }
    public void setAssigneeId(String key) { modified("assignee", getAssignee(), jira().getUserByKey(key)); assigneeKey = key; }
    public void setReporter(ApplicationUser reporter) { setReporterId(reporter == null ? null : reporter.getKey()); }
    public void setReporterId(String key) { modified("reporter", getReporter(), jira().getUserByKey(key)); reporterKey = key; }

    public void setPriority(Priority priority) { setPriorityId(priority == null ? null : ((Values.PriorityImpl) priority).id); }
    public void setPriorityId(String id) { modified("priority", getPriorityObject(), jira().priorities.get(id)); priorityId = id; }

    public void setStatusObject(Status status) { setStatusId(status == null ? null : status.getId()); }
    public void setStatusId(String id) { modified("status", getStatusObject(), jira().statuses.get(id)); statusId = id; }

    public void setResolution(Resolution resolution) { setResolutionId(resolution == null ? null : resolution.getId()); }
    public void setResolutionId(String id) {
        modified("resolution", getResolutionObject(), jira().resolutions.get(id));
        resolutionId = id;
        setResolutionDate(id == null ? null : new Timestamp(System.currentTimeMillis()));
    }
    public void setResolutionDate(Timestamp date) { modified("resolutiondate", resolutionDate, date); resolutionDate = date; }

    public void setIssueTypeId(String id) { modified("issuetype", getIssueTypeObject(), jira().issueTypes.get(id)); issueTypeId = id; }

    public void setProjectObject(Project project) { setProjectId(project == null ? null : project.getId()); }
    public void setProjectId(Long id) { modified("project", getProjectObject(), jira().projects.get(id)); projectId = id; }

    public void setParentObject(Issue parent) { setParentId(parent == null ? null : parent.getId()); }
    public void setParentId(Long id) { parentId = id; }

    public void setDueDate(Timestamp date) { modified("duedate", dueDate, date); dueDate = date; }
    public void setOriginalEstimate(Long v) { modified("timeoriginalestimate", originalEstimate, v); originalEstimate = v; }
    public void setEstimate(Long v) { modified("timeestimate", estimate, v); estimate = v; }
    public void setTimeSpent(Long v) { modified("timespent", timeSpent, v); timeSpent = v; }
    public void setSecurityLevelId(Long v) { modified("security", getSecurityLevel(), v == null ? null : jira().securityLevels.get(v)); securityLevelId = v; }
    public void setVotes(Long v) { votes = v; }

    public void setLabels(Set<Label> newLabels) {
        Set<String> names = new TreeSet<String>();
        if (newLabels != null) {
            for (Label l : newLabels) { names.add(l.getLabel()); }
        }
        modified("labels", getLabels(), newLabels);
        labels = names;
    }

    public void setComponent(Collection<ProjectComponent> components) {
        modified("components", getComponents(), components);
        componentIds = new ArrayList<Long>();
        if (components != null) {
            for (ProjectComponent c : components) { componentIds.add(c.getId()); }
        }
    }

    public void setFixVersions(Collection<Version> versions) { modified("fixVersions", getFixVersions(), versions); fixVersionIds = ids(versions); }

    public void setAffectedVersions(Collection<Version> versions) { modified("versions", getAffectedVersions(), versions); affectedVersionIds = ids(versions); }

    private static List<Long> ids(Collection<Version> versions) {
        List<Long> out = new ArrayList<Long>();
        if (versions != null) {
            for (Version v : versions) { out.add(v.getId()); }
        }
        return out;
    }

    public void setCustomFieldValue(CustomField field, Object value) {
        modified("customfield_" + field.getIdAsLong(), customFieldValues.get(field.getIdAsLong()), value);
        if (value == null) {
            customFieldValues.remove(field.getIdAsLong());
        } else {
            customFieldValues.put(field.getIdAsLong(), value);
        }
    }

    @Override public boolean equals(Object o) { return o instanceof InMemoryIssue && id != null && id.equals(((InMemoryIssue) o).id); }
    @Override public int hashCode() { return id == null ? 0 : id.hashCode(); }
    @Override public String toString() { return key; }
}
