/*
 * Checks the issue-links condition and validator end to end. setUp builds a fresh JiraHost with
 * one user, one project, the Task type, the Blocks and Relates link types, and a form of
 * name/value pairs. The form asks for one outward Blocks link at minimum and at maximum, and lets
 * every other link type, issue type, status, resolution and field value through. Each test puts
 * the module configured from that form on the Start transition (action 11, Open to In Progress).
 * It then builds issues and links and asserts on the IssueResult of running that transition as
 * ann. The last test also passes transition-screen parameters, so links and field values entered
 * on the screen take part in the checks.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import standin.InMemoryIssue;
import standin.JiraHost;
import standin.JobTestSupport;
import standin.Values;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The issue links condition and validator, configured through their input forms and run by a transition that
 * needs exactly one "blocks" link, other link types being ignored.
 */
public class AllowedLinksTest {

    /**
     * Rebuilt in setUp before every test, so no issue, link or workflow carries over from one test
     * to the next.
     */
    private JiraHost host;
    private Values.User ann;
    private Project project;
    private IssueType task;
    /**
     * Alternating field names and values, in the order the input form posts them; both tests and
     * both modules share this one configuration.
     */
    private String[] form;

    @Before
    public void setUp() throws Exception {
        host = new JiraHost();
        ann = host.jira.addUser("ann", "Ann Archer", "ann@example.com");
        host.jira.setLoggedInUser(ann);
        project = host.jira.addProject("PRJ", "Project", ann);
        task = host.jira.addIssueType("Task", false);
        // Only the Blocks type's id is kept, because the form selects it through the key
        // outward_<id>; Relates is registered only so that a link the form leaves unselected
        // exists.
        Values.LinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        host.jira.addLinkType("Relates", "relates to", "relates to", null);
        // minLinks and maxLinks of 1 make a count of exactly one selected link the only passing
        // count; the restOf...AreAllowed switches set to on keep the Relates link and any issue
        // type, status, resolution or field value from failing the check.
        form = new String[] {"outward_" + blocks.getId(), "on", "minLinks", "1", "maxLinks", "1", "projectCondition", "any",
                "expression", "", "restOfLinkTypesAreAllowed", "on", "restOfIssueTypesAreAllowed", "on",
                "restOfStatusesAreAllowed", "on", "restOfResolutionsAreAllowed", "on", "restOfFieldValuesAreAllowed", "on",
                "failureMessage", "Exactly one blocked issue is needed.", "en_US", ""};
    }

    @Test
    public void theConditionLetsThroughOnlyTheIssueWithOneBlocksLink() {
        // The descriptor wraps the condition as configured by the shared form, so this workflow
        // and the validator workflows below apply the same link rules.
        host.addWorkflow("Links", project, "Open", "Start", "In Progress",
                host.descriptor("allowed-links-condition", JobTestSupport.configure(host, "allowed-links-condition", form)));
        InMemoryIssue linked = host.jira.addIssue(project, task, "Release");
        // Release gets one Blocks link and one Relates link; the Relates link is not counted, so
        // the count is 1 and the condition lets Release through.
        host.jira.link(linked, host.jira.addIssue(project, task, "Fix login"), "Blocks");
        host.jira.link(linked, host.jira.addIssue(project, task, "Write notes"), "Relates");
        // Plan has no links at all: a count of 0 is below minLinks 1, so the transition is
        // refused.
        InMemoryIssue unlinked = host.jira.addIssue(project, task, "Plan");

        assertTrue(host.transition(ann, linked, 11).isValid());
        assertFalse(host.transition(ann, unlinked, 11).isValid());
    }

    @Test
    public void theValidatorRefusesTwoBlocksLinksWithItsMessage() {
        host.addWorkflow("Links", project, "Open", "Start", "In Progress",
                host.descriptor("allowed-links-validator", JobTestSupport.configure(host, "allowed-links-validator", form)));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        host.jira.link(issue, host.jira.addIssue(project, task, "Fix login"), "Blocks");
        // Two Blocks links give a count of 2, above maxLinks 1, so the validator refuses and its
        // configured failureMessage must show up in the error collection.
        host.jira.link(issue, host.jira.addIssue(project, task, "Fix logout"), "Blocks");

        IssueResult result = host.transition(ann, issue, 11);

        assertFalse(result.isValid());
        assertTrue(result.getErrorCollection().toString().contains("Exactly one blocked issue is needed."));
    }

    /** Links entered on the transition screen are counted, and a field entered there has changed in the transition. */
    @Test
    public void theValidatorsSeeWhatIsEnteredOnTheTransitionScreen() {
        // A text field for the initialized validator, which is set to changedInTransition and so
        // passes only when the screen submits a value for it.
        CustomField version = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:textfield", "Version");
        // Both validators sit on the same transition, so the result is valid only when both pass.
        host.addWorkflow("Links", project, "Open", "Start", "In Progress",
                host.descriptor("allowed-links-validator", JobTestSupport.configure(host, "allowed-links-validator", form)),
                host.descriptor("initialized-validator", JobTestSupport.configure(host, "initialized-validator",
                        "selectedCustomField", String.valueOf(version.getIdAsLong()), "selectedCondition", "changedInTransition")));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        String login = host.jira.addIssue(project, task, "Fix login").getKey();
        Map<String, String[]> screen = new HashMap<String, String[]>();
        // Only a link is entered and Version is left out: the link count is 1, so the refusal here
        // comes from the initialized validator seeing Version unchanged.
        screen.put("issuelinks-linktype", new String[] {"blocks"});
        screen.put("issuelinks-issues", new String[] {login});
        assertFalse(host.transition(ann, issue, 11, screen).isValid());

        // Version now gets a value, but two issue keys are entered, giving 2 Blocks links, above
        // the maximum; the assertion message prints the errors if the text is missing.
        screen.put("customfield_" + version.getIdAsLong(), new String[] {"1.0"});
        screen.put("issuelinks-issues", new String[] {login, host.jira.addIssue(project, task, "Fix logout").getKey()});
        IssueResult twoLinks = host.transition(ann, issue, 11, screen);
        assertTrue(twoLinks.getErrorCollection().toString(), twoLinks.getErrorCollection().toString().contains("Exactly one blocked issue is needed."));

        // Back to one key with Version still set, so both validators pass.
        screen.put("issuelinks-issues", new String[] {login});
        assertTrue(host.transition(ann, issue, 11, screen).isValid());
        // Reading the stored issue after the transition shows that the screen's Version value and
        // Blocks link were saved, not only checked; the two values are joined so one assertion
        // covers both.
        assertEquals("1.0 " + login, host.jira.getIssueObject(issue.getId()).getCustomFieldValue(version) + " "
                + host.jira.getLinkCollectionOverrideSecurity(issue).getOutwardIssues("Blocks").get(0).getKey());
    }
}
