/*
 * Checks that JiraHost builds every module of the plug-in descriptor and can run a sample
 * transition from start to finish.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService.IssueResult;
import com.atlassian.jira.issue.Issue;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class JiraHostTest {

    /** Loading fails, naming each module, when one of its classes cannot be created with the components it asks for. */
    @Test
    public void createsEveryModuleOfTheDescriptor() throws Exception {
        JiraHost host = new JiraHost();
        Map<String, Integer> kinds = new HashMap<String, Integer>();
        for (JiraHost.Module m : host.modules.values()) {
            // All kinds starting with workflow- are counted together under one workflow key.
            String kind = m.kind.startsWith("workflow-") ? "workflow" : m.kind;
            kinds.put(kind, kinds.containsKey(kind) ? kinds.get(kind) + 1 : 1);
        }
        // A TreeMap sorts the keys, so the string does not depend on HashMap order.
        assertEquals("{component=1, customfield-type=3, jql-function=3, rest=1, webwork1 action=4, workflow=58}",
                new TreeMap<String, Integer>(kinds).toString());
        // The listener module's instance must also be registered with the in-memory Jira.
        assertTrue(host.jira.listeners.contains(host.module("end-of-transition-event-listener").instance));
    }

    @Test
    public void runsTheSampleTransition() throws Exception {
        JiraHost host = new JiraHost();
        IssueResult result = host.runSample("Fix the login page");
        // The error collection is the failure message, showing why a rejected transition failed.
        assertTrue(result.getErrorCollection().toString(), result.isValid());
        Issue issue = host.jira.getIssueObject("PRJ-1");
        assertEquals("In Progress", issue.getStatusObject().getName());
        // Besides moving the status, the run leaves a description naming the issue key and the
        // acting user.
        assertEquals("PRJ-1 started by Ada Admin", ((InMemoryIssue) issue).getDescription());
    }
}
