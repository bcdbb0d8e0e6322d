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
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.workflow.TransitionOptions;
import com.atlassian.query.Query;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.prirazo.jira.plugins.workflowToolbox.fields.calculatedNumber.CalculatedNumberField;
import com.prirazo.jira.plugins.workflowToolbox.fields.calculatedNumber.ExpressionConfigItemType;
import com.prirazo.jira.plugins.workflowToolbox.jql.ProjectsWhereTextPropertyFunction;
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
        developers = jira.addRole("Developers");
        project = jira.addProject("PRJ", "Project", ann);
        task = jira.addIssueType("Task", false);
        jira.addStatus("Open", "new");
    }

    @Test
    public void roleMembersComeFromUserAndGroupActorsAndOnlyActiveOnesCount() {
        Values.User carl = jira.addUser("carl", "Carl Cook", "carl@example.com");
        carl.setActive(false);
        jira.addRoleActor(developers, project, ann);
        jira.addRoleActor(developers, project, jira.addGroup("testers", bob, carl));

        assertEquals(Arrays.asList(ann, bob), UsersHelper.getActiveUsersFromProjectRole(developers, project));
    }

    @Test
    public void previousAssigneesAreReadFromTheChangeHistory() {
        jira.addRoleActor(developers, project, bob);
        InMemoryIssue issue = jira.addIssue(project, task, "Fix it");
        issue.setAssignee(bob);
        jira.updateIssue(ann, issue, null, false);
        issue.setAssignee(ann);
        jira.updateIssue(ann, issue, null, false);

        List<ProjectRole> roles = Collections.<ProjectRole>singletonList(developers);
        assertEquals("bob", UsersHelper.lastAssigneeInAnyProjectRole(issue, roles));
    }

    @Test
    public void userPropertiesAreReadFromTheUsersPropertySet() {
        jira.getPropertySet(bob).setString("jira.meta.team", "blue");

        assertEquals("blue", UsersHelper.getUserProperty("team", "bob"));
    }

    @Test
    public void theAssigneeWithFewestOpenIssuesIsFoundBySearching() throws Exception {
        jira.addRoleActor(developers, project, ann);
        jira.addRoleActor(developers, project, bob);
        for (String summary : new String[] {"one", "two", "three", "ten"}) {
            InMemoryIssue i = jira.addIssue(project, task, summary);
            i.setAssignee(summary.startsWith("t") && !summary.equals("ten") ? ann : bob);
            jira.save(i);
        }

        assertEquals(bob, UsersHelper.getUserInRoleWithFewerAssignedIssues(
                Collections.<ProjectRole>singletonList(developers), project, null, "summary ~ \"t*\"", ann));
    }

    @Test
    public void commentVisibilityIsWrittenAndReadBack() {
        Issue issue = jira.addIssue(project, task, "Fix it");
        Comment comment = jira.addComment(issue, bob, bob, "done", null, null, new Date(), new Date());

        JWTCommentHelper.setCommentVisibility(comment, "developers", ann);

        assertEquals("Developers", JWTCommentHelper.getLastConsolidatedCommentVisibility(issue));
    }

    @Test
    public void serviceDeskVisibilityIsKeptAsACommentProperty() {
        Issue issue = jira.addIssue(project, task, "Fix it");
        Comment comment = jira.addComment(issue, bob, bob, "done", null, null, new Date(), new Date());

        assertTrue(JWTCommentHelper.setJSDVisibility(comment, "jsd_internal", ann));

        assertEquals("{\"internal\":true}", jira.get("sd.comment.property", comment.getId(), "sd.public.comment").getValue());
        assertEquals("Internal", JWTCommentHelper.getLastConsolidatedCommentVisibility(issue));
    }

    @Test
    public void theEpicLinkTypeIsFoundAmongTheSystemLinkTypes() {
        jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        Values.LinkType epic = jira.addLinkType("Epic-Story Link", "has Epic", "is Epic of", "jira_gh_epic_story");

        assertEquals(epic, IssueLinkHelper.getHasEpicIssueLinkType());
    }

    @Test
    public void withoutALicenceTheConfigurationWarnsAndATestLicenceSilencesIt() {
        assertFalse(LTool.getConfigLicenseWarnings(jira).isEmpty());

        jira.setLicense(VALID_LICENCE);

        assertTrue(LTool.getConfigLicenseWarnings(jira).isEmpty());
    }

    @Test
    public void aJqlFunctionOfThePluginSelectsProjectsByTheirProperties() throws Exception {
        jira.setLicense(VALID_LICENCE);
        Project operations = jira.addProject("OPS", "Operations", bob);
        jira.updateProject(project, "Project", "{team=blue}", null, null, 2L);
        jira.updateProject(operations, "Operations", "{team=red}", null, null, 2L);
        jira.addIssue(project, task, "one");
        jira.addIssue(operations, task, "two");
        jira.addJqlFunction("projectsWhereTextProperty", new ProjectsWhereTextPropertyFunction(jira, jira));

        Query query = jira.parseQuery("project in projectsWhereTextProperty(team, \"=\", blue)");

        assertEquals(1, WorkflowToolbox.numberOfIssuesReturnedByJqlQuery(jira, ann, query));
    }

    @Test
    public void aTransitionRunsItsConditionAndMovesTheIssue() {
        jira.addWorkflow("small", workflow(element("condition", "com.prirazo.jira.plugins.workflowToolbox.ExceptAssigneeCondition"), null), project);
        InMemoryIssue issue = jira.addIssue(project, task, "Fix it");
        issue.setAssignee(bob);
        jira.save(issue);

        IssueService.TransitionValidationResult byAssignee = JIRACompatibilityHelper.validateTransition(
                jira, bob, issue.getId(), 11, new IssueInputParametersImpl(), null);
        assertFalse(byAssignee.isValid());

        IssueService.TransitionValidationResult byAnn = JIRACompatibilityHelper.validateTransition(
                jira, ann, issue.getId(), 11, new IssueInputParametersImpl(), TransitionOptions.defaults());
        assertTrue(JIRACompatibilityHelper.transition(jira, ann, byAnn).isValid());

        assertEquals("In Progress", jira.getIssueObject(issue.getId()).getStatusObject().getName());
        ChangeHistoryItem change = jira.getAllChangeItems(issue).get(0);
        assertEquals("status", change.getField());
        assertEquals("ann", UsersHelper.getUserNameFromUserKey(change.getUserKey()));
    }

    @Test
    public void aPostFunctionOfATransitionAddsAnOptionToASelectList() {
        CustomField source = jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:textfield", "Wish");
        CustomField target = jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:select", "Colour");
        jira.addOption(target, null, "Red");
        jira.addWorkflow("small", workflow(null, element("function", "com.prirazo.jira.plugins.workflowToolbox.AddOptionToSelectListFunction",
                "selectedSourceCustomField", source.getIdAsLong().toString(), "selectedTargetCustomField", target.getIdAsLong().toString(),
                "sortOptions", "true")), project);
        InMemoryIssue issue = jira.addIssue(project, task, "Paint it");
        issue.setCustomFieldValue(source, "Blue");
        jira.save(issue);

        IssueService.TransitionValidationResult start = jira.validateTransition(ann, issue.getId(), 11, new IssueInputParametersImpl());
        assertTrue(jira.transition(ann, start).isValid());

        assertEquals("[Blue, Red]", jira.getOptions(target.getRelevantConfig(issue)).getRootOptions().toString());
    }

    @Test
    public void aCalculatedFieldOfThePluginComputesItsValueFromTheIssue() {
        jira.setLicense(VALID_LICENCE);
        CustomField amount = jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:float", "Amount");
        CalculatedNumberField type = new CalculatedNumberField(jira);
        type.init("com.prirazo.jira.plugins.workflowToolbox:calculated-number-field");
        CustomField doubled = jira.addCustomField(type, "Doubled");
        ExpressionConfigItemType.saveExpression(doubled.getIdAsLong(), doubled.getRelevantConfig(null).getId(),
                "{" + amount.getIdAsLong() + "} * 2");
        InMemoryIssue issue = jira.addIssue(project, task, "Count it");
        issue.setCustomFieldValue(amount, 21.0);
        jira.save(issue);

        assertEquals(42.0, jira.getIssueObject(issue.getId()).getCustomFieldValue(doubled));
    }

    @Test
    public void theCommentOfATransitionScreenIsAddedWithItsGroupVisibility() {
        jira.addGroup("testers", bob);
        jira.addWorkflow("small", workflow(null, null), project);
        Issue issue = jira.addIssue(project, task, "Fix it");

        IssueService.TransitionValidationResult start = jira.validateTransition(bob, issue.getId(), 11,
                new IssueInputParametersImpl().setComment("tested", "testers"));
        assertTrue(jira.transition(bob, start).isValid());

        assertEquals("testers", JWTCommentHelper.getLastConsolidatedCommentVisibility(issue));
        assertEquals(bob, JWTCommentHelper.getLastConolidatedCommentAuthor(issue));
    }

    @Test
    public void mailsHandedToTheQueueAreKeptWithTheIssuesAttachedFiles() throws Exception {
        Issue issue = jira.addIssue(project, task, "Fix it");
        Attachment log = jira.addAttachment(issue, bob, "log.txt", "text/plain", "boom".getBytes("UTF-8"));
        Email email = new Email("bob@example.com", null, null);
        email.setSubject("Fix it");

        MailManager.sendMail(new Mail(email, Collections.<GeneralizedAttachment>singletonList(
                new ConsolidatedGeneralizedAttachment(log)), issue.getKey()));

        assertEquals(Collections.singletonList(email), jira.getMails());
        assertEquals("log.txt", email.getMultipart().getBodyPart(0).getFileName());
    }

    @Test
    public void pluginSettingsAndPluginsAreReadFromTheStore() {
        PluginSettingsHelper.save("schedule", "every day");
        jira.enablePlugin("com.atlassian.servicedesk", "4.5.0");

        assertEquals("every day", PluginSettingsHelper.getString("schedule"));
        assertTrue(WorkflowToolbox.isPluginActive("com.atlassian.servicedesk"));
        assertEquals("4.5.0", WorkflowToolbox.getPluginVersion("com.atlassian.servicedesk"));
    }

    @Test
    public void issueDataWrittenThroughTheReflectiveCallsIsStored() throws Exception {
        InMemoryIssue parent = jira.addIssue(project, task, "Parent");
        InMemoryIssue child = jira.addIssue(project, jira.addIssueType("Sub-task", true), "Child");
        Values.LinkType blocks = jira.addLinkType("Blocks", "is blocked by", "blocks", null);

        JIRACompatibilityHelper.setLabels(jira, ann, parent.getId(), new HashSet<String>(Arrays.asList("b", "a")), false, false);
        JIRACompatibilityHelper.createIssueLink(jira, parent.getId(), child.getId(), blocks.getId(), 0L, ann);
        JIRACompatibilityHelper.startWatching(jira, bob, parent);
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

        JIRACompatibilityHelper.editVersionDetails(first, "2.0", "second");

        assertEquals("second", jira.getVersion(project.getId(), "2.0").getDescription());
        assertEquals(null, jira.getVersion(project.getId(), "1.0"));
        assertEquals(bob, JIRACompatibilityHelper.getComponentLead(backend));
        assertEquals(Collections.singletonList(secret), JIRACompatibilityHelper.getUsersSecurityLevels(jira, project, ann));
    }

    /** A workflow of two statuses: action 11 goes from Open to In Progress, with the given conditions and post-functions. */
    private static String workflow(String restrictTo, String postFunctions) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
                + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">\n"
                + "<workflow>\n"
                + "  <initial-actions>\n"
                + "    <action id=\"1\" name=\"Create\">\n"
                + "      <results><unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results>\n"
                + "    </action>\n"
                + "  </initial-actions>\n"
                + "  <steps>\n"
                + "    <step id=\"1\" name=\"Open\">\n"
                + "      <actions>\n"
                + "        <action id=\"11\" name=\"Start\">\n"
                + (restrictTo == null ? "" : "          <restrict-to><conditions type=\"AND\">" + restrictTo + "</conditions></restrict-to>\n")
                + "          <results><unconditional-result old-status=\"null\" status=\"underway\" step=\"2\">\n"
                + (postFunctions == null ? "" : "            <post-functions>" + postFunctions + "</post-functions>\n")
                + "          </unconditional-result></results>\n"
                + "        </action>\n"
                + "      </actions>\n"
                + "    </step>\n"
                + "    <step id=\"2\" name=\"In Progress\"/>\n"
                + "  </steps>\n"
                + "</workflow>\n";
    }

    /** A condition, validator or function element of the class with the given args (name, value, ...). */
    private static String element(String kind, String className, String... args) {
        StringBuilder b = new StringBuilder("<" + kind + " type=\"class\"><arg name=\"class.name\">" + className + "</arg>");
        for (int i = 0; i < args.length; i += 2) {
            b.append("<arg name=\"").append(args[i]).append("\">").append(args[i + 1]).append("</arg>");
        }
        return b.append("</" + kind + ">").toString();
    }
}
