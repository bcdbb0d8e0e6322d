/*
 * Checks the plug-in's shared helpers against an in-memory Jira: users and roles, comments, link
 * types, licence warnings, transitions, mail, plug-in settings and reflective compatibility calls.
 * setUp gives each test a fresh instance with two users, the first logged in, a Developers role, a
 * project, a task type and an Open status. Each test adds only the data its helper needs, calls
 * the helper, then checks either the returned value or what the in-memory store holds afterwards.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.changehistory.ChangeHistoryItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.prirazo.jira.plugins.workflowToolbox.shared.ConsolidatedGeneralizedAttachment;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedAttachment;
import com.prirazo.jira.plugins.workflowToolbox.shared.IssueLinkHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.JWTCommentHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.LTool;
import com.prirazo.jira.plugins.workflowToolbox.shared.Mail;
import com.prirazo.jira.plugins.workflowToolbox.shared.MailManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.PluginSettingsHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.UsersHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The plug-in's own shared code reading and writing through the in-memory Jira, one test per area.
 */
public class PluginOnInMemoryJiraTest {

    /** A licence without errors, installed only by the tests that need one. */
    private static final PluginLicense VALID_LICENCE = new PluginLicense() {
        public Option<LicenseError> getError() {
            // An option holding no error, which together with isValid makes the licence check
            // pass.
            return new InMemoryJira.UpmOption<LicenseError>(null);
        }

        public boolean isValid() {
            return true;
        }
    };

    private InMemoryJira jira;
    private Values.User ann;
    private Values.User bob;
    private Project project;
    private IssueType task;
    private Values.Role developers;

    @Before
    public void setUp() {
        jira = InMemoryJira.install();
        ann = jira.addUser("ann", "Ann Archer", "ann@example.com");
        bob = jira.addUser("bob", "Bob Baker", "bob@example.com");
        jira.setLoggedInUser(ann);
        // Developers is the role used by the role, history and comment visibility tests.
        developers = jira.addRole("Developers");
        project = jira.addProject("PRJ", "Project", ann);
        task = jira.addIssueType("Task", false);
        jira.addStatus("Open", "new");
    }

    @Test
    public void roleMembersComeFromUserAndGroupActorsAndOnlyActiveOnesCount() {
        Values.User carl = jira.addUser("carl", "Carl Cook", "carl@example.com");
        // The third user is inactive and reaches the role only through the testers group, so the
        // result must leave them out.
        carl.setActive(false);
        jira.addRoleActor(developers, project, ann);
        jira.addRoleActor(developers, project, jira.addGroup("testers", bob, carl));

        // Expected: the direct user actor and the active group member, in that order.
        assertEquals(Arrays.asList(ann, bob), UsersHelper.getActiveUsersFromProjectRole(developers, project));
    }

    @Test
    public void previousAssigneesAreReadFromTheChangeHistory() {
        jira.addRoleActor(developers, project, bob);
        InMemoryIssue issue = jira.addIssue(project, task, "Fix it");
        // Two saved updates record two assignee changes, first to bob and then to ann.
        issue.setAssignee(bob);
        jira.updateIssue(ann, issue, null, false);
        issue.setAssignee(ann);
        jira.updateIssue(ann, issue, null, false);

        List<ProjectRole> roles = Collections.<ProjectRole>singletonList(developers);
        // ann is the latest assignee but has no actor in Developers, so the helper goes back
        // through the history to bob, who does.
        assertEquals("bob", UsersHelper.lastAssigneeInAnyProjectRole(issue, roles));
    }

    @Test
    public void userPropertiesAreReadFromTheUsersPropertySet() {
        // The stored key carries a jira.meta. prefix while the helper is asked only for team, so
        // the helper adds the prefix itself.
        jira.getPropertySet(bob).setString("jira.meta.team", "blue");

        assertEquals("blue", UsersHelper.getUserProperty("team", "bob"));
    }


    @Test
    public void commentVisibilityIsWrittenAndReadBack() {
        Issue issue = jira.addIssue(project, task, "Fix it");
        Comment comment = jira.addComment(issue, bob, bob, "done", null, null, new Date(), new Date());

        // The lowercase name developers is read back as the role's own name, Developers.
        JWTCommentHelper.setCommentVisibility(comment, "developers", ann);

        assertEquals("Developers", JWTCommentHelper.getLastConsolidatedCommentVisibility(issue));
    }

    @Test
    public void serviceDeskVisibilityIsKeptAsACommentProperty() {
        Issue issue = jira.addIssue(project, task, "Fix it");
        Comment comment = jira.addComment(issue, bob, bob, "done", null, null, new Date(), new Date());

        // jsd_internal is stored as the JSON property checked below and reads back as Internal.
        assertTrue(JWTCommentHelper.setJSDVisibility(comment, "jsd_internal", ann));

        // Entity sd.comment.property, the comment id and the key sd.public.comment locate the
        // stored value.
        assertEquals("{\"internal\":true}", jira.get("sd.comment.property", comment.getId(), "sd.public.comment").getValue());
        assertEquals("Internal", JWTCommentHelper.getLastConsolidatedCommentVisibility(issue));
    }

    @Test
    public void theEpicLinkTypeIsFoundAmongTheSystemLinkTypes() {
        // An ordinary link type is added first, so the helper cannot just return the first link
        // type it finds.
        jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        Values.LinkType epic = jira.addLinkType("Epic-Story Link", "has Epic", "is Epic of", "jira_gh_epic_story");

        assertEquals(epic, IssueLinkHelper.getHasEpicIssueLinkType());
    }

    @Test
    public void withoutALicenceTheConfigurationWarnsAndATestLicenceSilencesIt() {
        // No licence has been set in this test, so at least one warning is returned.
        assertFalse(LTool.getConfigLicenseWarnings(jira).isEmpty());

        jira.setLicense(VALID_LICENCE);

        assertTrue(LTool.getConfigLicenseWarnings(jira).isEmpty());
    }


    @Test
    public void aTransitionRunsItsConditionAndMovesTheIssue() {
        // Action 11 of the two-status workflow carries ExceptAssigneeCondition; element builds its
        // XML.
        jira.addWorkflow("small", JobTestSupport.workflowXml(element("condition", "com.prirazo.jira.plugins.workflowToolbox.ExceptAssigneeCondition"), null), project);
        InMemoryIssue issue = jira.addIssue(project, task, "Fix it");
        issue.setAssignee(bob);
        jira.save(issue);

        // The assignee is refused by the condition, so validation fails before any transition is
        // tried.
        IssueService.TransitionValidationResult byAssignee = JIRACompatibilityHelper.validateTransition(
                jira, bob, issue.getId(), 11, new IssueInputParametersImpl(), null);
        assertFalse(byAssignee.isValid());

        // Another user passes the condition, and the validated result is then handed to
        // transition.
        IssueService.TransitionValidationResult byAnn = JIRACompatibilityHelper.validateTransition(
                jira, ann, issue.getId(), 11, new IssueInputParametersImpl(), TransitionOptions.defaults());
        assertTrue(JIRACompatibilityHelper.transition(jira, ann, byAnn).isValid());

        assertEquals("In Progress", jira.getIssueObject(issue.getId()).getStatusObject().getName());
        // The first change item is the status change, and its user key maps back to the acting
        // user's name.
        ChangeHistoryItem change = jira.getAllChangeItems(issue).get(0);
        assertEquals("status", change.getField());
        assertEquals("ann", UsersHelper.getUserNameFromUserKey(change.getUserKey()));
    }



    @Test
    public void theCommentOfATransitionScreenIsAddedWithItsGroupVisibility() {
        jira.addGroup("testers", bob);
        jira.addWorkflow("small", JobTestSupport.workflowXml(null, null), project);
        Issue issue = jira.addIssue(project, task, "Fix it");

        // setComment attaches the text tested, with visibility restricted to the testers group, to
        // the transition's input.
        IssueService.TransitionValidationResult start = jira.validateTransition(bob, issue.getId(), 11,
                new IssueInputParametersImpl().setComment("tested", "testers"));
        assertTrue(jira.transition(bob, start).isValid());

        // The transition added the comment, so its visibility and author read back as testers and
        // bob.
        assertEquals("testers", JWTCommentHelper.getLastConsolidatedCommentVisibility(issue));
        assertEquals(bob, JWTCommentHelper.getLastConolidatedCommentAuthor(issue));
    }

    @Test
    public void mailsHandedToTheQueueAreKeptWithTheIssuesAttachedFiles() throws Exception {
        Issue issue = jira.addIssue(project, task, "Fix it");
        // A four-byte text attachment on the issue, which the mail later carries.
        Attachment log = jira.addAttachment(issue, bob, "log.txt", "text/plain", "boom".getBytes("UTF-8"));
        Email email = new Email("bob@example.com", null, null);
        email.setSubject("Fix it");

        // The mail wraps the email, the attachment as a generalized attachment, and the issue key.
        MailManager.sendMail(new Mail(email, Collections.<GeneralizedAttachment>singletonList(
                new ConsolidatedGeneralizedAttachment(log)), issue.getKey()));

        // The queue holds an email equal to the one sent, and the local email now has the
        // attachment as the first body part of its multipart.
        assertEquals(Collections.singletonList(email), jira.getMails());
        assertEquals("log.txt", email.getMultipart().getBodyPart(0).getFileName());
    }

    @Test
    public void pluginSettingsAndPluginsAreReadFromTheStore() {
        PluginSettingsHelper.save("schedule", "every day");
        // Registers the service desk plug-in key as enabled, with a version, for the two
        // WorkflowToolbox checks.
        jira.enablePlugin("com.atlassian.servicedesk", "4.5.0");

        // The setting round-trips by key, and the enabled plug-in is seen as active with the
        // version it was given.
        assertEquals("every day", PluginSettingsHelper.getString("schedule"));
        assertTrue(WorkflowToolbox.isPluginActive("com.atlassian.servicedesk"));
        assertEquals("4.5.0", WorkflowToolbox.getPluginVersion("com.atlassian.servicedesk"));
    }

    @Test
    public void issueDataWrittenThroughTheReflectiveCallsIsStored() throws Exception {
        InMemoryIssue parent = jira.addIssue(project, task, "Parent");
        InMemoryIssue child = jira.addIssue(project, jira.addIssueType("Sub-task", true), "Child");
        Values.LinkType blocks = jira.addLinkType("Blocks", "is blocked by", "blocks", null);

        // The label set {b, a} is recorded in one change item whose to-value, keyed by itself, is
        // the sorted, space-joined string a b.
        JIRACompatibilityHelper.setLabels(jira, ann, parent.getId(), new HashSet<String>(Arrays.asList("b", "a")), false, false);
        // Links parent to child with the Blocks type, so the child appears among the parent's
        // outward Blocks issues.
        JIRACompatibilityHelper.createIssueLink(jira, parent.getId(), child.getId(), blocks.getId(), 0L, ann);
        JIRACompatibilityHelper.startWatching(jira, bob, parent);
        // Makes the child a sub-task of the parent, which is seen when the parent is read back
        // from the store.
        JIRACompatibilityHelper.createSubTaskIssueLink(parent, child, ann);

        assertEquals("a b", jira.getAllChangeItems(parent).get(0).getTos().get("a b"));
        assertEquals(Collections.singletonList(child), jira.getLinkCollectionOverrideSecurity(parent).getOutwardIssues("Blocks"));
        assertEquals(Collections.singletonList(bob), jira.getWatchers(parent, null));
        assertEquals(Collections.singletonList(child), jira.getIssueObject(parent.getId()).getSubTaskObjects());
    }

    @Test
    public void projectDataIsReadAndEditedThroughTheReflectiveCalls() {
        Values.VersionImpl first = jira.addVersion(project, "1.0", null, null, false);
        Values.ComponentImpl backend = jira.addComponent(project, "Backend", bob);
        Values.SecurityLevel secret = jira.addSecurityLevel(project, "Secret");

        // Renames version 1.0 to 2.0 and sets its description to second.
        JIRACompatibilityHelper.editVersionDetails(first, "2.0", "second");

        assertEquals("second", jira.getVersion(project.getId(), "2.0").getDescription());
        // No version named 1.0 remains, so the edit renamed the version instead of adding one.
        assertEquals(null, jira.getVersion(project.getId(), "1.0"));
        // The component lead is read back as the user object given when the component was added.
        assertEquals(bob, JIRACompatibilityHelper.getComponentLead(backend));
        // The project's only security level is the one returned for ann.
        assertEquals(Collections.singletonList(secret), JIRACompatibilityHelper.getUsersSecurityLevels(jira, project, ann));
    }

    /** A condition, validator or function element of the class with the given args (name, value, ...). */
    private static String element(String kind, String className, String... args) {
        // Opens the element as a class type with its class.name arg; the varargs must come as
        // name, value pairs, one arg element each.
        StringBuilder b = new StringBuilder("<" + kind + " type=\"class\"><arg name=\"class.name\">" + className + "</arg>");
        for (int i = 0; i < args.length; i += 2) {
            b.append("<arg name=\"").append(args[i]).append("\">").append(args[i + 1]).append("</arg>");
        }
        return b.append("</" + kind + ">").toString();
    }
}
