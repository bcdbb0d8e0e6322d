/*
 * Supplies the configuration screens of a workflow post-function with the project roles, the
 * groups and a JQL query, and turns the submitted form back into the string arguments stored on
 * the workflow descriptor. The edit screen runs the input step and then the view step on one map,
 * so the lists of roles and groups sit next to the stored choices. The view step reads the stored
 * role id, assignment type, JQL query and group from the descriptor args. getDescriptorParams
 * writes those same keys, keeping a query only for the two fewer-assigned-issues types and a group
 * only for the two round-robin types.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AssignToProjectRoleFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

    /**
     * Fixed message used when the parser throws an IllegalArgumentException, which, unlike
     * JqlParseException, carries no localized parse message.
     */
    private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";

    private final ProjectRoleManager projectRoleManager;
    private final JqlQueryParser parser;
    private final GroupManager groupManager;

    public  AssignToProjectRoleFactory(
            ProjectRoleManager projectRoleManager,
            JqlQueryParser parser,
            GroupManager groupManager,
            PluginLicenseManager licenseManager) {

        // Conditional execution and run-as are the only shared optional parameters passed to the
        // base factory for this post-function.
        super(new OptionalParameter[]{OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS},
                licenseManager);

        this.parser = parser;
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 1);
        // The template reads the field list under generalizedFields, so the list that the
        // preceding calls stored under allGeneralizedFields is copied to that key.
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        // The template gets read-only views of the roles and groups.
        velocityParams.put("projectRoles", Collections.unmodifiableCollection(projectRoleManager.getProjectRoles()));
        velocityParams.put("groups", Collections.unmodifiableCollection(groupManager.getAllGroups()));
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input params go in first so the view step adds the stored selections to the same map; a
        // key set by both steps keeps the view value.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }


    @Override
    protected void getVelocityParamsForView(Map<String,Object> velocityParams, AbstractDescriptor abstractDescriptor) {

        final FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        String selectedProjectRoleId = (String) descriptor.getArgs().get("selectedProjectRole");
        String typeOfAssignment = (String) descriptor.getArgs().get("typeOfAssignment");

        String jqlQueryWithNames;
        String jqlQueryWithLiterals;
        String parseError = "";

        String jqlQuery = (String) descriptor.getArgs().get("jqlQuery");

        // A descriptor saved without a query gets empty strings for all three query params, and no
        // parse check runs, so parseError stays empty.
        if (jqlQuery == null) {
            jqlQuery = "";
            jqlQueryWithNames = "";
            jqlQueryWithLiterals = "";
        } else {
            // Two renderings of the stored query, from modes 3 and 4 of
            // replaceGeneralizedFieldIdsWithNames: only the literal form is parsed below, while
            // both are handed to the template.
            jqlQueryWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 3);
            jqlQueryWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 4);
            // check that JQL query parses properly
            if (!StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQuery)) {
                // A parse failure only sets a message for the screen; it never stops the view from
                // rendering.
                try {
                    parser.parseQuery(jqlQueryWithLiterals);
                } catch (JqlParseException e) {
                    I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                    JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
                    // The message is localized with the i18n helper of the current user from the
                    // authentication context.
                    parseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);
                } catch (IllegalArgumentException e) {
                    parseError = IllegalArgumentParseError;
                }
            }
        }

        velocityParams.put("jqlQuery", jqlQuery);
        velocityParams.put("jqlQueryWithNames", jqlQueryWithNames);
        velocityParams.put("jqlQueryWithLiterals", jqlQueryWithLiterals);
        velocityParams.put("parseError", parseError);

        String selectedGroupName = (String) descriptor.getArgs().get("selectedGroup");
        Group selectedGroup;
        if (selectedGroupName != null && !selectedGroupName.isEmpty()) {
            selectedGroup = groupManager.getGroup(selectedGroupName);
        } else {
            // if no group is selected, the first one is chosen
            selectedGroup = groupManager.getAllGroups().iterator().next();
        }

        // The template receives the Group object itself, not its name.
        velocityParams.put("selectedGroup", selectedGroup);
        // The role id is stored as a string, so it is turned into a Long to look up the
        // ProjectRole object for the template.
        velocityParams.put("selectedProjectRole", projectRoleManager.getProjectRole(Long.valueOf(selectedProjectRoleId)));
        velocityParams.put("typeOfAssignment", typeOfAssignment);
    }


    @SuppressWarnings("rawtypes")
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {

        // Create a map and add the selectedProjectRole, (ProjectRole chosen)
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        refinedParams.put("selectedProjectRole", extractSingleParam(params,"selectedProjectRole"));

        String typeOfAssignment = extractSingleParam(params, "typeOfAssignment");
        refinedParams.put("typeOfAssignment", typeOfAssignment);


        String jqlQuery ="";
        // Only the two fewer-assigned-issues types keep the submitted query, trimmed; every other
        // type stores an empty query, so a query left over from an earlier type is not saved.
        if (typeOfAssignment.equals("userWithFewerAssignedIssues") ||
            typeOfAssignment.equals("userWithFewerAssignedIssuesIfCurrentAssigneeNotInRole")) {
            jqlQuery = extractSingleParam(params, "jqlQuery").trim();
        }
	refinedParams.put("jqlQuery", jqlQuery);

        String selectedGroup ="";
        // The group follows the same rule: only the round-robin types keep it, trimmed, and every
        // other type stores an empty name, which the view step then replaces with the first group.
        if (typeOfAssignment.equals("roundRobin") ||
            typeOfAssignment.equals("roundRobinIfCurrentAssigneeNotInRole")) {
            selectedGroup = extractSingleParam(params, "selectedGroup").trim();
        }

        refinedParams.put("selectedGroup", selectedGroup);

        return refinedParams;

    }

}
