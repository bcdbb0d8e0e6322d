/*
 * Supplies the Velocity parameters for the input, edit and view pages of the validator form of the
 * parsed texts comparison, and converts submitted form values into stored descriptor arguments.
 * The edit page combines the input and view sets in that order. The three arguments
 * leftTextExpression, rightTextExpression and operator are written and read under matching keys.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ParsedTextsValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory {
    private static Logger log = Logger.getLogger(ParsedTextsValidatorFactory.class);

    public ParsedTextsValidatorFactory(PluginLicenseManager licenseManager) {
        super(licenseManager);
    }
    
    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // Only the common input parameters are set here; unlike the condition factory for the same
        // comparison, no generalizedFields list is added.
        getCommonParamsForInput(velocityParams);
    }
    
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input parameters first, then view parameters, so values read from the descriptor
        // override any default set for input.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        String leftTextExpression = (String) descriptor.getArgs().get("leftTextExpression");
        String rightTextExpression = (String) descriptor.getArgs().get("rightTextExpression");

        velocityParams.put("leftTextExpression", leftTextExpression);
        velocityParams.put("rightTextExpression", rightTextExpression);
        // The raw expression keeps generalized field ids; the second copy has them replaced by
        // names.
        velocityParams.put("leftParsedText", ParsingService.replaceGeneralizedFieldIdsWithNames(leftTextExpression, 4));
        velocityParams.put("rightParsedText", ParsingService.replaceGeneralizedFieldIdsWithNames(rightTextExpression, 4));
        velocityParams.put("operator", (String) descriptor.getArgs().get("operator"));
    }
    
    @SuppressWarnings("unchecked")
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        // Keys must match those read in getVelocityParamsForView so an edited validator shows its
        // saved values.
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("leftTextExpression", extractSingleParam(params,"leftTextExpression"));
        refinedParams.put("rightTextExpression", extractSingleParam(params,"rightTextExpression"));
        refinedParams.put("operator", extractSingleParam(params,"operator"));
        
        return refinedParams;
    }
}
