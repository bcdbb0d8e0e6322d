package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.externalAppsSupport.JIRASoftwareSupport;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class CreateIssue extends AbstractPostfunction implements FunctionProvider {
    private static Logger log = Logger.getLogger(CreateIssue.class);
    private final SearchService searchService;
    private final JqlQueryParser jqlQueryParser;
    private final IssueTypeManager issueTypeManager;
    private final IssueManager issueManager;
    private final ProjectManager projectManager;
    private final IssueFactory issueFactory;
    private final IssueLinkManager issueLinkManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    private final CommentManager commentManager;

    //Seed issues, used if multiple issue creation
    private List<Issue> seedIssues = null;
    private List<String> seedStrings = null;
    private Integer seedNumbers = null;
    private IssueType issueType;

    private ApplicationUser actingUser;
    private Issue epic = null;
    private boolean epicObtained = false;

    private ArrayList<DelayedAssignment> pendingDelayedAssignments;

    public CreateIssue(SearchService searchService, JqlQueryParser jqlQueryParser,
                       IssueTypeManager issueTypeManager, IssueManager issueManager, ProjectManager projectManager,
                       IssueFactory issueFactory, IssueLinkManager issueLinkManager, IssueLinkTypeManager issueLinkTypeManager,
                       PluginLicenseManager licenseManager, CommentManager commentManager) {
        super(licenseManager);
        this.searchService = searchService;
        this.issueTypeManager = issueTypeManager;
        this.issueManager = issueManager;
        this.projectManager = projectManager;
        this.issueFactory = issueFactory;
        this.jqlQueryParser = jqlQueryParser;
        this.issueLinkManager = issueLinkManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.commentManager = commentManager;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        //Complete initialization of global values
        if (!initialize(transientVars, args, ps)) return;
        // The acting user is used for creation, JQL searches, links and field assignments
        // throughout this execution.
        actingUser = runAs();

        int numberOfIssuesToBeCreated;
        // Any value other than "multiple" creates exactly one issue with no seeds.
        if (args.get("quantity").equals("multiple")) {
            this.retrieveSeeds();
            // Seed lists are indexed by the loop counter, so the count must come from the same
            // seed kind the loop reads.
            if (seedIssues != null) numberOfIssuesToBeCreated = seedIssues.size();
            else if (seedStrings != null) numberOfIssuesToBeCreated = seedStrings.size();
            else if (seedNumbers != null) numberOfIssuesToBeCreated = seedNumbers;
            else numberOfIssuesToBeCreated = 0;
        } else {
            numberOfIssuesToBeCreated = 1;
        }

        // The issue type is resolved once and shared by every issue created in this execution.
        issueType = issueTypeManager.getIssueType((String) args.get("newIssueType"));
        if (issueType == null) {
            String errorMessage = "Issue type with ID '" + args.get("newIssueType") + "' doesn't exist in current JIRA instance.";
            log.error("*** " + errorMessage);
            throw new WorkflowException(errorMessage);
        }

        ArrayList<String> issueKeys = new ArrayList<>();
        for (int i = 0; i < numberOfIssuesToBeCreated; i++) {
            //Define seeds
            Issue seedIssue = null; String seedString = null; Integer seedNumber = null;
            if (seedIssues != null) {
                seedIssue = seedIssues.get(i);
            } else if (seedStrings != null) {
                seedString = seedStrings.get(i);
            } else if (seedNumbers != null) {
                // With a math seed of 3, the issues get seed numbers 1, 2 and 3.
                seedNumber = i + 1; //Seed numbers start in 1, not in 0
            }

            //Define project for new issue (Will throw WorkflowException if there is any error)
            //If issue is a sub-task, then project is defined by parent issue
            Issue parent = null; Project project = null;
            // A sub-task always takes the project of its parent, so any project selector is
            // ignored for sub-tasks.
            if (issueType.isSubTask()) {
                parent = this.getParent(seedIssue, seedString, seedNumber);
                if (parent == null) {
                    log.error("Subtask for seeds (seedIssue: '" + seedIssue + "', seedString: '" + seedString + "', seedNumber: " + seedNumber + ") couldn't be created due to failure in parent issue retrieval.");
                    // An issue whose parent can't be resolved is skipped, and the remaining seeds
                    // are still processed.
                    continue;
                }
                project = parent.getProjectObject();
            } else {
                project = this.getProject(seedIssue, seedString, seedNumber);
                if (project == null) {
                    log.error("Issue for seeds (seedIssue: '" + seedIssue + "', seedString: '" + seedString + "', seedNumber: " + seedNumber + ") couldn't be created due to failure while retrieving project.");
                    continue;
                }
            }
            Collection<IssueType> issueTypesForProject = ComponentAccessor.getIssueTypeSchemeManager().getIssueTypesForProject(project);
            // An issue type not available in the project aborts the whole execution. Issues
            // created in earlier iterations remain, and their keys are not saved because
            // executeAdditionalActions is never reached.
            if (!issueTypesForProject.contains(issueType)) {
                log.error("Issue for seeds (seedIssue: '" + seedIssue + "', seedString: '" + seedString + "', seedNumber: " + seedNumber + ") couldn't be created since issuetype '" + issueType.getName() + "' is not available for porject '" + project.getName() + "'.");
                throw new WorkflowException("Error thrown by 'Create issues and subtasks' post-function. Cause: issuetype '" + issueType.getName() + "' is not available for porject '" + project.getName() + "'.");
            }

            //Define summary of new issue (Will throw WorkflowException if there is any error)
            String summary = this.getSummary(seedIssue, seedString, seedNumber, parent);

            //Definition of the new issue's description (Will throw WorkflowException if there is any error)
            String description = this.getDescription(seedIssue, seedString, seedNumber, parent);

            //Definition of new issue base
            MutableIssue newIssue = this.issueFactory.getIssue();
            newIssue.setIssueTypeId(this.issueType.getId());
            // This only sets the parent on the issue object. The parent–sub-task link itself is
            // created in createIssue after the issue exists.
            if (parent != null) newIssue.setParentObject(parent);
            newIssue.setProjectObject(project);
            newIssue.setSummary(summary);
            newIssue.setDescription(description);

            //Reset assignments pending until the issue has been created
            this.pendingDelayedAssignments = new ArrayList<>();

            //Definition of new issue's field values (Will throw WorkflowException if there is any error)
            ArrayList<Long> fieldsSet = setFields(newIssue, seedIssue, seedString, seedNumber, parent);

            //Summary and Description can't be cloned if present in the 'fieldsToBeSet' parameter
            if (!summary.trim().isEmpty()) fieldsSet.add(0L);
            // Summary is never blank here because getSummary throws on blank, so id 0 is always
            // marked. Id 1 is marked only for a non-blank description, which leaves a blank
            // description open to be filled by cloning.
            if (!description.trim().isEmpty()) fieldsSet.add(1L);

            //Definition of clonable fields
            String paramInheritAttachments = (String)args.get("inheritAttachments");
            boolean inheritAttachments;
            // A missing parameter counts as "true", so attachments and other fields are inherited
            // by default. Comments and issue links below default to false instead.
            if (paramInheritAttachments == null) inheritAttachments = true;
            else inheritAttachments = paramInheritAttachments.equals("true");
            String paramInheritRestOfFields = (String)args.get("inheritRestOfFields");
            boolean inheritRestOfFields;
            if (paramInheritRestOfFields == null) inheritRestOfFields = true;
            else inheritRestOfFields = paramInheritRestOfFields.equals("true");
            boolean inheritComments = "true".equals(args.get("inheritComments"));
            boolean inheritIssueLinks = "true".equals(args.get("inheritIssueLinks"));

            // Cloning runs after setFields so that explicitly configured fields win. Every field
            // id in fieldsSet is skipped while cloning, so a cloned value never overwrites a
            // configured one.
            Issue issueToCloneFrom = cloneFieldValues(newIssue, seedIssue, parent, fieldsSet, inheritAttachments, inheritRestOfFields);

            //Actual creation of the issue
            Issue createdNewIssue = this.createIssue(parent, newIssue);

            if(createdNewIssue != null) {
                issueKeys.add(createdNewIssue.getKey());
                // Delayed assignments, comments and issue links need the stored issue and its id,
                // so they run only after createIssueObject succeeds. If creation returns null, the
                // issue adds no key and gets no links, and the loop moves on to the next seed.
                this.executeDelayedAssignments(createdNewIssue, issueToCloneFrom, inheritComments, inheritIssueLinks);
                this.createIssueLinks(createdNewIssue, seedIssue, seedString, seedNumber, parent);
            }
        }
        this.executeAdditionalActions(issueKeys);
    }

    /**
     * Appends the keys of the issues created in this execution to field 63 of the current issue.
     * Nothing is written when the value isn't "true" or when no issue was created.
     */
    private void executeAdditionalActions(ArrayList<String> issueKeys) {
        if (args.get("saveIssueKeys").equals("true")) {
            String issueKeysAsString = "";
            int n = issueKeys.size();
            if(n > 0) {
                for (String k : issueKeys) {
                    issueKeysAsString = issueKeysAsString + k;
                    // The separator is added after every key except the last. Keys
                    // give "A-1, A-2".
                    if (--n > 0) issueKeysAsString = issueKeysAsString + ", ";
                }
                GeneralizedField issueKeysField = new GeneralizedField(GeneralizedFieldManager.ID_Ephemeral_string_3); //Field for storing issues keys of created issues
                String currentValue = issueKeysField.getStringValue(this.sesionIssue, 3, this.sesionIssue, this.transientVars);
                String newValue;
                // An existing value is kept and extended, so "A-1" plus new keys "A-2, A-3" gives
                // "A-1, A-2, A-3".
                if (currentValue.isEmpty()) newValue = issueKeysAsString;
                else newValue = currentValue + ", " + issueKeysAsString;
                issueKeysField.setValue(this.sesionIssue, newValue, this.sesionIssue, 3, this.transientVars);
            }
        }
    }

    /**
     * Returns the issue values were cloned from, or null when nothing applies. Comment and link
     * copying later use that return value.
     */
    private Issue cloneFieldValues(Issue newIssue, Issue seedIssue, Issue parent, ArrayList<Long> fieldsSet, boolean inheritAttachments, boolean inheritRestOfFields) throws WorkflowException {
        Issue issueToCloneFrom = this.getIssueToCloneFrom(seedIssue, parent);
        if (issueToCloneFrom != null) {
            ArrayList<GeneralizedField> fieldsToClone = this.getActualFieldsToBeCloned(inheritAttachments, inheritRestOfFields);
            for (GeneralizedField targetField : fieldsToClone) {
                if (!clonableField(targetField)) continue;
                if (!fieldsSet.contains(targetField.getIdAsLong())) {
                    GeneralizedField correspondingSource = new GeneralizedField(targetField.getCorrespondingSourceId());
                    String stringSourceValue = correspondingSource.getStringValue(issueToCloneFrom, 3, this.sesionIssue, this.transientVars);
                    // Empty source values are not copied, so the new issue keeps whatever it
                    // already has for that field.
                    if (!stringSourceValue.isEmpty()) {
                        Object sourceValue;
                        // Field 167 is cloned as its string value, which is the form
                        // executeDelayedAssignments concatenates.
                        if (targetField.getIdAsLong() == GeneralizedFieldManager.ID_New_labels) {
                            sourceValue = stringSourceValue; //Optimization for the case of 'Labels' field.
                        } else {
                            sourceValue = correspondingSource.getValue(issueToCloneFrom, 3, this.sesionIssue, this.transientVars);
                        }

                        if (this.isDelayedAssignment(targetField)) {
                            this.pendingDelayedAssignments.add(new DelayedAssignment(targetField, sourceValue));
                        } else {
                            targetField.setValue(this.sesionIssue, sourceValue, newIssue, this.actingUser, 3, this.transientVars);
                        }
                    }
                }
            }
        }
        return issueToCloneFrom;
    }

    /**
     * Both flags true gives every writable field. Attachments only gives just field 105. Rest only
     * gives every writable field except 105. Both false gives an empty list, so nothing is cloned.
     */
    private ArrayList<GeneralizedField> getActualFieldsToBeCloned(boolean inheritAttachments, boolean inheritRestOfFields) {
        ArrayList<GeneralizedField> fieldsToBeCloned = new ArrayList<GeneralizedField>();
        if (inheritRestOfFields && inheritAttachments) {
            fieldsToBeCloned = GeneralizedFieldManager.getWritableGeneralizedFieldObjects();
        } else if (inheritAttachments) {
            fieldsToBeCloned.add(new GeneralizedField(GeneralizedFieldManager.ID_Attachments_add));
        } else if (inheritRestOfFields) {
            fieldsToBeCloned = GeneralizedFieldManager.getWritableGeneralizedFieldObjects();
            fieldsToBeCloned.remove(new GeneralizedField(GeneralizedFieldManager.ID_Attachments_add)); //Attachments are Out!
        } //If both 'inheritAttachments' and 'inheritRestOfFields' are 'false' then nothing is inherited.
        return fieldsToBeCloned;
    }

    /**
     * Comments keep their original author, visibility levels and timestamps. The original author
     * is also recorded as the update author.
     */
    private void copyCommentsFromSource(Issue target, Issue source) {
        List<Comment> comments = commentManager.getComments(source);
        if (CollectionUtils.isNotEmpty(comments)) {
            for (Comment comment : comments) {
                // set issue, author, update author, body, group level, role level, createTime, updateTime
                commentManager.create(
                        target,
                        comment.getAuthorApplicationUser(),
                        comment.getAuthorApplicationUser(),
                        comment.getBody(),
                        comment.getGroupLevel(),
                        comment.getRoleLevelId(),
                        comment.getCreated(),
                        comment.getUpdated(),
                        true);
            }
        }
    }

    /**
     * Link direction is preserved. Issues on the inward side become sources pointing at the new
     * issue, and issues on the outward side become destinations of links from it.
     */
    private void copyIssueLinks(Issue source, Issue target) {
        LinkCollection linkCollection = issueLinkManager.getLinkCollectionOverrideSecurity(source);
        if (linkCollection != null) {
            Set<IssueLinkType> issueLinkTypes = linkCollection.getLinkTypes();
            for (IssueLinkType issueLinkType : issueLinkTypes) {
                String linkName = issueLinkType.getName();

                // inward
                List<Issue> inwardIssues = linkCollection.getInwardIssues(linkName);
                if (CollectionUtils.isNotEmpty(inwardIssues)) {
                    for (Issue issue : inwardIssues) {
                        creatLink(issue, target, issueLinkType);
                    }
                }

                // out
                List<Issue> outwardIssues = linkCollection.getOutwardIssues(linkName);
                if (CollectionUtils.isNotEmpty(outwardIssues)) {
                    for (Issue issue : outwardIssues) {
                        creatLink(target, issue, issueLinkType);
                    }
                }
            }
        }
    }

    /**
     * A failed link is only logged at info level, so the remaining links are still attempted.
     */
    private void creatLink(Issue source, Issue destination, IssueLinkType issueLinkType) {
        Long sourceIssueId = source.getId(), destinationIssueId = destination.getId();
        try {
            JIRACompatibilityHelper.createIssueLink(issueLinkManager, sourceIssueId, destinationIssueId, issueLinkType.getId(), 0L, this.actingUser);
        } catch (CreateException e) {
            log.info("*** Could not create issue links from source issue into the newly created issue.");
        }
    }

    /**
     * Subtask-only and ephemeral fields are never cloned, and neither are the ids listed below.
     */
    private boolean clonableField(GeneralizedField field) {
        return !field.isSubtaskOnlyField() && !field.isNumericEphemeral() && !field.isStringEphemeral() //Clonable field
                && field.getIdAsLong() != GeneralizedFieldManager.ID_Issue_status && field.getIdAsLong() != GeneralizedFieldManager.ID_Issue_status_delayed_writing && field.getIdAsLong() != GeneralizedFieldManager.ID_Execute_transition && field.getIdAsLong() != GeneralizedFieldManager.ID_Execute_transition_delayed_execution //Except currentStep, processName, actionName, transitionTime
                && field.getIdAsLong() != GeneralizedFieldManager.ID_Attachments_replace && field.getIdAsLong() != GeneralizedFieldManager.ID_Last_comment && field.getIdAsLong() != GeneralizedFieldManager.ID_Last_comment_visibility && field.getIdAsLong() != GeneralizedFieldManager.ID_New_comment //Except time tracking
                && field.getIdAsLong() != GeneralizedFieldManager.ID_New_comment_with_notifications && field.getIdAsLong() != GeneralizedFieldManager.ID_Labels && field.getIdAsLong() != GeneralizedFieldManager.ID_Watchers && field.getIdAsLong() != GeneralizedFieldManager.ID_Time_spent; //Except Fix Version(s), Epic Link, Epic Status and rank
    }

    /**
     * Resolves the clone source from the "cloneFrom" parameter. A missing parent of the current
     * issue or a missing epic only logs and returns null. A missing seed issue or new-issue
     * parent, or an unknown value, throws.
     */
    private Issue getIssueToCloneFrom(Issue seedIssue, Issue parent) throws WorkflowException {
        Issue output = null;
        String cloneFrom = (String)args.get("cloneFrom");
        if (cloneFrom.equals("currentIssue")) {
            output = sesionIssue;
        } else if (cloneFrom.equals("seedIssue")) {
            if (seedIssue == null) {
                String errorMessage = "UNEXPECTED ERROR: Field values can't be cloned from Seed issue since no seed issues is being used in this issue creation operation. Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                log.error("*** " + errorMessage);
                throw new WorkflowException(errorMessage);
            }
            output = seedIssue;
        } else if (cloneFrom.equals("parentOfCurrentIssue")) {
            Issue parentIssue = sesionIssue.getParentObject();
            if (parentIssue != null) {
                output = parentIssue;
            } else {
                log.info("*** Field values can't be cloned from parent of current issue (" + sesionIssue + "), since current issue is not a sub-task.");
            }
        } else if (cloneFrom.equals("parentOfNewIssue")) {
            if (parent == null) {
                String errorMessage = "UNEXPECTED ERROR: Field values can't be cloned from parent of new issue, since new issue is not a sub-task. Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                log.error("*** " + errorMessage);
                throw new WorkflowException(errorMessage);
            }
            output = parent;
        } else if (cloneFrom.equals("epicIssue")) {
            Issue epic = this.getEpicIssue();
            if (epic != null) {
                output = epic;
            } else {
                log.info("*** Field values can't be cloned from epic of current issue (" + sesionIssue + "), since current issue and its parent don't have 'Epic Link' set.");
            }
        } else if (cloneFrom.equals("dontClone")) {
            //Do nothing.
        } else {
            String errorMessage = "UNEXPECTED ERROR: Parameter 'cloneFrom' has an invalid value: '" + cloneFrom +"'. " +
                                  "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
            log.error("*** " + errorMessage);
            throw new WorkflowException(errorMessage);
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private void executeDelayedAssignments(Issue createdNewIssue, Issue issueToCloneFrom, boolean inheritComments, boolean inheritIssueLinks) {
        // Every field 167 value is joined with a trailing space and written once after the other
        // delayed fields. For example, a configured "a" followed by a cloned "b c" gives "a b c ".
        // Only one setValue call is made for that field, using the field object from the last 167
        // entry. Other type-15 fields are set one by one in list order.
        String cumuledLabels = "";
        GeneralizedField newLabelsField = null;
        // The list holds setFields entries first and cloneFieldValues entries after them, because
        // setFields runs first.
        for (DelayedAssignment assignment : this.pendingDelayedAssignments) {
            if (assignment.targetField.getIdAsLong() == GeneralizedFieldManager.ID_New_labels) {
                cumuledLabels += (assignment.getSourceValue() + " ");
                newLabelsField = assignment.getTargetField();
            } else {
                assignment.getTargetField().setValue(this.sesionIssue, assignment.getSourceValue(), createdNewIssue, this.actingUser, 3, this.transientVars);
            }
        }

        //Labels has to be set at the end
        if (!cumuledLabels.isEmpty()) {
            newLabelsField.setValue(this.sesionIssue, cumuledLabels, createdNewIssue, this.actingUser, 3, this.transientVars);
        }

        if (inheritComments && issueToCloneFrom != null) {
            this.copyCommentsFromSource(createdNewIssue, issueToCloneFrom);
        }

        //Issue links can only be copied when there is an issue to clone from
        if (inheritIssueLinks) {
            if (issueToCloneFrom != null) {
                this.copyIssueLinks(issueToCloneFrom, createdNewIssue);
            }
        }
    }

    /**
     * Each non-blank line is one link rule. Column 0 is "inward_" or "outward_" plus the link type
     * id, column 1 is the selector, column 2 the encoded value and column 3 the encoded condition.
     */
    private void createIssueLinks(Issue newIssue, Issue seedIssue, String seedString, Integer seedNumber, Issue parent) throws WorkflowException{
        String fieldsToBeSetData = (String)args.get("issueLinksData");

        for (String s : fieldsToBeSetData.split("\\n")) {
            if (!s.trim().isEmpty()) {
                // The -1 limit keeps trailing empty columns, so a line whose condition is empty
                // still has four entries.
                String[] cols = s.split(", ", -1);

                //Definition of strings in columns
                String direction = cols[0].replaceFirst("_\\d+$", "");
                String issueLinkTypeId = cols[0].replaceFirst("^(inward|outward)_", "");
                String linkedIssuesSelector = cols[1];
                String linkedIssuesValue = cols[2];
                String condition = cols[3];

                //Defining name of issue link type
                IssueLinkType issueLinkType = this.issueLinkTypeManager.getIssueLinkType(Long.valueOf(issueLinkTypeId));
                // The direction-specific name is used only in log messages.
                String issueLinkTypeName = (direction.equals("inward")) ? issueLinkType.getInward() : issueLinkType.getOutward();

                //Condition must be decoded before being used
                String decodedCondition;
                try {
                    // Expressions are stored URL-encoded, so commas inside them can't be confused
                    // with the ", " column separator.
                    decodedCondition = URLDecoder.decode(condition, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("*** Error while decoding expression value '" + condition + "' in 'Create issues' post-function. As a result issue link '" + issueLinkTypeName + "' will not be carried out.", e);
                    continue;
                }

                //Evaluating condition (If any)
                if (decodedCondition != null && !decodedCondition.trim().isEmpty()) {
                    Parser parser = this.getParser(decodedCondition, seedIssue, seedString, seedNumber, parent);
                    try {
                        if (!parser.getLogicalValue()) continue; //If condition is not satisfied 'continue' the parent 'for' loop
                    } catch (ParseException e) {
                        String errorMessage = "Parse error in condition for issue link '" + decodedCondition + "' >>> " + e.getMessage();
                        log.error("*** " + errorMessage, e);
                        throw new WorkflowException(errorMessage, e);
                    } catch (TokenMgrError e) {
                        String errorMessage = "Lexical error in condition for issue link '" + decodedCondition + "' >>> " + e.getMessage();
                        log.error("*** " + errorMessage, e);
                        throw new WorkflowException(errorMessage, e);
                    } catch (WorkflowException e) {
                        String errorMessage = "Error while evaluating condition for issue links '" + decodedCondition + "' >>> " + e.getMessage();
                        log.error("*** " + errorMessage, e);
                        throw new WorkflowException(errorMessage, e);
                    }
                }

                //Evaluating linked issues
                List<Issue> issuesToBeLinked = new ArrayList<>();
                if (linkedIssuesSelector.equals("currentIssue")) {
                    issuesToBeLinked.add(this.sesionIssue);
                } else if (linkedIssuesSelector.equals("seedIssue")) {
                    if (seedIssue == null) {
                        String errorMessage = "UNEXPECTED ERROR: Seed issue is null while trying to link new issue (" + newIssue + ") to seed issue. Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                        log.error("*** " + errorMessage);
                        throw new WorkflowException(errorMessage);
                    }
                    issuesToBeLinked.add(seedIssue);
                } else if (linkedIssuesSelector.equals("parentIssue")) {
                    Issue parentIssue = sesionIssue.getParentObject();
                    if (parentIssue == null) {
                        // A missing parent of the current issue skips only this line. A missing
                        // seed issue or new-issue parent throws instead.
                        log.info("*** Issue links of " + newIssue + " with parent of current issue (" + sesionIssue + ") has not bean created, since current issue is not a sub-task.");
                        continue;
                    }
                    issuesToBeLinked.add(parentIssue);
                } else if (linkedIssuesSelector.equals("parentOfNewIssue")) {
                    if (parent == null) {
                        String errorMessage = "UNEXPECTED ERROR: Parent os new issue is null while trying to link new issue (" + newIssue + ") to its parent. Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                        log.error("*** " + errorMessage);
                        throw new WorkflowException(errorMessage);
                    }
                    issuesToBeLinked.add(parent);
                } else if (linkedIssuesSelector.equals("epicIssue")) {
                    Issue epic = this.getEpicIssue();
                    if (epic == null) {
                        log.info("*** Issue links of " + newIssue + " with epic issue has not bean created, since current issue and its parent don't have 'Epic Link' set.");
                        continue;
                    }
                    issuesToBeLinked.add(epic);
                } else {
                    //Linked issue value must be decoded before being evaluated
                    String decodedLinkedIssuesValue;
                    try {
                        decodedLinkedIssuesValue = URLDecoder.decode(linkedIssuesValue, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        log.error("*** Error while decoding expression value '" + linkedIssuesValue + "' in 'Create issues' post-function. As a result issue link '" + issueLinkTypeName + "' will not be carried out.", e);
                        continue;
                    }

                    if (linkedIssuesSelector.equals("jqlQuery")) {
                        issuesToBeLinked = this.getIssueFromJQL(decodedLinkedIssuesValue);
                        // An empty result skips this line without failing the transition.
                        if (issuesToBeLinked.size() == 0) {
                            log.info("Zero issues returned by '" + decodedLinkedIssuesValue + "' JQL query, while trying to create issue '" + issueLinkTypeName + "' issue links.");
                            continue;
                        }
                    } else if (linkedIssuesSelector.equals("issueList")) {
                        Parser parser = this.getParser(decodedLinkedIssuesValue, seedIssue, seedString, seedNumber, parent);
                        try {
                            issuesToBeLinked = parser.getIssueListValue();
                            if (issuesToBeLinked.size() == 0) {
                                log.info("Void issue list returned by '" + decodedLinkedIssuesValue + "' expression, while trying to create issue '" + issueLinkTypeName + "' issue links.");
                                continue;
                            }
                        } catch (TokenMgrError e) {
                            String errorMessage = "Lexical error in expression '" + decodedLinkedIssuesValue + "' while trying to create issue '" + issueLinkTypeName + "' issue links, during issue creation. >>> " + e.getMessage();
                            log.error("*** " + errorMessage, e);
                            throw new WorkflowException(errorMessage, e);
                        } catch (ParseException e) {
                            String errorMessage = "Parse error in expression '" + decodedLinkedIssuesValue + "' while trying to create issue '" + issueLinkTypeName + "' issue links, during issue creation. >>> " + e.getMessage();
                            log.error("*** " + errorMessage, e);
                            throw new WorkflowException(errorMessage, e);
                        } catch (WorkflowException e) {
                            String errorMessage = "Error while evaluating  '" + decodedLinkedIssuesValue + "' while trying to create issue '" + issueLinkTypeName + "' issue links, during issue creation. >>> " + e.getMessage();
                            log.error("*** " + errorMessage, e);
                            throw new WorkflowException(errorMessage, e);
                        }
                    } else {
                        String errorMessage = "UNEXPECTED ERROR: Parameter 'linkedIssuesSelector' has invalid value: " + linkedIssuesSelector + ". " +
                                              "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                        log.error("*** " + errorMessage);
                        throw new WorkflowException(errorMessage);
                    }
                }

                //Actual creation of the issue link
                for (Issue issueToBeLinked : issuesToBeLinked) {
                    Long sourceIssueId, destinationIssueId;
                    // With "inward" the linked issue is the source and the new issue the
                    // destination. With "outward" it is the other way round.
                    if (direction.equals("inward")) {
                        sourceIssueId = issueToBeLinked.getId();
                        destinationIssueId = newIssue.getId();
                    } else { //'outward'
                        sourceIssueId = newIssue.getId();
                        destinationIssueId = issueToBeLinked.getId();
                    }
                    try {
                        JIRACompatibilityHelper.createIssueLink(this.issueLinkManager, sourceIssueId, destinationIssueId, Long.valueOf(issueLinkTypeId), 0L, this.actingUser);
                    } catch (NumberFormatException e) {
                        log.info("*** Issue link type with ID '" + issueLinkTypeId + "' doesn't exist. New issue hasn't been linked to the following issues: " + Arrays.toString(issuesToBeLinked.toArray()));
                        // The remaining issues of this line are not linked, and the loop moves on
                        // to the next line.
                        break;
                    } catch (CreateException e) {
                        String errorMessage = "UNEXPECTED ERROR while trying to link " + newIssue + " to " + issuesToBeLinked + ". " +
                                              "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                        log.error("*** " + errorMessage);
                        throw new WorkflowException(errorMessage, e);
                    }
                } //For(issuesToBeLinked)
            }
        }
    }

    /**
     * Each non-blank line is one field rule. Column 0 is the target field code, 1 its name for
     * messages, 3 the value type and 5 either an encoded expression or a source field code.
     * Returns the ids of the target fields that were handled.
     */
    private ArrayList<Long> setFields(MutableIssue newIssue, Issue seedIssue, String seedString, Integer seedNumber, Issue parent) throws WorkflowException {
        ArrayList<Long> output = new ArrayList<Long>();
        String fieldsToBeSetData = (String)args.get("fieldsToBeSetData");

        for (String s : fieldsToBeSetData.split("\\n")) {
            if (!s.trim().isEmpty()) {
                String[] cols = s.split(", ", -1);

                //Determining former of pointed field (Avoid non-existing fields)
                GeneralizedField targetField = new GeneralizedField(cols[0]);
                // A nonexistent target or source field skips that line only.
                if (!targetField.exists()) {
                    log.info("*** Field with code '" + cols[0] + "' doesn't exist in current JIRA instance. As a result the field '" + cols[1] + "' has not be set in issue being created.");
                    continue;
                }

                //Defining which will be the data source
                String valueType = cols[3];
                Object sourceValue = null;
                // The four "field…" types copy a field from another issue. Every other value type
                // is treated as an expression in column 5.
                if (!valueType.equals("fieldCurrentIssue") && !valueType.equals("fieldEpicIssue") && !valueType.equals("fieldSeedIssue") && !valueType.equals("fieldParentNewIssue")) { //Expression
                    //Parsing expression (must be decoded)
                    String decodedExpression;
                    try {
                        decodedExpression = URLDecoder.decode(cols[5], "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        log.error("*** Error while decoding expression value '" + cols[5] + "' in 'Create issues' post-function. As a result field '" + cols[1] + "' will not be set.", e);
                        continue;
                    }

                    // Basic mode is parsed against the current issue only. Seeds and the parent of
                    // the new issue are not available to it, unlike the advanced modes that go
                    // through getParser.
                    if (valueType.equals("textBasicMode")) {
                        sourceValue = ParsingService.parseInBasicMode(decodedExpression, this.sesionIssue, 3, this.sesionIssue, this.transientVars);
                    } else {
                        Parser parser = this.getParser(decodedExpression, seedIssue, seedString, seedNumber, parent);
                        try {
                            if (valueType.equals("textAdvancedMode")) sourceValue = parser.getStringValue();
                            else if (valueType.equals("mathExpression")) sourceValue = parser.getMathValue();
                            else {
                                String errorMessage = "UNEXPECTED ERROR: Unsuported value type (" + valueType + ") while trying to set field '" + cols[1] + "' during issue creation. " +
                                                      "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                                log.error("*** " + errorMessage);
                                throw new WorkflowException(errorMessage);

                            }
                        } catch (TokenMgrError e) {
                            String errorMessage = "Lexical error in expression '" + decodedExpression + "' while trying to set field '" + cols[1] + "' during issue creation. >>> " + e.getMessage();
                            log.error("*** " + errorMessage, e);
                            throw new WorkflowException(errorMessage, e);
                        } catch (ParseException e) {
                            String errorMessage = "Parse error in expression '" + decodedExpression + "' while trying to set field '" + cols[1] + "' during issue creation. >>> " + e.getMessage();
                            log.error("*** " + errorMessage, e);
                            throw new WorkflowException(errorMessage, e);
                        } catch (WorkflowException e) {
                            String errorMessage = "Error while evaluating  '" + decodedExpression + "' for setting field '" + cols[1] + "' during issue creation. >>> " + e.getMessage();
                            log.error("*** " + errorMessage, e);
                            throw new WorkflowException(errorMessage, e);
                        }
                    }

                } else { //One field of another issue either comming from the current issue, epic, parent or seed.
                    GeneralizedField sourceField = new GeneralizedField(cols[5]);
                    if (!sourceField.exists()) {
                        log.info("*** Field with code '" + cols[5] + "' doesn't exist in current JIRA instance. As a result the field '" + cols[1] + "' has not be set in issue being created.");
                        continue;
                    }
                    Issue sourceIssue;
                    if (valueType.equals("fieldCurrentIssue")) {
                        sourceIssue = this.sesionIssue;
                    } else if (valueType.equals("fieldEpicIssue")) {
                        // A missing epic skips the line. A missing seed issue or parent throws,
                        // since those selectors require one.
                        sourceIssue = this.getEpicIssue();
                        if (sourceIssue == null) {
                            log.info("*** Field '" + cols[1] + "' has not been set during issue creation due to current issue doesn't have Epic.");
                            continue;
                        }
                    } else if (valueType.equals("fieldSeedIssue")) {
                        if (seedIssue == null) {
                            String errorMessage = "UNEXPECTED ERROR: Seed issue couldn't be retrieved while trying to set field '" + cols[1] + "' during issue creation. " +
                                                  "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                            log.error("*** " + errorMessage);
                            throw new WorkflowException(errorMessage);
                        }
                        sourceIssue = seedIssue;
                    } else { //fieldParentNewIssue
                        if (parent == null) {
                            String errorMessage = "UNEXPECTED ERROR: Parent issue couldn't be retrieved while trying to set field '" + cols[1] + "' during sub-task creation. " +
                                                  "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                            log.error("*** " + errorMessage);
                            throw new WorkflowException(errorMessage);
                        }
                        sourceIssue = parent;
                    }

                    //Final values
                    if (targetField.getIdAsLong() == GeneralizedFieldManager.ID_New_labels) sourceValue = sourceField.getStringValue(sourceIssue, 3, this.sesionIssue, this.transientVars); //Optimization for the case of 'Labels' field.
                    else sourceValue = sourceField.getValue(sourceIssue, 3, this.sesionIssue, this.transientVars);
                }

                //Setting value to new issue
                output.add(targetField.getIdAsLong());
                if (this.isDelayedAssignment(targetField)) {
                    pendingDelayedAssignments.add(new DelayedAssignment(targetField, sourceValue));
                } else {
                    targetField.setValue(this.sesionIssue, sourceValue, newIssue, this.actingUser, 3, this.transientVars);
                }
            }
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private Issue createIssue(Issue parentIssue, MutableIssue newIssue) {
        Map<String, Object> newIssueParams = new HashMap<>();
        newIssueParams.put("issue", newIssue);
        Issue createdNewIssue = null;
        //Switching user in the thread (Just in case CreationIssue post-function is not executed as Initiator)
        ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getUser();
        try {
            // The authentication context is switched to the acting user for the creation and
            // sub-task link, then switched back to the previous user.
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(this.actingUser);
            createdNewIssue = this.issueManager.createIssueObject(actingUser.getUsername(), newIssueParams);
            log.debug("*** Issue " + createdNewIssue + " has been created.");

            //Creating parent-subtask link (Must be executed after the issue creation)
            if (parentIssue != null) {
                // The sub-task link needs the id of the stored issue, so it can only be created
                // after createIssueObject.
                JIRACompatibilityHelper.createSubTaskIssueLink(parentIssue, createdNewIssue, this.actingUser);
            }
        } catch (CreateException e) {
            log.error("*** Error while trying to create an issue: " + e.getMessage(), e);
        } finally {
            //Returning user to context
            ComponentAccessor.getJiraAuthenticationContext().setLoggedInUser(user);
        }
        return createdNewIssue;
    }

    private String getSummary(Issue seedIssue, String seedString, Integer seedNumber, Issue parent) throws WorkflowException {
        String output = null;
        String summaryParsingMode = (String)args.get("summaryParsingMode");
        String newSummary = (String)args.get("newSummary");

        if (summaryParsingMode.equals("basic")) {
            output = ParsingService.parseInBasicMode(newSummary, sesionIssue, 3, this.sesionIssue, this.transientVars);
        } else { //"advanced"
            Parser parser = this.getParser(newSummary, seedIssue, seedString, seedNumber, parent);
            try {
                output = parser.getStringValue();
            } catch (TokenMgrError e) {
                String errorMessage = "Lexical error in Summary expression '" + newSummary + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            } catch (ParseException e) {
                String errorMessage = "Parse error in Summary expression '" + newSummary + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            } catch (WorkflowException e) {
                String errorMessage = "Error while evaluating '" + newSummary + "' expression for setting Summary at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            }
        }
        // A blank or null summary aborts the whole execution, not just this issue.
        if (output == null || output.trim().isEmpty()) {
            String errorMessage = "Summary for new issue to be created can't be empty. " +
                                  "(seed issue: '" + seedIssue + "'; seed string: '" + seedString + "'; seed number: " + seedNumber + ")";
            log.error("*** " + errorMessage);
            throw new WorkflowException(errorMessage);
        }
        return output;
    }

    private String getDescription(Issue seedIssue, String seedString, Integer seedNumber, Issue parent) throws WorkflowException {
        String output = null;
        String descriptionParsingMode = (String)args.get("descriptionParsingMode");
        String newDescription = (String)args.get("newDescription");

        if (descriptionParsingMode.equals("basic")) {
            output = ParsingService.parseInBasicMode(newDescription, this.sesionIssue, 3, this.sesionIssue, this.transientVars);
        } else { //Advanced
            Parser parser = this.getParser(newDescription, seedIssue, seedString, seedNumber, parent);
            try {
                output = parser.getStringValue();
            } catch (TokenMgrError e) {
                String errorMessage = "Lexical error in Description expression '" + newDescription + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            } catch (ParseException e) {
                String errorMessage = "Parse error in Description expression '" + newDescription + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            } catch (WorkflowException e) {
                String errorMessage = "Error while evaluating '" + newDescription + "' expression for setting Description at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            }
        }
        return output;
    }

    /**
     * Returns null only for the "stringProjectKey" selector when the result matches neither a key
     * nor a name. The caller then skips that issue, while the other selectors throw.
     */
    private Project getProject(Issue seedIssue, String seedString, Integer seedNumber) throws WorkflowException {
        Project output = null;
        String projectSelectorType = (String)args.get("projectSelectorType");
        if (projectSelectorType.equals("currentProject")) {
            output = this.sesionIssue.getProjectObject();
        } else if (projectSelectorType.equals("selectedProject")) {
            String projectKey =  (String)args.get("selectedProject");
            output = this.projectManager.getProjectByCurrentKeyIgnoreCase(projectKey);
            if (output == null) {
                String errorMessage = "Project with key '" + projectKey + "' doesn't exist in current JIRA instance.";
                log.error("*** " + errorMessage);
                throw new WorkflowException(errorMessage);
            }
        } else if (projectSelectorType.equals("seedProject")) {
            if (seedIssue == null) {
                String errorMessage = "UNEXPECTED ERROR: Parameter 'projectSelectorType' has value: 'seedProject', but there isn't any seed issue available. " +
                                      "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                log.error("*** " + errorMessage);
                throw new WorkflowException(errorMessage);
            }
            output = seedIssue.getProjectObject();
        } else if (projectSelectorType.equals("stringProjectKey")) {
            String projectExpression =  (String)args.get("projectExpression");
            // No parent exists for a non-sub-task, so none is passed to the parser.
            Parser parser = this.getParser(projectExpression, seedIssue, seedString, seedNumber, null);
            try {
                String projectKey = parser.getStringValue();
                // The result is tried first as a key, ignoring case, and then as a project name.
                output = this.projectManager.getProjectByCurrentKeyIgnoreCase(projectKey);
                if (output == null) {
                    output = this.projectManager.getProjectObjByName(projectKey);
                    if (output == null) {
                        log.error("*** String expression '" + projectExpression + "' returns '" + projectKey + "' which is not a valid project key or project name, as a result no issue has been created.");
                    }
                }
            } catch (TokenMgrError e) {
                String errorMessage = "Lexical error in issue list expression for project '" + projectExpression + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            } catch (ParseException e) {
                String errorMessage = "Parse error in issue list expression for project '" + projectExpression + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            } catch (WorkflowException e) {
                String errorMessage = "Error while evaluating '" + projectExpression + "' expression for setting project at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage, e);
            }
        } else {
            String errorMessage = "UNEXPECTED ERROR: Parameter 'projectSelectorType' has an invalid value: '" + projectSelectorType + "'. " +
                                  "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
            log.error("*** " + errorMessage);
            throw new WorkflowException(errorMessage);
        }
        return output;
    }

    /**
     * Returns null, which makes the caller skip the sub-task, when the chosen issue is itself a
     * sub-task or when no candidate is found. Invalid parameters and expression errors throw.
     */
    private Issue getParent(Issue seedIssue, String seedString, Integer seedNumber) throws WorkflowException {
        Issue output = null;
        String parentIssueSelector = (String)args.get("parentIssueSelector");
        String parentIssueExpression = (String)args.get("parentIssueExpression");
        if (parentIssueSelector.equals("currentIssue")) {
            if (!this.sesionIssue.isSubTask()) output = this.sesionIssue;
            else {
                log.info("*** Current issue (" + this.sesionIssue + ") is s sub-task, so it can be used as parent of the new sub-task, as a result no sub-task has been created.");
            } //As a result 'output' will never be assigned
        } else if (parentIssueSelector.equals("parentIssue")) {
            output = sesionIssue.getParentObject();
            if (output == null) log.info("*** Current issue is not a sub-task, so there isn't any parent for the new sub-task, as a result no sub-task has been created.");
        } else if (parentIssueSelector.equals("seedIssue")) {
            if (seedIssue == null) {
                String errorMessage = "UNEXPECTED ERROR: Parent issue not available due to null seed issue. " +
                                      "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                log.error("*** " + errorMessage);
                throw new WorkflowException(errorMessage);
            }
            if (!seedIssue.isSubTask()) output = seedIssue;
            else {
                log.info("*** Seed issue (" + seedIssue + ") is s sub-task, so it can be used as parent of the new sub-task, as a result no sub-task has been created.");
            } //As a result 'output' will never be assigned
        } else  { //jql, issueList or stringIssueKey
            //Sub-tasks are removed from the candidates, since they can't be parents
            if (parentIssueSelector.equals("jqlQuery")) {
                // Sub-tasks are removed first, and the first remaining issue becomes the parent.
                List<Issue> parents = this.removeSubtasks(this.getIssueFromJQL(parentIssueExpression));
                if (parents.size() > 0) output = parents.get(0);
                else {
                    log.error("*** JQL query for parent issue '" + parentIssueExpression + "' doesn't return any issue, as a result no sub-task has been created.");
                }
            } else {
                Parser parser = this.getParser(parentIssueExpression, seedIssue, seedString, seedNumber, null);
                try {
                    if (parentIssueSelector.equals("issueList")) {
                        List<Issue> parents = this.removeSubtasks(parser.getIssueListValue());
                        if (parents.size() > 0) output = parents.get(0);
                        else {
                            log.error("*** Issue List expression for parent issue '" + parentIssueExpression + "' doesn't return any issue, as a result no sub-task has been created.");
                        }
                    } else {
                        if (parentIssueSelector.equals("stringIssueKey")) {
                            String issueKey = parser.getStringValue();
                            Issue parentCandidate = this.issueManager.getIssueByKeyIgnoreCase(issueKey);
                            if (parentCandidate == null) {
                                log.error("*** String expression '" + parentIssueExpression + "' returns '" + issueKey + "' which is not a valid issue key, as a result no sub-task has been created.");
                            }
                            else if (parentCandidate.isSubTask())
                                log.info("*** Issue with key (" + parentCandidate + ") is s sub-task, so it can be used as parent of the new sub-task, as a result no sub-task has been created.");
                            else output = parentCandidate;
                        } else {
                            String errorMessage = "UNEXPECTED ERROR: Parameter 'parentIssueSelectorType' has an invalid value: '" + parentIssueSelector + "'. " +
                                                  "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                            log.error("*** " + errorMessage);
                            throw new WorkflowException(errorMessage);
                        }
                    }
                } catch (TokenMgrError e) {
                    String errorMessage = "Lexical error in issue list expression for parent issue '" + parentIssueExpression + "' at 'Create issues' post-function. >>> " + e.getMessage();
                    log.error("*** " + errorMessage, e);
                    throw new WorkflowException(errorMessage);
                } catch (ParseException e) {
                    String errorMessage = "Parse error in issue list expression for parent issue '" + parentIssueExpression + "' at 'Create issues' post-function. >>> " + e.getMessage();
                    log.error("*** " + errorMessage, e);
                    throw new WorkflowException(errorMessage);
                } catch (WorkflowException e) {
                    String errorMessage = "Error while evaluating '" + parentIssueExpression + "' expression for setting parent issue at 'Create issues' post-function. >>> " + e.getMessage();
                    log.error("*** " + errorMessage, e);
                    throw new WorkflowException(errorMessage);
                }
            }
        }
        return output;
    }

    private void retrieveSeeds() throws WorkflowException {
        //Parsing expression
        String multipleMode = (String)args.get("multipleMode");
        String multipleExpression = (String)args.get("multipleExpression");
        // An empty seed expression aborts the transition instead of creating zero issues.
        if (multipleExpression == null || multipleExpression.trim().isEmpty()) {
            throw new WorkflowException("Error in 'Create issues and subtasks' post-function. Trying to create multiple issues with an empty seed expression.");
        }
        // Exactly one seed field is filled, according to the mode. A math result is truncated by
        // intValue, so 2.7 gives 2 issues, and zero or a negative number creates none.
        if (multipleMode.equals("jqlQuery")) {
            this.seedIssues = this.getIssueFromJQL(multipleExpression);
        } else {
            // Seed expressions are parsed with the current issue only; no seed or parent level
            // exists yet.
            Parser parser = ParsingService.newParser(this.sesionIssue, multipleExpression, 3, this.sesionIssue, this.transientVars);
            try {
                if (multipleMode.equals("issueList")) this.seedIssues = parser.getIssueListValue();
                else if (multipleMode.equals("stringList")) this.seedStrings = parser.getStringListValue();
                else if (multipleMode.equals("mathExpression")) this.seedNumbers = parser.getMathValue().intValue();
                else {
                    String errorMessage = "UNEXPECTED ERROR: Parameter 'multipleMode' has an invalid value: '" + multipleMode + "'. " +
                                          "Please, notify this issue at https://support.example/servicedesk/customer/portal/2";
                    log.error("*** " + errorMessage);
                    throw new WorkflowException(errorMessage);
                }
            } catch (TokenMgrError e) {
                String errorMessage = "Lexical error in issue list expression for seed issue '" + multipleExpression + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage);
            } catch (ParseException e) {
                String errorMessage = "Parse error in issue list expression for seed issue '" + multipleExpression + "' at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage);
            } catch (WorkflowException e) {
                String errorMessage = "Error while evaluating '" + multipleExpression + "' expression for retrieving seed issues at 'Create issues' post-function. >>> " + e.getMessage();
                log.error("*** " + errorMessage, e);
                throw new WorkflowException(errorMessage);
            }
        }
    }

    /**
     * The query is first expanded in basic mode and then refined. It runs as the acting user with
     * an unlimited pager, so every match is returned.
     */
    private List<Issue> getIssueFromJQL(String jqlQuery) throws WorkflowException {
        String refinedQueryString = StringToolbox.perfectJQLQueryInRunTime(
                ParsingService.parseInBasicModeForJQL(jqlQuery, this.sesionIssue, 3, this.sesionIssue, this.transientVars)
        );
        try {
            Query query = this.jqlQueryParser.parseQuery(refinedQueryString);
            SearchResults results = JIRACompatibilityHelper.search(this.searchService, actingUser, query, PagerFilter.getUnlimitedFilter());
            List<Issue> output = results.getIssues();
            return output;
        } catch (JqlParseException e) {
            String errorMessage = "Parse error in JQL query at 'Create issues' post-function: '" + refinedQueryString + "' >>> " + e.getMessage();
            log.error("*** " + errorMessage, e);
            throw new WorkflowException(errorMessage);
        } catch (SearchException e) {
            String errorMessage = "Error while executing JQL query at 'Create issues' post-function: '" + refinedQueryString + "' >>> " + e.getMessage();
            log.error("*** " + errorMessage, e);
            throw new WorkflowException(errorMessage);
        } catch (IllegalArgumentException e) {
            String errorMessage = "Illegal argument exection in JQL query at 'Create issues': '" + refinedQueryString + "' >>> " + e.getMessage();
            log.error("*** " + errorMessage, e);
            throw new WorkflowException(errorMessage);
        } catch (FieldValidationException e) {
            String errorMessage = "JQL Query couldn't be executed due to a 'FieldValidationException' at query '" + refinedQueryString + "' >>> " + e.getMessage();
            // This exception is logged only at debug level, but it still aborts like the others.
            log.debug("*** " + errorMessage, e);
            throw new WorkflowException(errorMessage);
        }
    }

    private Parser getParser(String expression, Issue seedIssue, String seedString, Integer seedNumber, Issue parent) {
        //Building an empty parser
        ArrayList<Double> numbersByDepthLevel = new ArrayList<Double>();
        ArrayList<String> stringsByDepthLevel = new ArrayList<String>();
        ArrayList<Issue> issuesByDepthLevel = new ArrayList<Issue>();

        //Loading depth levels
        issuesByDepthLevel.add(this.sesionIssue); //0 Current Issue, always loaded
        // Issue levels are 0 for the current issue, then the seed issue if there is one, then the
        // parent. So the parent sits at index 2 with a seed issue and at index 1 without. A string
        // or number seed goes to its own list at index 0. Only one kind of seed is ever loaded.
        if (seedIssue != null) {issuesByDepthLevel.add(seedIssue);} //1 Seed Issue
        else if (seedString != null) {stringsByDepthLevel.add(seedString);} //0 String Seed
        else if (seedNumber != null) {numbersByDepthLevel.add(seedNumber.doubleValue());} //0 Number Seed
        if (parent != null) { //Parent is loaded as the next issue level
            issuesByDepthLevel.add(parent);
        }
        //Returning newly created parser for given expression and data
        return new Parser(numbersByDepthLevel, stringsByDepthLevel, issuesByDepthLevel, expression, 3, this.sesionIssue, this.transientVars);
    }

    /**
     * The epic lookup result is cached, including a null result, so a missing epic is looked up
     * only once.
     */
    private Issue getEpicIssue() throws WorkflowException {
        Issue output = this.epic;
        if (!this.epicObtained) {
            output = JIRASoftwareSupport.getLinkedEpic(sesionIssue);
            this.epic = output;
            this.epicObtained = true;
        }
        return output;
    }

    //If there are subtasks within issueList given by JQL Query or User String, this function eliminates them.
    List<Issue> removeSubtasks(List<Issue> issues) {
        ArrayList<Issue> output = new ArrayList<>();
        for (Issue i : issues) {
            if (!i.isSubTask()) {
                output.add(i);
            } else {
                log.info("Issue " + i + " can't be used as parent issue for the new sub-task since it's a subtask.");
            }
        }
        return output;
    }

    /**
     * Ids 16, 113, 154, 155, 106, 129, 174, 133 and 25 are also rejected by clonableField. For
     * them this check only matters when the field is set explicitly in setFields; cloned values of
     * those ids never reach it.
     */
    private boolean isDelayedAssignment(GeneralizedField field) {
        return field.getIdAsLong() == GeneralizedFieldManager.ID_Issue_status || field.getIdAsLong() == GeneralizedFieldManager.ID_Issue_status_delayed_writing || field.getIdAsLong() == GeneralizedFieldManager.ID_Execute_transition || field.getIdAsLong() == GeneralizedFieldManager.ID_Execute_transition_delayed_execution //transition time, Process Name, Step and Action Name.
            || field.getIdAsLong() == GeneralizedFieldManager.ID_New_comment || field.getIdAsLong() == GeneralizedFieldManager.ID_New_comment_with_notifications //Cloning Time Spent will require re-calculation
            || field.getIdAsLong() == GeneralizedFieldManager.ID_Attachments_add || field.getIdAsLong() == GeneralizedFieldManager.ID_Attachments_replace || field.getIdAsLong() == GeneralizedFieldManager.ID_Watchers || field.getIdAsLong() == GeneralizedFieldManager.ID_New_watchers || field.getIdAsLong() == GeneralizedFieldManager.ID_Time_spent //Attachment and epic related fields shouldn't be cloned, rather linked
            || field.getIdAsLong() == GeneralizedFieldManager.ID_Add_time_spent || field.getIdAsLong() == GeneralizedFieldManager.ID_Resolution //Product info in Service Desk project automatically added as a comment.
            || field.getType() == GeneralizedFieldManager.TYPE_Labels; //Labels are cumulative, so second assignment cannot override the first ones.
    }

    /**
     * Holds a target field and its value until the issue exists, so the value can be applied to
     * the stored issue instead of the unsaved one.
     */
    private class DelayedAssignment {
        private final GeneralizedField targetField;
        private final Object sourceValue;

        public DelayedAssignment(GeneralizedField targetField, Object value) {
            this.targetField = targetField;
            this.sourceValue = value;
        }

        public GeneralizedField getTargetField() {
            return targetField;
        }

        public Object getSourceValue() {
            return sourceValue;
        }
    }
}
