package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements a factory for a validator that allows workflow transitions only if any of the specified issues
 * are in the specified condition.
 */
public class AnyIssueValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory {
    private static Logger log = Logger.getLogger(AnyIssueValidatorFactory.class);

    // Jira manager that gives access to the types of issues and statuses
    private final ConstantsManager constantsManager;

    /** Constructor.
     * 
     * @see AbstractValidatorFactory
     * @param constantsManager
     *  For retrieving issue-types and statuses
     */
    public AnyIssueValidatorFactory(ConstantsManager constantsManager, PluginLicenseManager licenseManager) {
        super(licenseManager);
        this.constantsManager = constantsManager;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Fill with the common parameters
        getCommonParamsForInput(velocityParams);

        // Get the types of issues and statuses
        Collection issueTypes = Collections.unmodifiableCollection(constantsManager.getAllIssueTypeObjects());
        // The template gets unmodifiable views, so it cannot change the manager's collections
        // through them.
        velocityParams.put("issueTypes", issueTypes);
        Collection statuses = Collections.unmodifiableCollection(constantsManager.getStatusObjects());
        velocityParams.put("statuses", statuses);

        // Set all the possible string fields
        Collection identitiesAndStrings = Collections.unmodifiableCollection(GeneralizedFieldManager.
                getGeneralPurposeTextGeneralizedFieldsAndSelection(null));
        velocityParams.put("stringGeneralizedFields", identitiesAndStrings);
        
        WorkflowToolbox.addMathParserFields(velocityParams, 0);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        // View runs after input, so for any key both set, the stored descriptor's value wins.
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {

        // Only a ValidatorDescriptor is accepted; any other descriptor fails here with
        // ClassCastException.
        ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;

        // Get the parameters from the parent class
        getCommonParamsForView(velocityParams, descriptor);

        // Get and set the issue types and statuses of the stored validator descriptor
        String commaSeparatedIssueTypesIds = (String) descriptor.getArgs().get("issueTypes");
        String commaSeparatedStatusesIds = (String) descriptor.getArgs().get("statuses");
        Collection<String> selectedIssueTypesIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedIssueTypesIds);
        Collection<String> selectedStatusesIds = WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedStatusesIds);
        List<IssueType> selectedIssueTypes = new LinkedList<>();
        List<Status> selectedStatuses = new LinkedList<>();
        // Selected objects keep the order of the stored comma-separated ids.
        for (String id : selectedIssueTypesIds) {
            IssueType type = constantsManager.getIssueTypeObject(id);
            // It is possible for an issue type to have been deleted from the JIRA backend
            // after having been selected previously. If that has happened, just leave
            // the identity out
            if (type != null)
                selectedIssueTypes.add(type);
        }
        for (String id : selectedStatusesIds) {
            Status status = constantsManager.getStatusObject(id);
            // It is possible for a status to have been deleted from the JIRA backend
            // after having been selected previously. If that has happened, just leave
            // the identity out
            if (status != null)
                selectedStatuses.add(status);
        }

        // Retrieve the field that stores the issue key
        String idFieldContainingIssueKey = (String) descriptor.getArgs().get("fieldContainingIssueKey");
        velocityParams.put("fieldContainingIssueKey", new GeneralizedField(idFieldContainingIssueKey));

        // Get and set the selected types of issues
        velocityParams.put("selectedIssueTypes", Collections.unmodifiableCollection(selectedIssueTypes));
        velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));

        // Get and set the project-conditions
        String projectCondition = (String) descriptor.getArgs().get("projectCondition");
        velocityParams.put("projectCondition", projectCondition);

        // Get and set the rest of the filtering parameters
        String restOfIssueTypesAreAllowed = (String) descriptor.getArgs().get("restOfIssueTypesAreAllowed");
        String restOfStatusesAreAllowed = (String) descriptor.getArgs().get("restOfStatusesAreAllowed");
        String minInc = (String) descriptor.getArgs().get("minInc");
        String maxInc = (String) descriptor.getArgs().get("maxInc");
        // Support backwards compatibility by setting default values if missing
        if (restOfIssueTypesAreAllowed == null)
            restOfIssueTypesAreAllowed = "false";
        if (restOfStatusesAreAllowed == null)
            restOfStatusesAreAllowed = "false";
        // These defaults match what getDescriptorParams stores, so old and new descriptors show
        // the same range and flags.
        if (minInc == null)
            minInc = "1";
        if (maxInc == null)
            maxInc = "9999";
        String restOfFieldValuesAreAllowed = (String) descriptor.getArgs().get("restOfFieldValuesAreAllowed");
        if (restOfFieldValuesAreAllowed == null)
            restOfFieldValuesAreAllowed = "false";
        
        // Numeric expression
        String expression = (String) descriptor.getArgs().get("expression");
        String expressionWithNames;
        // A missing or blank expression becomes "" in both keys. The template then always gets
        // non-null strings, and the parser is never called with empty input.
        if (expression == null || expression.trim().isEmpty()) {
            expressionWithNames = "";
            expression = "";
        } else {
            expressionWithNames = ParsingService.verifyExpressionWithoutHTML(0,
                    0, 2, expression, 1, 2);
        }
        
        velocityParams.put("expression", expression);
        velocityParams.put("expressionWithNames", expressionWithNames);

        velocityParams.put("restOfIssueTypesAreAllowed", restOfIssueTypesAreAllowed);
        velocityParams.put("restOfStatusesAreAllowed", restOfStatusesAreAllowed);
        velocityParams.put("minInc", minInc);
        velocityParams.put("maxInc", maxInc);
        
        velocityParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
    }

    /** Gets the parameters for the validator descriptor creation.
     * 
     * The values for the parameters include the identities of the selected issue types and statuses,
     * stored as comma-separated lists.
     * @return The parameters as a map, where the keys are the parameters names and the values their values.
     * 
     * @see AbstractValidatorFactory
     */
    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        // Get the keys (and the parameter names) in the parameters map
        Collection<String> paramIds = params.keySet();
        StringBuffer issueTypesIds = new StringBuffer();
        StringBuffer statusIds = new StringBuffer();
        String minInc;
        try {
            // If extractSingleParam throws IllegalArgumentException, "1" is stored.
            // getVelocityParamsForView applies the same default to descriptors without minInc, so
            // the two must change together.
            minInc = extractSingleParam(params, "minInc");
        } catch (IllegalArgumentException e) {
            minInc = "1";
        }
        String maxInc;
        try {
            // The fallback "9999" must stay equal to the default getVelocityParamsForView uses for
            // descriptors without maxInc.
            maxInc = extractSingleParam(params, "maxInc");
        } catch (IllegalArgumentException e) {
            maxInc = "9999";
        }
        // These checkbox flags start as "false" and become "true" only when their key is present.
        // The submitted value is never read.
        String restOfIssueTypesAreAllowed = "false";
        String restOfStatusesAreAllowed = "false";
        String restOfFieldValuesAreAllowed = "false";

        // Traverse the keys to get the selected issue types and statuses
        for (String element : paramIds) {
            // Form keys carry the selection in their names. Keys issueType_1 and issueType_3 build
            // "1,3," here, and "1,3" once the trailing comma is cut. The order follows the key
            // iteration of params, which a Map does not promise to match the form order.
            if (element.matches("^issueType_.*"))
                issueTypesIds.append(element.substring("issueType_".length(), element.length())
                        + ",");
            else if (element.matches("^status_.*")) {
                statusIds.append(element.substring("status_".length(), element.length()) + ",");
            } else if (element.equals("restOfIssueTypesAreAllowed"))
                restOfIssueTypesAreAllowed = "true";
            else if (element.equals("restOfStatusesAreAllowed"))
                restOfStatusesAreAllowed = "true";
            else if (element.equals("restOfFieldValuesAreAllowed"))
                restOfFieldValuesAreAllowed = "true";
        }

        // Remove the trailing commas
        String refinedIssueTypes = "";
        String refinedStatus = "";
        // With nothing selected the buffer is empty, and length() - 1 would be -1. The guard keeps
        // the stored value at "".
        if (issueTypesIds.length() > 0)
            refinedIssueTypes = issueTypesIds.substring(0, issueTypesIds.length() - 1);
        if (statusIds.length() > 0)
            refinedStatus = statusIds.substring(0, statusIds.length() - 1);

        // From here on, extractSingleParam has no fallback. An IllegalArgumentException for
        // fieldContainingIssueKey, projectCondition or expression leaves this method without a
        // result.
        refinedParams.put("issueTypes", refinedIssueTypes);
        refinedParams.put("statuses", refinedStatus);

        // Get the string field
        String idOfFieldContainingIssueKey = extractSingleParam(params, "fieldContainingIssueKey");
        refinedParams.put("fieldContainingIssueKey", idOfFieldContainingIssueKey);
        
        // Get the project condition
        String projectCondition = extractSingleParam(params, "projectCondition");
        refinedParams.put("projectCondition", projectCondition);

        refinedParams.put("minInc", minInc);
        refinedParams.put("maxInc", maxInc);
        refinedParams.put("restOfIssueTypesAreAllowed", restOfIssueTypesAreAllowed);
        refinedParams.put("restOfStatusesAreAllowed", restOfStatusesAreAllowed);
        refinedParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
        
        // Get the expression
        String expression = extractSingleParam(params, "expression");
        refinedParams.put("expression", expression);
        
        return refinedParams;
    }
}
