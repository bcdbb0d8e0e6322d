// Stand-in for Jira (Jira cannot be had here): see README, "The Jira stand-in".
package standin;

import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A Jira workflow over an osworkflow descriptor. As in Jira, each step names its status in the meta
 * attribute "jira.status.id"; a step without it is linked to the status named like the step.
 */
public class InMemoryWorkflow implements JiraWorkflow {

    final String name;
    final WorkflowDescriptor descriptor;

    InMemoryWorkflow(String name, WorkflowDescriptor descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public WorkflowDescriptor getDescriptor() {
        return descriptor;
    }

    /** Initial, global, common and step actions, each once (Jira's order). */
    @SuppressWarnings("unchecked")
    public Collection<ActionDescriptor> getAllActions() {
        Map<Integer, ActionDescriptor> actions = new LinkedHashMap<Integer, ActionDescriptor>();
        for (ActionDescriptor a : (List<ActionDescriptor>) descriptor.getInitialActions()) {
            actions.put(a.getId(), a);
        }
        for (ActionDescriptor a : (List<ActionDescriptor>) descriptor.getGlobalActions()) {
            actions.put(a.getId(), a);
        }
        for (ActionDescriptor a : (Collection<ActionDescriptor>) descriptor.getCommonActions().values()) {
            actions.put(a.getId(), a);
        }
        for (StepDescriptor s : (List<StepDescriptor>) descriptor.getSteps()) {
            for (ActionDescriptor a : (List<ActionDescriptor>) s.getActions()) {
                if (!actions.containsKey(a.getId())) {
                    actions.put(a.getId(), a);
                }
            }
        }
        return new ArrayList<ActionDescriptor>(actions.values());
    }

    public boolean isGlobalAction(ActionDescriptor action) {
        for (Object a : descriptor.getGlobalActions()) {
            if (((ActionDescriptor) a).getId() == action.getId()) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public StepDescriptor getLinkedStep(Status status) {
        for (StepDescriptor s : (List<StepDescriptor>) descriptor.getSteps()) {
            Status linked = getLinkedStatusObject(s);
            if (linked != null && status != null && linked.getId().equals(status.getId())) {
                return s;
            }
        }
        return null;
    }

    public Status getLinkedStatusObject(StepDescriptor step) {
        if (step == null) {
            return null;
        }
        Object statusId = step.getMetaAttributes().get("jira.status.id");
        InMemoryJira jira = InMemoryJira.jira();
        // A step without jira.status.id falls back here to the status named like the step; Jira
        // reads only the meta attribute and gives no linked status when it is missing.
        return statusId != null ? jira.getStatusObject(statusId.toString().trim()) : jira.getStatusByName(step.getName());
    }

    @SuppressWarnings("unchecked")
    public List<Status> getLinkedStatusObjects() {
        List<Status> out = new ArrayList<Status>();
        for (StepDescriptor s : (List<StepDescriptor>) descriptor.getSteps()) {
            Status st = getLinkedStatusObject(s);
            if (st != null && !out.contains(st)) {
                out.add(st);
            }
        }
        return out;
    }

    /** The action with this id that the issue may take from the given step (step, common or global action). */
    ActionDescriptor getAvailableAction(StepDescriptor step, int actionId) {
        if (step != null) {
            for (Object a : step.getActions()) {
                if (((ActionDescriptor) a).getId() == actionId) {
                    return (ActionDescriptor) a;
                }
            }
        }
        for (Object a : descriptor.getGlobalActions()) {
            if (((ActionDescriptor) a).getId() == actionId) {
                return (ActionDescriptor) a;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
