/*
 * Tests of the workflow post-functions: each one is configured by filling in its module form,
 * placed on a transition of a project workflow in the in-memory Jira, run, and checked by reading
 * back what it touched. That can be the issue, the project, users, mails or worklogs. The
 * issueWith helper does its setup steps in order: configure the form, build the workflow, then
 * create the issue. Parsed-text expectations below assume that issue gets the key PRJ-1. Tests
 * with effects that finish after run returns, such as mails, delayed transitions and reindexing,
 * poll with await under a time limit instead of asserting straight away.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.JobTestSupport.await;
import static standin.JobTestSupport.configure;
import static standin.JobTestSupport.issue;
import static standin.JobTestSupport.run;
import static standin.JobTestSupport.workflow;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.Email;
import com.atlassian.jira.project.Project;
import com.prirazo.jira.plugins.workflowToolbox.shared.EphemeralStoreAccesor;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import standin.InMemoryIssue;
import standin.JobTestSupport;
import standin.Values;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The other post-functions (MoveIssues is not registered): each configured through its form,
 * run on a transition of the in-memory Jira and read back.
 */
public class PostFunctionsBTest extends JobTestSupport {


    /** Configures the module, gives the project a workflow carrying it and creates an issue. */
    private InMemoryIssue issueWith(String key, String summary, String... filledIn) {
        // The form values come as alternating name and value strings; configure turns them into
        // the stored args, and workflow then puts the module with those args on a transition of
        // the project's workflow.
        Map<String, String> args = configure(host, key, filledIn);
        workflow(host, project, key, args);
        return host.jira.addIssue(project, task, summary);
    }

    @Test
    public void mathCalculatorWritesTheFormulaIntoANumberField() {
        // A float custom field lets the result be compared as a Double.
        CustomField points = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:float", "Points");
        InMemoryIssue issue = issueWith("math-calculator-function", "Sum",
                "selectedTargetGeneralizedField", points.getIdAsLong().toString(), "formula", "6 * 7");
        // The formula 6 * 7 is evaluated and stored as 42.0 in the Points field, which the form
        // selects by its numeric id.
        assertEquals(42.0, run(host, ann, issue).getCustomFieldValue(points));
    }

    @Test
    public void projectPropertyFunctionAddsAMissingProperty() {
        // The project starts with a description that holds no property, so the create behaviour
        // has to add one.
        host.jira.updateProject(project, "Project", "Our project", "ann", null, 0L);
        InMemoryIssue issue = issueWith("project-property-function", "Phase",
                "propertyName", "phase", "propertyValue", "%{00015}", "behaviour", "create");
        run(host, ann, issue);
        // The new property is appended to the existing text after a <br>, and its value is the
        // parsed %{00015}, which the expected text shows as the issue key PRJ-1.
        assertEquals("Our project<br>{phase=PRJ-1}", host.jira.getProjectObjByKey("PRJ").getDescription());
    }

    @Test
    public void readProjectPropertyWritesThePropertyIntoAField() {
        // Properties live in the project description as {name=value} pairs; here phase is beta.
        host.jira.updateProject(project, "Project", "Our project {phase=beta}", "ann", null, 0L);
        // The projectKey is left empty, and the expected value shows the property is then read
        // from the issue's own project.
        InMemoryIssue issue = issueWith("read-project-property-function", "Read",
                "projectKey", "", "property", "phase", "selectedTarget", "1");
        assertEquals("beta", run(host, ann, issue).getDescription());
    }

    @Test
    public void readUserPropertyWritesTheReportersPropertyIntoAField() {
        // User properties sit in the user's property set under the jira.meta. prefix, so the
        // configured name team is looked up as jira.meta.team.
        host.jira.getPropertySet(ann).setString("jira.meta.team", "Blue");
        InMemoryIssue issue = issueWith("read-user-property-function", "Read",
                "property", "team", "selectedUserGeneralizedField", "6", "selectedTarget", "1");
        assertEquals("Blue", run(host, ann, issue).getDescription());
    }

    @Test
    public void regularExpressionRendererReplacesEveryMatch() {
        // The regular expression \d matches each digit of the summary a1b2, and each match is
        // replaced by the parsed substitutor.
        InMemoryIssue issue = issueWith("regular-expression-renderer-function", "a1b2",
                "targetGeneralizedField", "0", "regularExpression", "\\d", "substitutorGeneralizedField", "15");
        // Both digits are replaced, not only the first: a, PRJ-1, b, PRJ-1.
        assertEquals("aPRJ-1bPRJ-1", run(host, ann, issue).getSummary());
    }

    @Test
    public void regularExpressionRendererWritesTheSubstitutorLiterallyAndNothingWithoutOne() {
        InMemoryIssue issue = issueWith("regular-expression-renderer-function", "a1b2",
                "targetGeneralizedField", "0", "regularExpression", "\\d", "substitutorGeneralizedField", "1");
        // The description holds a $5 group reference and a trailing backslash, which Java's regex
        // replacement would otherwise read as special; it is saved so that the function reads it
        // from the issue.
        issue.setDescription("$5\\");
        host.jira.save(issue);
        // Each digit becomes the characters $5\ exactly as written.
        assertEquals("a$5\\b$5\\", run(host, ann, issue).getSummary());
        InMemoryIssue withoutSubstitutor = issueWith("regular-expression-renderer-function", "c3",
                "targetGeneralizedField", "0", "regularExpression", "\\d", "substitutorGeneralizedField", "99999");
        assertEquals("c3", run(host, ann, withoutSubstitutor).getSummary());
    }

    @Test
    public void setReporterFromCurrentUserMakesTheCallerReporter() {
        // No form values are filled in; the reporter is taken from whoever runs the transition.
        InMemoryIssue issue = issueWith("set-reporter-from-current-user-function", "Mine");
        // bob runs the transition, so bob becomes the reporter.
        assertEquals(bob, run(host, bob, issue).getReporter());
    }

    @Test
    public void setUserPropertyStoresTheParsedValueForTheReporter() {
        // The text is parsed before it is stored, so %{00015} is expanded in the stored value.
        InMemoryIssue issue = issueWith("set-user-property-function", "Prop",
                "property", "lastIssue", "selectedUserGeneralizedField", "6", "textToParse", "%{00015} done");
        run(host, bob, issue);
        // bob runs the transition but the property lands on ann, so the target user comes from the
        // configured field and not from the caller.
        assertEquals("PRJ-1 done", host.jira.getPropertySet(ann).getString("jira.meta.lastIssue"));
    }

    @Test
    public void readIssuesJQLSumsAFieldOfTheIssuesFound() {
        CustomField points = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:float", "Points");
        String id = points.getIdAsLong().toString();
        // The query excludes the running issue by its own key, so only the parts are aggregated;
        // the fieldsToBeSetData entry names Points both as the field written and as the field
        // read, with sum as the aggregation.
        InMemoryIssue issue = issueWith("read-issues-jql", "Total", "issueSelectionMode", "jql", "jqlQuery", "project = PRJ AND key != %{00015}",
                "fieldsToBeSetData", id + ", Points, 2, field, Field, " + id + ", Points, false, sum, sum");
        // The parts are created after the workflow exists, with Points 3 and 4.
        for (double p : new double[] {3, 4}) {
            issue(host, project, task, "Part", points, p);
        }
        // 3 + 4 gives 7.0, written into the running issue's Points.
        assertEquals(7.0, run(host, ann, issue).getCustomFieldValue(points));
    }

    @Test
    public void readLinkedIssuesJoinsTheSummariesOfIssuesLinkedByTheTypeChosen() {
        Values.LinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        // Only the outward side of Blocks is ticked, so a linked issue counts only when this issue
        // is the source of the link.
        InMemoryIssue issue = issueWith("read-linked-issues-function", "Release", "outward_" + blocks.getId(), "on",
                "fieldsToBeSetData", "1, Description, 1, field, Field, 0, Summary, false, join, join");
        host.jira.link(issue, host.jira.addIssue(project, task, "Fix login"), "Blocks");
        host.jira.link(issue, host.jira.addIssue(project, task, "Write notes"), "Blocks");
        // This link points into the issue, so Not me is an inward link and stays out of the
        // result.
        host.jira.link(host.jira.addIssue(project, task, "Not me"), issue, "Blocks");
        // The summaries of the two outward links are joined with a comma and a space, in the order
        // the links were made.
        assertEquals("Fix login, Write notes", run(host, ann, issue).getDescription());
    }

    @Test
    public void sendEmailDeliversTheComposedMailAfterTheTransition() throws Exception {
        // A mail server must be configured before the run for any mail to be delivered.
        host.jira.setMailServer("jira@example.com");
        InMemoryIssue issue = issueWith("send-email-function", "Deploy", "toEmails", "bob@example.com",
                "emailSubject", "%{00015} is done", "emailBody", "Closed by %{00021}", "attachments", "none");
        run(host, ann, issue);
        // The mail is delivered after the transition rather than inside run, so the test polls for
        // up to 5000 ms.
        assertTrue(await(5000, () -> !host.jira.getMails().isEmpty()));
        Email mail = host.jira.getMails().get(0);
        // Both placeholders are expanded: the subject gets the issue key and the body gets the
        // display name Ann Archer.
        assertEquals("bob@example.com|PRJ-1 is done|Closed by Ann Archer", mail.getTo() + "|" + mail.getSubject() + "|" + mail.getBody());
    }


    @Test
    public void workLoggerLogsTheFormulasMinutesForTheReporter() {
        InMemoryIssue issue = issueWith("work-logger", "Work", "selectedUserGeneralizedField", "6", "formula", "30 + 15",
                "textToParse", "On %{00015}", "adjustment", "retain");
        // bob runs the transition, yet the worklog below is authored by ann, the user from the
        // configured field.
        run(host, bob, issue);
        Values.WorklogImpl w = (Values.WorklogImpl) host.jira.getByIssue(null, issue).get(0);
        // The 30 + 15 minutes of the formula are stored as 2700 seconds, and the comment is the
        // parsed text.
        assertEquals("ann 2700 On PRJ-1", w.getAuthorKey() + " " + w.getTimeSpent() + " " + w.getComment());
    }

    @Test
    public void writeIssuesJQLWritesAParsedTextIntoTheIssuesFound() throws Exception {
        // The text value is URL-encoded in the fieldsToBeSetData entry, so See+%25%7B00015%7D
        // stands for See %{00015}.
        InMemoryIssue issue = issueWith("write-issues-jql", "Lead", "issueSelectionMode", "jql", "jqlQuery", "key != %{00015}",
                "fieldsToBeSetData", "1, Description, 1, basicParsedText, Text, See+%25%7B00015%7D, -, false, , ");
        InMemoryIssue other = host.jira.addIssue(project, task, "Follower");
        run(host, ann, issue);
        assertEquals("See PRJ-1", ((InMemoryIssue) host.jira.getIssueObject(other.getId())).getDescription());
        // The query excludes the running issue, so its own description stays null.
        assertEquals(null, ((InMemoryIssue) host.jira.getIssueObject(issue.getId())).getDescription());
        // PRJ-2 has been reindexed once by the time run returns; the wait below expects at least
        // three reindexes within ten seconds, so more of them follow asynchronously.
        assertTrue(host.jira.getReindexed().contains("PRJ-2"));
        assertTrue(await(10000, () -> Collections.frequency(host.jira.getReindexed(), "PRJ-2") >= 3));
    }

    /** Writing makes the issues leave the query, so reading the next page at its offset would find none. */
    @Test(timeout = 20000)
    public void writeIssuesJQLWritesEveryPageOfIssuesFound() {
        // The query matches only issues whose description is empty, so every issue that is written
        // drops out of the results.
        InMemoryIssue issue = issueWith("write-issues-jql", "Lead", "issueSelectionMode", "jql", "jqlQuery", "description is EMPTY AND key != %{00015}",
                "fieldsToBeSetData", "1, Description, 1, basicParsedText, Text, Seen, -, false, , ");
        // 1001 followers are created, so the last one checked below is PRJ-1002; the test timeout
        // stops the run if paging never ends.
        for (int i = 0; i < 1001; i++) {
            host.jira.addIssue(project, task, "Follower");
        }
        run(host, ann, issue);
        // PRJ-1 is the running issue, so the followers are PRJ-2 to PRJ-1002, and the last one
        // created must have been written too.
        assertEquals("Seen", host.jira.getIssueObject("PRJ-1002").getDescription());
    }

    @Test
    public void transitionIssuesGivesTheLoggedInUserBackWhenItFails() {
        // OPS gets a workflow of its own with a Close transition that leads to Closed.
        host.addWorkflow("Ops", host.jira.addProject("OPS", "Operations", ann), "Open", "Close", "Closed");
        // The query project = has no value, so the function fails while acting as the fixed user
        // bob.
        InMemoryIssue issue = issueWith("transition-issues", "Release", "issueSelectionMode", "jql", "jqlQuery", "project =",
                "actionType", "transition", "transitionSelection", "Ops_X_X_11", "actingUser", "fixed_user", "fixedActingUser", "bob");
        // The transition is reported invalid, and afterwards the logged-in user is ann again, not
        // bob.
        assertFalse(host.transition(ann, issue, 11).isValid());
        assertEquals("ann", host.jira.getLoggedInUser().getName());
    }

    @Test
    public void writeLinkedIssuesWritesIntoTheLinkedIssuesOnly() {
        Values.LinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        // inward_ picks the side where this issue is the target, so only the issues that block it
        // are written to.
        InMemoryIssue issue = issueWith("write-linked-issues-function", "Release", "inward_" + blocks.getId(), "on",
                "fieldsToBeSetData", "1, Description, 1, field, Field, 0, Summary, false, , ");
        InMemoryIssue blocker = host.jira.addIssue(project, task, "Fix login");
        InMemoryIssue blocked = host.jira.addIssue(project, task, "Write notes");
        host.jira.link(blocker, issue, "Blocks");
        host.jira.link(issue, blocked, "Blocks");
        run(host, ann, issue);
        // The blocker gets the running issue's summary Release as its description, while the issue
        // it blocks keeps none.
        assertEquals("Release", ((InMemoryIssue) host.jira.getIssueObject(blocker.getId())).getDescription());
        assertEquals(null, ((InMemoryIssue) host.jira.getIssueObject(blocked.getId())).getDescription());
    }

    @Test
    public void transitionIssuesMovesTheLinkedIssues() throws Exception {
        Values.LinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        Project ops = host.jira.addProject("OPS", "Operations", ann);
        host.addWorkflow("Ops", ops, "Open", "Close", "Closed");
        // linkedIssues mode with the outward Blocks type selects the issues this one blocks.
        InMemoryIssue issue = issueWith("transition-issues", "Release", "issueSelectionMode", "linkedIssues",
                "issueLinkTypes", "outward_" + blocks.getId(), "actionType", "transition", "transitionSelection", "Ops_X_X_11");
        InMemoryIssue blocked = host.jira.addIssue(ops, task, "Write notes");
        host.jira.link(issue, blocked, "Blocks");
        run(host, ann, issue);
        // The linked issue lives in OPS and is moved through that project's workflow; the test
        // polls because the move completes after run.
        assertTrue(await(5000, () -> host.jira.getIssueObject(blocked.getId()).getStatusObject().getName().equals("Closed")));
    }

    @Test
    public void projectPropertyFunctionReplacesTheExistingValue() {
        // Two properties exist, and only phase should change.
        host.jira.updateProject(project, "Project", "Our project {phase=alpha} {owner=ann}", "ann", null, 0L);
        InMemoryIssue issue = issueWith("project-property-function", "Phase", "propertyName", "phase", "propertyValue", "beta");
        run(host, ann, issue);
        // The value is replaced in place, so the surrounding text and the owner property stay as
        // they were; no behaviour value is given here.
        assertEquals("Our project {phase=beta} {owner=ann}", host.jira.getProjectObjByKey("PRJ").getDescription());
    }

    @Test
    public void projectPropertiesAreReadAndWrittenByTheirExactNameInAProjectWithOrWithoutDescription() {
        // Both functions use a property name with a dot, which the last assertions show is matched
        // as plain text.
        Map<String, String> read = configure(host, "read-project-property-function", "projectKey", "", "property", "v1.2", "selectedTarget", "1");
        Map<String, String> write = configure(host, "project-property-function", "propertyName", "v1.2", "propertyValue", "beta", "behaviour", "create");
        // The read function comes before the write function on the transition, so each run reads
        // the value that was there before that run's write.
        host.addWorkflow("Properties", project, "Open", "Go", "Done", host.descriptor("read-project-property-function", read),
                host.descriptor("project-property-function", write));
        host.jira.updateProject(project, "Project", null, "ann", null, 0L);
        // With a null description there is nothing to read, so the issue's description stays null,
        // and the write builds the description from nothing as <br>{v1.2=beta}.
        assertEquals(null, run(host, ann, host.jira.addIssue(project, task, "Without")).getDescription());
        assertEquals("<br>{v1.2=beta}", host.jira.getProjectObjByKey("PRJ").getDescription());
        host.jira.updateProject(project, "Project", "{v1x2=alpha} {v1.2=alpha}", "ann", null, 0L);
        // v1x2 would also match if the dot were treated as a pattern; the expected alpha comes
        // from the exact key, and the write then changes only that key.
        assertEquals("alpha", run(host, ann, host.jira.addIssue(project, task, "With")).getDescription());
        assertEquals("{v1x2=alpha} {v1.2=beta}", host.jira.getProjectObjByKey("PRJ").getDescription());
    }

    @Test
    public void readIssuesJQLAveragesOverAnIssueListExpression() {
        CustomField points = host.jira.addCustomField("com.atlassian.jira.plugin.system.customfieldtypes:float", "Points");
        String id = points.getIdAsLong().toString();
        // issueList mode takes its issues from the expression held in jqlQuery, here the two keys
        // PRJ-2 and PRJ-4.
        InMemoryIssue issue = issueWith("read-issues-jql", "Total", "issueSelectionMode", "issueList",
                "jqlQuery", "issueKeysToIssueList(\"PRJ-2, PRJ-4\")", "fieldsToBeSetData", id + ", Points, 2, field, Field, " + id + ", Points, false, avg, avg");
        // The parts become PRJ-2, PRJ-3 and PRJ-4, with Points 3, 4 and 8.
        for (double p : new double[] {3, 4, 8}) {
            issue(host, project, task, "Part", points, p);
        }
        // Only PRJ-2 and PRJ-4 count: (3 + 8) / 2 = 5.5.
        assertEquals(5.5, run(host, ann, issue).getCustomFieldValue(points));
    }

    @Test
    public void sendEmailSendsOneMailPerRecipientWithTheChosenAttachments() throws Exception {
        host.jira.setMailServer("jira@example.com");
        Values.User carl = host.jira.addUser("carl", "Carl Cole", "carl@example.com");
        Values.Role developers = host.jira.addRole("Developers");
        host.jira.addRoleActor(developers, project, bob);
        host.jira.addRoleActor(developers, project, carl);
        // bob and carl make up the Developers role in the project; the testers group holds dave,
        // whose address is mixed case, and bob.
        host.jira.addGroup("testers", host.jira.addUser("dave", "Dave Dunn", "Dave@Example.com"), bob);
        // Mail comes from ann and goes to the Developers role with the testers group in copy, one
        // mail per recipient, with attachments filtered to the pdf extension.
        InMemoryIssue issue = issueWith("send-email-function", "Deploy", "fromType", "userLiteral", "fromUserLiteral", "ann",
                "toProjectRoles", developers.getId().toString(), "ccGroups", "testers", "sendingMode", "individual",
                "emailSubject", "For %{00067}", "emailBody", "%{00066}: see %{00015}", "attachments", "all",
                "sizeLimit", "", "fileExtensions", "pdf", "fileNames", "", "addToAsWatchers", "on");
        // Both attachments are added before the run; only plan.pdf passes the extension filter.
        host.jira.addAttachment(issue, ann, "plan.pdf", "application/pdf", new byte[] {1});
        host.jira.addAttachment(issue, ann, "notes.txt", "text/plain", new byte[] {2});
        run(host, ann, issue);
        // Delivery happens after run, so the test waits up to ten seconds for exactly two mails.
        assertTrue(await(10000, () -> host.jira.getMails().size() == 2));
        StringBuilder mails = new StringBuilder();
        for (Email m : host.jira.getMails()) {
            mails.append(m.getFromName() + " <" + m.getFrom() + "> to " + m.getTo() + " cc " + m.getCc() + ": " + m.getSubject() + " / "
                    + m.getBody() + " [" + m.getMultipart().getBodyPart(0).getFileName() + " of " + m.getMultipart().getCount() + "]\n");
        }
        // Each mail goes to one developer, with the subject and body parsed for that recipient;
        // the cc lists dave in lower case but not bob, although bob is in testers, and each
        // multipart holds only the pdf.
        assertEquals("Ann Archer <ann@example.com> to bob@example.com cc dave@example.com: For Bob Baker / bob: see PRJ-1 [plan.pdf of 1]\n"
                + "Ann Archer <ann@example.com> to carl@example.com cc dave@example.com: For Carl Cole / carl: see PRJ-1 [plan.pdf of 1]\n", mails.toString());
        // addToAsWatchers has made both recipients watchers of the issue.
        assertEquals("[bob(bob), carl(carl)]", host.jira.getWatchers(issue, null).toString());
    }

    @Test
    public void transitionIssuesMovesTheIssuesFoundToAStatusAfterADelay() throws Exception {
        Project ops = host.jira.addProject("OPS", "Operations", ann);
        host.addWorkflow("Ops", ops, "Open", "Close", "Closed");
        // The status action sets the status directly, delayedExecution with delay 300 postpones
        // it, and the query keeps only the OPS issue whose summary contains notes.
        InMemoryIssue issue = issueWith("transition-issues", "Release", "issueSelectionMode", "jql", "jqlQuery", "project = OPS AND summary ~ notes",
                "actionType", "status", "statusSelection", host.jira.getStatusByName("Closed").getId(), "delayedExecution", "on", "delay", "300");
        InMemoryIssue notes = host.jira.addIssue(ops, task, "Write notes");
        InMemoryIssue other = host.jira.addIssue(ops, task, "Other");
        run(host, ann, issue);
        // Straight after run the matched issue is still Open, because of the delay.
        assertEquals("Open", host.jira.getIssueObject(notes.getId()).getStatusObject().getName());
        assertTrue(await(5000, () -> host.jira.getIssueObject(notes.getId()).getStatusObject().getName().equals("Closed")));
        // The other OPS issue does not match the query and is left Open.
        assertEquals("Open", host.jira.getIssueObject(other.getId()).getStatusObject().getName());
    }

    @Test
    public void workLoggerAdjustsTheRemainingEstimateWhenAsked() {
        // With adjustment auto, the remaining estimate is lowered by the time logged, here 20
        // minutes.
        InMemoryIssue issue = issueWith("work-logger", "Work", "selectedUserGeneralizedField", "6", "formula", "20", "textToParse", "", "adjustment", "auto");
        issue.setEstimate(3600L);
        host.jira.save(issue);
        // 3600 seconds minus 20 minutes, which is 1200 seconds, leaves 2400.
        assertEquals(Long.valueOf(2400), run(host, ann, issue).getEstimate());
    }

    @Test
    public void writeIssuesJQLDelaysAStatusWriteUntilTheTransitionEnds() throws Exception {
        Project ops = host.jira.addProject("OPS", "Operations", ann);
        host.addWorkflow("Ops", ops, "Open", "Close", "Closed");
        InMemoryIssue issue = issueWith("write-issues-jql", "Lead", "issueSelectionMode", "jql", "jqlQuery", "project = OPS",
                "fieldsToBeSetData", "113, Issue status (delayed writing), 5, basicParsedText, Text, Closed, -, false, , ");
        InMemoryIssue other = host.jira.addIssue(ops, task, "Follower");
        run(host, ann, issue);
        assertTrue(await(5000, () -> host.jira.getIssueObject(other.getId()).getStatusObject().getName().equals("Closed")));
    }

    @Test
    public void sendEmailSavesTheMailDataForLaterPostFunctionsOfTheTransitionOnly() throws Exception {
        host.jira.setMailServer("jira@example.com");
        // saveMailData keeps the mail's data for later post-functions, and the body here is HTML.
        Map<String, String> mail = configure(host, "send-email-function", "toEmails", "bob@example.com", "emailSubject", "Hi",
                "emailBody", "<b>Done</b>", "bodyFormat", "html", "attachments", "none", "saveMailData", "on");
        Map<String, String> copy = configure(host, "copy-parsed-text-function", "selectedTargetGeneralizedField", "1",
                "textToParse", "%{00061} to %{00062}: %{00066} / %{00067}");
        // The copy function comes after the send function on the same transition, so it can read
        // what was saved.
        host.addWorkflow("Mail", project, "Open", "Go", "Done", host.descriptor("send-email-function", mail), host.descriptor("copy-parsed-text-function", copy));
        InMemoryIssue issue = host.jira.addIssue(project, task, "Deploy");
        // The copied text shows the server address, the recipient, the subject and the body with
        // its HTML tags removed.
        assertEquals("jira@example.com to bob@example.com: Hi / Done", run(host, ann, issue).getDescription());
        // Once the transition is over, the saved data is no longer in the issue's ephemeral store.
        assertEquals(null, EphemeralStoreAccesor.getEphemeralField(new GeneralizedField(62L), issue));
    }

    @Test
    public void transitionIssuesWithoutLinkTypesMovesEveryLinkedIssue() throws Exception {
        host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        host.jira.addLinkType("Relates", "relates to", "relates to", null);
        Project ops = host.jira.addProject("OPS", "Operations", ann);
        host.addWorkflow("Ops", ops, "Open", "Close", "Closed");
        // No issueLinkTypes value is given, so links of any type and in either direction count.
        InMemoryIssue issue = issueWith("transition-issues", "Release", "issueSelectionMode", "linkedIssues", "actionType", "transition",
                "transitionSelection", "Ops_X_X_11");
        InMemoryIssue blocked = host.jira.addIssue(ops, task, "Write notes");
        InMemoryIssue related = host.jira.addIssue(ops, task, "Plan");
        host.jira.link(issue, blocked, "Blocks");
        host.jira.link(related, issue, "Relates");
        run(host, ann, issue);
        // Both the issue this one blocks and the issue that relates to it end up Closed.
        assertTrue(await(5000, () -> host.jira.getIssueObject(blocked.getId()).getStatusObject().getName().equals("Closed")
                && host.jira.getIssueObject(related.getId()).getStatusObject().getName().equals("Closed")));
    }

    /** A configuration saved before projectCondition existed carries sameProject: "true" keeps to the current project. */
    @Test
    public void readLinkedIssuesHonoursTheLegacySameProjectKey() {
        Values.LinkType blocks = host.jira.addLinkType("Blocks", "is blocked by", "blocks", null);
        Project ops = host.jira.addProject("OPS", "Operations", ann);
        host.addWorkflow("Ops", ops, "Open", "Close", "Closed");
        Map<String, String> args = configure(host, "read-linked-issues-function", "outward_" + blocks.getId(), "on",
                "fieldsToBeSetData", "1, Description, 1, field, Field, 0, Summary, false, join, join");
        // projectCondition is removed and the older key sameProject is set instead, as a
        // configuration saved before projectCondition would carry.
        args.remove("projectCondition");
        args.put("sameProject", "true");
        workflow(host, project, "read-linked-issues-function", args);
        InMemoryIssue issue = host.jira.addIssue(project, task, "Release");
        host.jira.link(issue, host.jira.addIssue(project, task, "Mine"), "Blocks");
        host.jira.link(issue, host.jira.addIssue(ops, task, "Theirs"), "Blocks");
        // Only the linked issue in the current project is read; Theirs, in OPS, is left out.
        assertEquals("Mine", run(host, ann, issue).getDescription());
    }
}
