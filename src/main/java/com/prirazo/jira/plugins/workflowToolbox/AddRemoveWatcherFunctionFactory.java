/*
 * Builds the form data and the stored arguments for a workflow post-function that adds or removes
 * watchers taken from a field, a project role or a group. getDescriptorParams turns submitted form
 * values into the string arguments kept on the workflow descriptor, and getVelocityParamsForView
 * reads them back for display. getVelocityParamsForEdit combines the option lists from
 * getVelocityParamsForInput with those stored selections. In each path the common-parameter helper
 * inherited from AbstractPostfunctionFactory runs first, and the constructor registers conditional
 * execution as the one optional parameter this function offers.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddRemoveWatcherFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {
    private final ProjectRoleManager projectRoleManager;
    private final GroupManager groupManager;

    private static Logger log = Logger.getLogger(AddRemoveWatcherFunctionFactory.class);

    public AddRemoveWatcherFunctionFactory(ProjectRoleManager projectRoleManager, GroupManager groupManager, PluginLicenseManager licenseManager) {
        super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION }, licenseManager);
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
    }

    /**
     * Fills the option lists shown on the create form; getVelocityParamsForEdit reuses it, so
     * anything added here also appears when editing.
     */
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 1);

        // field types offered as watcher sources
        ArrayList<Integer> typesToKeep = new ArrayList<Integer>();
        // Only generalized fields whose type code is in this list are offered. The view falls back
        // to the first field of code 5, so that default must stay among these codes if the list
        // changes.
        typesToKeep.add(Integer.valueOf(5));
        typesToKeep.add(Integer.valueOf(18));
        typesToKeep.add(Integer.valueOf(19));
        typesToKeep.add(Integer.valueOf(20));

        Collection<GeneralizedField> allUserGeneralizedFields = GeneralizedFieldManager.getGeneralPurposeTextGeneralizedFieldsAndSelection(typesToKeep);
        // Each list is wrapped read-only, so the template cannot change the collections returned
        // by the managers.
        velocityParams.put("allUserGeneralizedFields", Collections.unmodifiableCollection(allUserGeneralizedFields));

        // project roles and groups
        Collection<ProjectRole> allProjectRoles = projectRoleManager.getProjectRoles();
        velocityParams.put("projectRoles", Collections.unmodifiableCollection(allProjectRoles));

        Collection<Group> allGroups = groupManager.getAllGroups();
        velocityParams.put("groups", Collections.unmodifiableCollection(allGroups));
    }


    /**
     * Input runs before view because both write into the same map. If the two common helpers ever
     * write the same key, the value written by the view, taken from the stored descriptor, is the
     * one that remains.
     */
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }


    /**
     * Reads the arguments saved by getDescriptorParams. A missing or empty selection is replaced
     * by a default, so the template gets an object to preselect: the first generalized field of
     * code 5, the first project role, or the first group.
     */
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;

        getCommonParamsForView(velocityParams, descriptor);

        String operationToDo = (String) descriptor.getArgs().get("operationToDo");
        velocityParams.put("operationToDo", operationToDo);

        String selectedUserGeneralizedFieldId = (String) descriptor.getArgs().get("selectedUserGeneralizedField");
        GeneralizedField user;
        // getDescriptorParams stores "" for the selections that do not belong to the chosen
        // operation, so for role and group operations this default branch is the usual path.
        if ((selectedUserGeneralizedFieldId == null) || selectedUserGeneralizedFieldId.equals("")) {
            user = (GeneralizedField) GeneralizedFieldManager.getGeneralizedFieldObjects(5).get(0);
        }
        else {
            user = new GeneralizedField(selectedUserGeneralizedFieldId);
        }
        velocityParams.put("selectedUserGeneralizedField", user);

        String selectedProjectRoleId = (String) descriptor.getArgs().get("selectedProjectRole");
        ProjectRole role;
        if ((selectedProjectRoleId != null) && (!selectedProjectRoleId.equals(""))) {
            // The stored role value is its numeric id as text. A non-numeric value makes
            // Long.valueOf throw NumberFormatException.
            role = projectRoleManager.getProjectRole(Long.valueOf(selectedProjectRoleId));
        }
        else {
            // Takes the first role in the collection's iteration order. With no roles defined,
            // indexing the empty array throws.
            role = (ProjectRole) projectRoleManager.getProjectRoles().toArray()[0];
        }
        velocityParams.put("selectedProjectRole", role);

        String selectedGroupName = (String) descriptor.getArgs().get("selectedGroup");
        Group group;
        if ((selectedGroupName != null) && (!selectedGroupName.equals(""))) {
            group = groupManager.getGroupObject(selectedGroupName);
        }
        else {
            // Takes the first group in the collection's iteration order. With no groups, indexing
            // the empty array throws.
            group = (Group) groupManager.getAllGroups().toArray()[0];
        }
        velocityParams.put("selectedGroup", group);
    }


    /**
     * Converts submitted form values into the string map stored on the descriptor. Only the
     * selection that matches operationToDo is read; the other two are saved as empty strings,
     * which the view treats as unset. For example, "add role" with role id 10002 stores
     * selectedProjectRole="10002" and empty field and group values.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        Map<String, String> refinedParams = getCommonDescriptorParams(params);

        String operationToDo = extractSingleParam(params, "operationToDo");

        String selectedUserGeneralizedFieldId = "";
        String selectedProjectRoleId = "";
        String selectedGroupName = "";
        if (operationToDo.equals("add field") || operationToDo.equals("remove field")) {
            selectedUserGeneralizedFieldId = extractSingleParam(params, "selectedUserGeneralizedField");
        }
        if (operationToDo.equals("add role") || operationToDo.equals("remove role")) {
            selectedProjectRoleId = extractSingleParam(params, "selectedProjectRole");
        }
        if (operationToDo.equals("add group") || operationToDo.equals("remove group")) {
            selectedGroupName = extractSingleParam(params, "selectedGroup");
        }

        refinedParams.put("operationToDo", operationToDo);
        refinedParams.put("selectedUserGeneralizedField", selectedUserGeneralizedFieldId);
        refinedParams.put("selectedProjectRole", selectedProjectRoleId);
        refinedParams.put("selectedGroup", selectedGroupName);

        return refinedParams;
    }
}
