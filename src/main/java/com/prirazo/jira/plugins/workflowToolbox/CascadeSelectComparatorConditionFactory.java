/*
 * Prepares the Velocity parameters for the input, edit and view screens of the cascade comparison
 * condition and stores its four settings as descriptor args. The input step offers every
 * generalized field plus a second list limited to three field type codes. The view step reads the
 * stored field, level, operator and literal back from the descriptor. The edit step runs input and
 * then view on one map, so the lists and the stored choices sit together.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CascadeSelectComparatorConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {

    public CascadeSelectComparatorConditionFactory(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);

        ArrayList<GeneralizedField> generalizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects();

        ArrayList<Integer> fieldTypes = new ArrayList<Integer>();
        // Only fields of these type codes go into the list offered under indexableFields.
        fieldTypes.add(7);
        fieldTypes.add(24);
        fieldTypes.add(8);
 
        ArrayList<GeneralizedField> indexableFields = GeneralizedFieldManager.getGeneralizedFieldObjects(fieldTypes);

        // Both lists reach the template as read-only views.
        velocityParams.put("generalizedFields", Collections.unmodifiableCollection(generalizedFields));
        velocityParams.put("indexableFields", Collections.unmodifiableCollection(indexableFields));
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {

        final ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        String literalValue = (String) descriptor.getArgs().get("literalValue");

        // The stored field id is wrapped in a GeneralizedField, so the template gets an object
        // rather than the raw id.
        velocityParams.put("selectedCustomField", new GeneralizedField((String) descriptor.getArgs().get("selectedCustomField")));
        velocityParams.put("selectedLevel", (String) descriptor.getArgs().get("selectedLevel"));
        velocityParams.put("selectedOperator", (String) descriptor.getArgs().get("selectedOperator"));
        velocityParams.put("literalValue", literalValue);
        // The raw literal is kept for editing, while parsed_literalValue shows it with field ids
        // replaced through mode 4 of replaceGeneralizedFieldIdsWithNames.
        velocityParams.put("parsed_literalValue", ParsingService.replaceGeneralizedFieldIdsWithNames(literalValue, 4));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {

        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        // These keys must match the ones CascadeSelectComparatorCondition reads from args, and the
        // level and operator values must be labels it accepts, or it throws at run time.
        refinedParams.put("selectedCustomField", extractSingleParam(params, "selectedCustomField"));
        refinedParams.put("selectedLevel", extractSingleParam(params, "selectedLevel"));
        refinedParams.put("selectedOperator", extractSingleParam(params, "selectedOperator"));
        refinedParams.put("literalValue", extractSingleParam(params, "literalValue"));

        return refinedParams;
    }
}
