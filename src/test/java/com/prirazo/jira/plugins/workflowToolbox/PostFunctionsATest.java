/*
 * Tests post-functions on an in-memory Jira host. Each test configures a module through its form
 * with configure(), attaches it to a workflow transition, adds an issue, runs the transition with
 * run() and checks the issue or host state afterwards. setUp builds a new host for every test, so
 * issue keys start again at PRJ-1, and assertions depend on the order in which issues are added.
 * The later tests chain several modules on one transition. They cover what happens at the end of a
 * transition: ephemeral fields are purged, events are published and issues are reindexed. Work
 * that finishes after run returns is polled with await.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static standin.JobTestSupport.await;
import static standin.JobTestSupport.configure;
import static standin.JobTestSupport.run;
import static standin.JobTestSupport.workflow;

import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.prirazo.jira.plugins.workflowToolbox.shared.EphemeralStoreAccesor;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.InMemoryIssue;
import standin.JiraHost;
import standin.Values;

/** Half of the post-functions, configured through their forms and run on a transition; plus the common optional parameters. */
public class PostFunctionsATest {

    /**
     * Prefix joined to a short type name such as "select" or "textfield" to form the full custom
     * field type key that addCustomField expects.
     */
    private static final String CF = "com.atlassian.jira.plugin.system.customfieldtypes:";

    /**
     * Rebuilt for each test, so no users, options, links or ephemeral values created on one host
     * carry over to another test.
     */
    private JiraHost host;
    private Values.User ann;
    private Values.User bob;
    private Project project;
    private IssueType task;

    @Before
    public void setUp() throws Exception {
        // The users, the project lead and the logged-in user below all belong to this host, so it
        // must be created first.
        host = new JiraHost();
        ann = host.jira.addUser("ann", "Ann Adams", "ann@example.com");
        bob = host.jira.addUser("bob", "Bob Brown", "bob@example.com");
        // ann is the logged-in user before the project and any issues exist, so issues added later
        // are created in her name unless a test runs as bob.
        host.jira.setLoggedInUser(ann);
        project = host.jira.addProject("PRJ", "Project", ann);
        task = host.jira.addIssueType("Task", false);
        host.jira.addGroup("jira-users", ann, bob);
        host.jira.addRole("Users");
    }

    /** Gives the project a workflow with the configured module on its transition and adds an issue "Printer" in it. */
    private InMemoryIssue issue(String key, Map<String, String> args) {
        // The workflow is attached before the issue is added, so the issue starts in that
        // workflow. In most tests this is the first issue of the project, which is why assertions
        // expect its key to be PRJ-1.
        workflow(host, project, key, args);
        return host.jira.addIssue(project, task, "Printer");
    }

    /**
     * Form arguments name fields by their id padded to five digits: an id of 42 becomes "00042",
     * and 10000 stays "10000".
     */
    private static String id(CustomField field) {
        return String.format("%05d", field.getIdAsLong());
    }

    /**
     * Marks disabled options, so an expected "[Red, Printer]" proves that Printer is listed and
     * enabled, while "Printer (disabled)" would mean it was left disabled.
     */
    private static List<String> values(List<Option> options) {
        List<String> out = new ArrayList<String>();
        for (Option o : options) {
            out.add(o.getValue() + (o.getDisabled() ? " (disabled)" : ""));
        }
        return out;
    }

    @Test
    public void addOptionToCascadingSelectAddsAChildUnderTheOptionNamedByAField() throws Exception {
        CustomField category = host.jira.addCustomField(CF + "cascadingselect", "Category");
        // Hardware is a first-level option and Screen is its child, so the new option must land
        // among Hardware's children, next to Screen.
        Option hardware = host.jira.addOption(category, null, "Hardware");
        host.jira.addOption(category, hardware, "Screen");
        // The option text comes from the summary ("Printer"). The parent is looked up by the text
        // of the description, which the test sets to "Hardware".
        Map<String, String> args = configure(host, "add-option-to-cascading-select-function", "selectedSourceCustomField", "00000",
                "selectedTargetCustomField", id(category), "level", "child", "selectedTargetFirstLevel", "00001",
                "behavior", "do_nothing", "sortOptions", "on");
        InMemoryIssue issue = issue("add-option-to-cascading-select-function", args);
        issue.setDescription("Hardware");
        host.jira.save(issue);
        run(host, ann, issue);
        // With sortOptions on, Printer is listed before Screen even though it was added after it.
        assertEquals("[Printer, Screen]", values(hardware.getChildOptions()).toString());
    }

    @Test
    public void addOptionToSelectListEnablesADisabledOption() throws Exception {
        CustomField colour = host.jira.addCustomField(CF + "select", "Colour");
        // This Options object is fetched once and read again after the transition, so the
        // assertion sees the state it holds after run.
        Options options = host.jira.getOptions(colour.getRelevantConfig(null));
        host.jira.addOption(colour, null, "Red");
        // Printer exists but is disabled, and the summary is also "Printer". With
        // enable_if_disabled the existing option is enabled again instead of being added a second
        // time, so the list still has two entries.
        options.disableOption(host.jira.addOption(colour, null, "Printer"));
        Map<String, String> args = configure(host, "add-option-to-select-list-function", "selectedSourceCustomField", "00000",
                "selectedTargetCustomField", id(colour), "behavior", "enable_if_disabled");
        run(host, ann, issue("add-option-to-select-list-function", args));
        assertEquals("[Red, Printer]", values(options.getRootOptions()).toString());
    }

    @Test
    public void addOptionToSelectListSkipsAnEmptyField() throws Exception {
        CustomField colour = host.jira.addCustomField(CF + "select", "Colour");
        // Notes is never given a value, so the source is empty and the expected list stays "[Red]"
        // with no empty option added.
        CustomField notes = host.jira.addCustomField(CF + "textfield", "Notes");
        host.jira.addOption(colour, null, "Red");
        Map<String, String> args = configure(host, "add-option-to-select-list-function", "selectedSourceCustomField", id(notes),
                "selectedTargetCustomField", id(colour));
        run(host, ann, issue("add-option-to-select-list-function", args));
        assertEquals("[Red]", values(host.jira.getOptions(colour.getRelevantConfig(null)).getRootOptions()).toString());
    }

    @Test
    public void addRemoveWatcherAddsTheMembersOfAGroup() throws Exception {
        Values.User cid = host.jira.addUser("cid", "Cid Clark", "cid@example.com");
        // ann is not in devs, so only bob and cid should become watchers; names() sorts them so
        // the order they were added in does not matter.
        host.jira.addGroup("devs", bob, cid);
        Map<String, String> args = configure(host, "add-remove-watcher-function", "operationToDo", "add group", "selectedGroup", "devs");
        InMemoryIssue issue = issue("add-remove-watcher-function", args);
        run(host, ann, issue);
        assertEquals("[bob, cid]", names(host.jira.getWatchers(issue, null)));
    }

    @Test
    public void assignToProjectRoleChoosesTheMemberWithFewerIssuesFoundByTheQuery() throws Exception {
        Values.Role developers = host.jira.addRole("Developers");
        // Both ann and bob are role members, so the choice between them rests only on how many
        // issues the query finds for each.
        host.jira.addRoleActor(developers, project, ann);
        host.jira.addRoleActor(developers, project, bob);
        Map<String, String> args = configure(host, "assign-to-project-role", "selectedProjectRole", developers.getId().toString(),
                "typeOfAssignment", "userWithFewerAssignedIssues", "jqlQuery", "project = %{00018}");
        InMemoryIssue issue = issue("assign-to-project-role", args);
        InMemoryIssue other = host.jira.addIssue(project, task, "Other");
        // ann now has one assigned issue in PRJ and bob has none, so bob has fewer issues and is
        // expected to become the assignee.
        other.setAssignee(ann);
        host.jira.save(other);
        assertEquals("bob", run(host, ann, issue).getAssignee().getName());
    }

    @Test
    public void cloneIssueLinksCopiesTheLinksOfTheOriginalOnceTheClonersLinkAppears() throws Exception {
        host.jira.addLinkType("Cloners", "is cloned by", "clones", null);
        host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        Map<String, String> args = configure(host, "clone-issue-links-function");
        InMemoryIssue clone = issue("clone-issue-links-function", args);
        InMemoryIssue original = host.jira.addIssue(project, task, "Original");
        InMemoryIssue blocked = host.jira.addIssue(project, task, "Blocked");
        host.jira.link(original, blocked, "Blocks");
        // The transition runs before the Cloners link exists. The links are copied only after that
        // link is added, which is why await polls for up to 2000 ms.
        run(host, ann, clone);
        host.jira.link(clone, original, "Cloners");
        // Two outward links are expected on the clone: the Cloners link itself plus the copied
        // Blocks link.
        assertTrue(await(2000, () -> host.jira.getOutwardLinks(clone.getId()).size() == 2));
        // The copied link must point at the same issue as the original's Blocks link.
        assertEquals(blocked.getId(), host.jira.getLinkCollectionOverrideSecurity(clone).getOutwardIssues("Blocks").get(0).getId());
    }

    @Test
    public void commentAdderAddsAMixedModeCommentVisibleToARole() throws Exception {
        Values.Role developers = host.jira.addRole("Developers");
        // Mixed mode: %{00000} is replaced by the summary as plain text, and the part in triple
        // braces is evaluated as an expression, which gives "PRINTER".
        Map<String, String> args = configure(host, "comment-adder-function", "typeOfInput", "parsed_text",
                "textToBeParsed", "%{00000} checked: {{{toUpperCase(%{00000})}}}", "selectedUserGeneralizedField", "00020",
                "visibilityRestrictionType", "byRole", "selectedProjectRole", developers.getId().toString());
        InMemoryIssue issue = issue("comment-adder-function", args);
        // Run as bob, and the assertion expects bob as the comment author and the Developers role
        // id as its visibility level.
        run(host, bob, issue);
        Comment comment = host.jira.getComments(issue).get(0);
        assertEquals("Printer checked: PRINTER by bob in role " + developers.getId(),
                comment.getBody() + " by " + comment.getAuthorApplicationUser().getName() + " in role " + comment.getRoleLevelId());
    }

    @Test
    public void conditionalValueSettingWritesTheValueOfTheFirstMatchingRule() throws Exception {
        Map<String, String> args = configure(host, "conditional-value-setting-function", "targetGeneralizedField", "00001",
                "toEvaluateGeneralizedField", "00000", "settingRules", "[%{00000} = \"Scanner\"]Scan\ni(PRINT.*)Paper jam in %{00000}\n(.*)Other");
        assertEquals("Paper jam in Printer", run(host, ann, issue("conditional-value-setting-function", args)).getDescription());
    }

    /** Copies both levels of a new cascading select holding the parent option and its child (created) into the target. */
    private Issue copyBothLevels(String parent, String child, CustomField target) throws Exception {
        // Adds a new source field each time it is called, so each test that uses it starts with
        // its own options.
        CustomField category = host.jira.addCustomField(CF + "cascadingselect", "Category");
        // A cascading select value is a map: the null key holds the parent option and the key "1"
        // holds the child option.
        Map<String, Option> value = new HashMap<String, Option>();
        value.put(null, host.jira.addOption(category, null, parent));
        value.put("1", host.jira.addOption(category, value.get(null), child));
        Map<String, String> args = configure(host, "copy-cascading-select-to-text-function", "selectedLevel", "both levels",
                "selectedSourceCustomField", id(category), "selectedTargetCustomField", id(target));
        InMemoryIssue issue = issue("copy-cascading-select-to-text-function", args);
        issue.setCustomFieldValue(category, value);
        host.jira.save(issue);
        // Returns the issue after the transition, so callers read the target field from the
        // result.
        return run(host, ann, issue);
    }

    @Test
    public void copyCascadingSelectToTextWritesBothLevels() throws Exception {
        CustomField notes = host.jira.addCustomField(CF + "textfield", "Notes");
        // Both levels are joined with " - ": parent "Hardware" and child "Screen" give "Hardware -
        // Screen".
        assertEquals("Hardware - Screen", copyBothLevels("Hardware", "Screen", notes).getCustomFieldValue(notes));
    }

    @Test
    public void copyCascadingSelectToAnotherKeepsACommaWithinAnOption() throws Exception {
        CustomField copy = host.jira.addCustomField(CF + "cascadingselect", "Copy");
        // The target already has options with the same names. The comma inside "Disks, tapes" must
        // not split the parent name into two options.
        Option disks = host.jira.addOption(copy, null, "Disks, tapes");
        Option tape = host.jira.addOption(copy, disks, "Tape 1");
        Map<?, ?> copied = (Map<?, ?>) copyBothLevels("Disks, tapes", "Tape 1", copy).getCustomFieldValue(copy);
        // The copied map is compared through the string form of its options, so the parent and the
        // child must both resolve to the target's existing options.
        assertEquals(disks + ", " + tape, copied.get(null) + ", " + copied.get("1"));
    }

    @Test
    public void copyParsedTextWritesAnAdvancedModeText() throws Exception {
        Map<String, String> args = configure(host, "copy-parsed-text-function", "selectedTargetGeneralizedField", "00000",
                "parsingMode", "advanced", "textToParse", "toUpperCase(%{00000}) + \" for \" + %{00021}");
        InMemoryIssue issue = issue("copy-parsed-text-function", args);
        assertEquals("PRINTER for Bob Brown", run(host, bob, issue).getSummary());
    }

    @Test
    public void copyToIssueDescriptionAddsTheFieldAtTheEnd() throws Exception {
        CustomField notes = host.jira.addCustomField(CF + "textfield", "Notes");
        Map<String, String> args = configure(host, "copy-to-issue-description-function", "selectedCustomField", id(notes),
                "selectedOperation", "addToEnd");
        InMemoryIssue issue = issue("copy-to-issue-description-function", args);
        issue.setDescription("Line 1");
        issue.setCustomFieldValue(notes, "Paper jam");
        host.jira.save(issue);
        assertEquals("Line 1\nPaper jam", run(host, ann, issue).getDescription());
    }

    @Test
    public void createIssueCreatesOneSubTaskPerSeedStringWithItsFieldsAndLinks() throws Exception {
        IssueType subTask = host.jira.addIssueType("Sub-task", true);
        IssueLinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        Map<String, String> args = configure(host, "create-issue", "quantity", "multiple", "multipleMode", "stringList",
                "multipleExpression", "toStringList(\"Black,Cyan\", \",\")", "newIssueType", subTask.getId(),
                "parentIssueSelector", "currentIssue", "summaryParsingMode", "advanced", "newSummary", "%{00000} + \" \" + ^%",
                "newDescription", "Refill of %{00015}", "cloneFrom", "dontClone",
                "fieldsToBeSetData", "3, Assignee, , fieldCurrentIssue, Field, 00006, Reporter",
                "issueLinksData", "outward_" + blocks.getId() + ", currentIssue, , ");
        InMemoryIssue issue = issue("create-issue", args);
        run(host, bob, issue);
        List<String> created = new ArrayList<String>();
        // The issue is read again by id so that the sub-tasks created during the transition are
        // seen.
        for (Issue s : host.jira.getIssueObject(issue.getId()).getSubTaskObjects()) {
            created.add(s.getSummary() + " / " + s.getDescription() + " / " + s.getAssignee().getName() + " / "
                    + host.jira.getLinkCollectionOverrideSecurity(s).getOutwardIssues("Blocks").get(0).getKey());
        }
        assertEquals("[Printer Black / Refill of PRJ-1 / ann / PRJ-1, Printer Cyan / Refill of PRJ-1 / ann / PRJ-1]", created.toString());
    }

    @Test
    public void formatTextRemovesLeadingBlanksCapitalizesAndReplaces() throws Exception {
        CustomField notes = host.jira.addCustomField(CF + "textfield", "Notes");
        Map<String, String> args = configure(host, "format-text-function", "selectedTargetCustomField", id(notes), "trimLeft", "on",
                "interiorTrim", "on", "caseChange", "capitalize", "replacementOperation", "all", "textToBeFoundType", "literalIgnoreCase",
                "textToBeFound", "in printer", "replacementText", "on %{00018}");
        InMemoryIssue issue = issue("format-text-function", args);
        issue.setCustomFieldValue(notes, "  paper   jam in printer  ");
        host.jira.save(issue);
        // The lower-case "on" in the expected text shows that the replacement runs after
        // capitalization. The trailing blanks remain because trimRight is not set.
        assertEquals("Paper Jam on PRJ  ", run(host, ann, issue).getCustomFieldValue(notes));
    }

    @Test
    public void formatTextTakesTheFieldValuesOfTheReplacementLiterally() throws Exception {
        CustomField notes = host.jira.addCustomField(CF + "textfield", "Notes");
        Map<String, String> args = configure(host, "format-text-function", "selectedTargetCustomField", id(notes), "trimRight", "on",
                "caseChange", "none", "replacementOperation", "all", "textToBeFoundType", "regexp",
                "textToBeFound", "(\\d+) EUR", "replacementText", "%{00001}$1");
        InMemoryIssue issue = issue("format-text-function", args);
        issue.setDescription("$");
        issue.setCustomFieldValue(notes, " costs 5 EUR  ");
        host.jira.save(issue);
        assertEquals(" costs $5", run(host, ann, issue).getCustomFieldValue(notes));
    }

    @Test
    public void inhibitEphemeralFieldErasureKeepsTheEphemeralFieldsAfterTheTransition() throws Exception {
        Map<String, String> copy = configure(host, "copy-parsed-text-function", "selectedTargetGeneralizedField", "00061",
                "parsingMode", "basic", "textToParse", "kept %{00000}");
        Map<String, String> inhibit = configure(host, "inhibit-ephemeral-field-erasure");
        // Both modules sit on one transition, in this order, so the value is written before the
        // inhibit module runs.
        host.addWorkflow("inhibit workflow", project, "Open", "Go", "Done", host.descriptor("copy-parsed-text-function", copy),
                host.descriptor("inhibit-ephemeral-field-erasure", inhibit));
        InMemoryIssue issue = run(host, ann, host.jira.addIssue(project, task, "Printer"));
        // Without the inhibit module the end of the transition would empty this field.
        assertEquals("kept Printer", new GeneralizedField(61L).getStringValue(issue, 3, issue, new HashMap<String, Object>()));
        // The store is reached through static methods and holds state beyond this host, so the
        // test clears it to keep it from leaking into other tests.
        EphemeralStoreAccesor.purgeEphemeralStore(issue);
    }

    @Test
    public void theEndOfATransitionKeepsTheEphemeralFieldsOfAnotherIssueWhoseKeyStartsAlike() throws Exception {
        InMemoryIssue first = issue("copy-parsed-text-function", configure(host, "copy-parsed-text-function",
                "selectedTargetGeneralizedField", "1", "parsingMode", "basic", "textToParse", "%{00000}"));
        InMemoryIssue tenth = null;
        // Adds PRJ-2 to PRJ-10, so tenth's key PRJ-10 begins with the same characters as first's
        // key PRJ-1.
        for (int i = 2; i <= 10; i++) {
            tenth = host.jira.addIssue(project, task, "Other");
        }
        // The value belongs to PRJ-10. Ending PRJ-1's transition must not purge it just because
        // the keys share a prefix.
        EphemeralStoreAccesor.putEphemeralField("kept", new GeneralizedField(61L), tenth);
        run(host, ann, first);
        assertEquals("kept", EphemeralStoreAccesor.getEphemeralField(new GeneralizedField(61L), tenth));
        // Cleared by hand because no transition ran for tenth.
        EphemeralStoreAccesor.purgeEphemeralStore(tenth);
    }

    @Test
    public void issueLinkBreakerRemovesTheLinksOfTheTypeToIssuesOfTheSameProject() throws Exception {
        IssueLinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        host.jira.addLinkType("Relates", "relates to", "relates to", null);
        Map<String, String> args = configure(host, "issue-link-breaker-function", "typeOfInputForReferenceEnd", "currentIssue",
                "outward_" + blocks.getId(), "on", "sameProject", "on");
        InMemoryIssue issue = issue("issue-link-breaker-function", args);
        InMemoryIssue sameProject = host.jira.addIssue(project, task, "Same project");
        Project other = host.jira.addProject("OTH", "Other", ann);
        // The other project also needs a workflow before an issue can be added to it.
        workflow(host, other, "issue-link-breaker-function", args);
        InMemoryIssue otherProject = host.jira.addIssue(other, task, "Other project");
        host.jira.link(issue, sameProject, "Blocks");
        host.jira.link(issue, otherProject, "Blocks");
        host.jira.link(issue, sameProject, "Relates");
        run(host, ann, issue);
        List<String> left = new ArrayList<String>();
        for (IssueLink l : host.jira.getOutwardLinks(issue.getId())) {
            left.add(l.getIssueLinkType().getName() + " " + l.getDestinationObject().getKey());
        }
        // Blocks to PRJ-2 is removed. Blocks to OTH-1 stays because that issue is in another
        // project, and Relates stays because that link type was not selected.
        assertEquals("[Blocks OTH-1, Relates PRJ-2]", left.toString());
    }

    @Test
    public void issueLinkCreatorLinksTheIssuesInAFieldByTheInwardType() throws Exception {
        IssueLinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        CustomField keys = host.jira.addCustomField(CF + "textfield", "Blockers");
        Map<String, String> args = configure(host, "issue-link-creator-function", "typeOfInputForReferenceEnd", "currentIssue",
                "selectedIssueLinkType", "inward_" + blocks.getId(), "typeOfInput", "field", "fieldContainingIssueKey", id(keys),
                "operation", "all_to_all");
        InMemoryIssue issue = issue("issue-link-creator-function", args);
        host.jira.addIssue(project, task, "Blocker 1");
        host.jira.addIssue(project, task, "Blocker 2");
        // PRJ-2 and PRJ-3 are the two blockers added just above, after the current issue became
        // PRJ-1.
        issue.setCustomFieldValue(keys, "PRJ-2, PRJ-3");
        host.jira.save(issue);
        run(host, ann, issue);
        List<String> sources = new ArrayList<String>();
        for (Issue i : host.jira.getLinkCollectionOverrideSecurity(issue).getInwardIssues("Blocks")) {
            sources.add(i.getKey());
        }
        assertEquals("[PRJ-2, PRJ-3]", sources.toString());
    }

    // ------------------------------------------------------------------ common optional parameters and the end of the transition

    /** Adds a workflow whose transition carries the configured modules, in order (key, args, key, args, ...), and an issue in it. */
    @SuppressWarnings("unchecked")
    private InMemoryIssue issue(Object... modules) {
        // Arguments come in pairs, so there is one descriptor slot per pair, filled in the order
        // given; the modules then run in that order on the transition.
        AbstractDescriptor[] parts = new AbstractDescriptor[modules.length / 2];
        for (int i = 0; i < modules.length; i += 2) {
            parts[i / 2] = host.descriptor((String) modules[i], (Map<String, String>) modules[i + 1]);
        }
        host.addWorkflow("workflow", project, "Open", "Go", "Done", parts);
        return host.jira.addIssue(project, task, "Printer");
    }

    @Test
    public void conditionalExecutionRunsThePostFunctionOnlyWhenItsConditionHolds() throws Exception {
        String key = "copy-parsed-text-function";
        // Two copies of the same module. Only the first condition holds for the summary "Printer",
        // so the description is written and the environment stays null.
        InMemoryIssue issue = issue(key, configure(host, key, "selectedTargetGeneralizedField", "00001", "textToParse", "written",
                "conditionOnPostfunction", "%{00000} = \"Printer\""),
                key, configure(host, key, "selectedTargetGeneralizedField", "00070", "textToParse", "written",
                "conditionOnPostfunction", "%{00000} = \"Scanner\""));
        issue = run(host, ann, issue);
        assertEquals("written / null", issue.getDescription() + " / " + issue.getEnvironment());
    }

    @Test
    public void dontOverwriteWritesOnlyFieldsWithoutAValue() throws Exception {
        String key = "copy-parsed-text-function";
        // dontOverwrite is on in both copies: the preset description is left alone, while the
        // empty environment is written.
        InMemoryIssue issue = issue(key, configure(host, key, "selectedTargetGeneralizedField", "00001", "textToParse", "written", "dontOverwrite", "on"),
                key, configure(host, key, "selectedTargetGeneralizedField", "00070", "textToParse", "written", "dontOverwrite", "on"));
        issue.setDescription("kept");
        host.jira.save(issue);
        issue = run(host, ann, issue);
        assertEquals("kept / written", issue.getDescription() + " / " + issue.getEnvironment());
    }

    @Test
    public void runAsAUserFieldOrAFixedUserCreatesTheIssuesInThatUsersName() throws Exception {
        // The user name is "Cid" with a capital letter, matching the fixed acting user below.
        host.jira.addUser("Cid", "Cid Clark", "cid@example.com");
        String key = "create-issue";
        InMemoryIssue issue = issue(key, configure(host, key, "newIssueType", task.getId(), "projectSelectorType", "currentProject",
                "newSummary", "By reporter", "cloneFrom", "dontClone", "actingUser", "field_00006"),
                key, configure(host, key, "newIssueType", task.getId(), "projectSelectorType", "currentProject",
                "newSummary", "By Cid", "cloneFrom", "dontClone", "actingUser", "fixed_user", "fixedActingUser", "Cid"));
        // The first module takes its acting user from this field, so bob should become the creator
        // of PRJ-2 even though ann runs the transition.
        issue.setReporter(bob);
        host.jira.save(issue);
        run(host, ann, issue);
        // PRJ-2 and PRJ-3 are created in module order: the first by the user from the field, the
        // second by the fixed user.
        assertEquals("By reporter: bob, By Cid: Cid", host.jira.getIssueObject("PRJ-2").getSummary() + ": " + host.jira.getIssueObject("PRJ-2").getCreator().getName()
                + ", " + host.jira.getIssueObject("PRJ-3").getSummary() + ": " + host.jira.getIssueObject("PRJ-3").getCreator().getName());
    }

    @Test
    public void advancedSourceWritesEachAssignmentOfTheListIntoTheIssuesFound() throws Exception {
        CustomField points = host.jira.addCustomField(CF + "float", "Points");
        // The query matches every issue except the current one, so both Toner and Paper are
        // written.
        Map<String, String> args = configure(host, "write-issues-jql", "issueSelectionMode", "jql", "jqlQuery", "key != %{00015}",
                "fieldsToBeSetData", id(points) + ", Points, 2, mathTimeExpression, Math, " + URLEncoder.encode("{00027} + 2 * 3", "UTF-8")
                        + ", -, false, , \n1, Description, 1, advancedParsedText, Text, "
                        + URLEncoder.encode("^%{00000} + \" after \" + %{00015}", "UTF-8") + ", -, true, , ");
        InMemoryIssue issue = issue("write-issues-jql", args);
        InMemoryIssue written = host.jira.addIssue(project, task, "Toner");
        InMemoryIssue kept = host.jira.addIssue(project, task, "Paper");
        kept.setDescription("Keep");
        host.jira.save(kept);
        run(host, ann, issue);
        // The issues are fetched again by id to see the values written during the transition.
        written = (InMemoryIssue) host.jira.getIssueObject(written.getId());
        kept = (InMemoryIssue) host.jira.getIssueObject(kept.getId());
        // Points is written on both issues, but Paper keeps its existing description "Keep", while
        // Toner's empty description gets the new text.
        assertEquals("6.0 Toner after PRJ-1 / 6.0 Keep", written.getCustomFieldValue(points) + " " + written.getDescription()
                + " / " + kept.getCustomFieldValue(points) + " " + kept.getDescription());
    }

    @Test
    public void emailNotificationMailsTheWritesAndTheIssuesWrittenAreReindexedAfterTheTransition() throws Exception {
        EventRecorder recorder = new EventRecorder();
        // The recorder is registered before the run, so it receives every issue event the
        // transition publishes.
        host.jira.register(recorder);
        Map<String, String> args = configure(host, "write-issues-jql", "issueSelectionMode", "issueList", "jqlQuery", "issueKeysToIssueList(\"PRJ-2\")",
                "fieldsToBeSetData", "1, Description, 1, field, Field, 00000, Summary, false, , ", "enableEmailNotification", "on");
        InMemoryIssue issue = issue("write-issues-jql", args);
        host.jira.addIssue(project, task, "Toner");
        run(host, ann, issue);
        // Only the last two events are checked: the write to PRJ-2 is published first as an
        // "action" event, then the current issue's "workflow" event. Both are mailed because
        // enableEmailNotification is on.
        assertEquals("[PRJ-2 action mailed, PRJ-1 workflow mailed]", recorder.events.subList(recorder.events.size() - 2, recorder.events.size()).toString());
        // PRJ-2 has already been reindexed once by the time run returns.
        assertTrue(host.jira.getReindexed().contains("PRJ-2"));
        // More reindexes of PRJ-2 follow after the transition, so the test polls for up to 10 s
        // until it has been reindexed at least three times.
        assertTrue(await(10000, () -> Collections.frequency(host.jira.getReindexed(), "PRJ-2") >= 3));
    }

    @Test
    public void endOfTransitionPurgesTheEphemeralFields() throws Exception {
        // No inhibit module is on this transition, so the ephemeral field is purged when it ends.
        Map<String, String> copy = configure(host, "copy-parsed-text-function", "selectedTargetGeneralizedField", "00061", "textToParse", "gone");
        InMemoryIssue issue = run(host, ann, issue("copy-parsed-text-function", copy));
        // An empty string is expected even though "gone" was written during the transition.
        assertEquals("", new GeneralizedField(61L).getStringValue(issue, 3, issue, new HashMap<String, Object>()));
    }

    /** Notes the issue events published: key, event source and whether they are mailed. */
    public static class EventRecorder {
        /**
         * Events in the order they were published, which lets the test check the last two entries.
         */
        final List<String> events = new ArrayList<String>();

        @EventListener
        public void onIssueEvent(IssueEvent e) {
            // The event source comes from the event's parameter map under "eventsource"; " mailed"
            // is added only when the event asks for mail to be sent.
            events.add(e.getIssue().getKey() + " " + e.getParams().get("eventsource") + (e.isSendMail() ? " mailed" : ""));
        }
    }

    private static String names(Collection<? extends ApplicationUser> users) {
        List<String> out = new ArrayList<String>();
        for (ApplicationUser u : users) {
            out.add(u.getName());
        }
        // Sorted so that assertions do not depend on the order the host returns users in.
        Collections.sort(out);
        return out.toString();
    }
}
