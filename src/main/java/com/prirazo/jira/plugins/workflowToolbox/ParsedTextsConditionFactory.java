/*
 * Builds the Velocity parameters for the input, edit and view pages of a workflow condition that
 * compares two text expressions with an operator, and turns submitted form values into the
 * descriptor arguments stored with the workflow. The edit page is built from the input set
 * followed by the view set, so it gets both the generalized field list and the saved values. The
 * arguments leftTextExpression, rightTextExpression and operator are written by
 * getDescriptorParams under the same keys that getVelocityParamsForView later reads back.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ParsedTextsConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {
    private static Logger log = Logger.getLogger(ParsedTextsConditionFactory.class);

    public ParsedTextsConditionFactory(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }
    
    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        // The collection from GeneralizedFieldManager is wrapped as unmodifiable, so templates can
        // read the field list but cannot add to or remove from it.
        velocityParams.put("generalizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));
    }
    
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input parameters go in first and view parameters second, so any key set by both ends up
        // holding the view value.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        String leftTextExpression = (String) descriptor.getArgs().get("leftTextExpression");
        String rightTextExpression = (String) descriptor.getArgs().get("rightTextExpression");

        velocityParams.put("leftTextExpression", leftTextExpression);
        velocityParams.put("rightTextExpression", rightTextExpression);
        // Each expression is exposed twice: raw, with generalized field ids as stored, and with
        // those ids replaced by names.
        velocityParams.put("leftParsedText", ParsingService.replaceGeneralizedFieldIdsWithNames(leftTextExpression, 4));
        velocityParams.put("rightParsedText", ParsingService.replaceGeneralizedFieldIdsWithNames(rightTextExpression, 4));
        velocityParams.put("operator", (String) descriptor.getArgs().get("operator"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // These keys must match the ones read in getVelocityParamsForView, or a saved condition
        // would show empty values when viewed or edited.
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("leftTextExpression", extractSingleParam(params,"leftTextExpression"));
        refinedParams.put("rightTextExpression", extractSingleParam(params,"rightTextExpression"));
        refinedParams.put("operator", extractSingleParam(params,"operator"));
        
        return refinedParams;
    }
}
