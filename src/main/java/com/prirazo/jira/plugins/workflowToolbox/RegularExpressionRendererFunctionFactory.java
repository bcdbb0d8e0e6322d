/*
 * Builds the Velocity parameters for adding, editing and viewing the regular-expression
 * post-function, and converts the submitted form into its stored arguments. getDescriptorParams
 * saves targetGeneralizedField, substitutorGeneralizedField and regularExpression.
 * RegularExpressionRendererFunction.execute reads them, and getVelocityParamsForView shows them
 * back. Edit runs input and then view, so the form holds both the lists and the saved values.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RegularExpressionRendererFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

	private static Logger log = Logger.getLogger(RegularExpressionRendererFunctionFactory.class);
	
	public RegularExpressionRendererFunctionFactory(PluginLicenseManager licenseManager) {
		super(new OptionalParameter[]{OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
	}

	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    	getCommonParamsForInput(velocityParams);
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
        // Copies whatever value is under allGeneralizedFields once the two calls above have run;
        // if neither call set it, null is stored.
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        // The writable list goes under modifiableGeneralizedFields here, while the two
        // read-property factories use writableGeneralizedFields.
        velocityParams.put("modifiableGeneralizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getWritableGeneralizedFieldObjects()));
	}
	
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}
	
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// Casts without a check, so a descriptor of another subtype throws ClassCastException.
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
    	getCommonParamsForView(velocityParams, descriptor);

    	velocityParams.put("targetGeneralizedField", new GeneralizedField((String)descriptor.getArgs().get("targetGeneralizedField")));
    	velocityParams.put("substitutorGeneralizedField", new GeneralizedField((String)descriptor.getArgs().get("substitutorGeneralizedField")));
    	// The raw expression is kept for editing, and parsedRegularExpression holds a copy with
    	// field ids replaced by names for display.
    	velocityParams.put("regularExpression", descriptor.getArgs().get("regularExpression"));
    	velocityParams.put("parsedRegularExpression", ParsingService.replaceGeneralizedFieldIdsWithNames((String)descriptor.getArgs().get("regularExpression"), 4));
	}

	/**
	 * These keys must match the names that execute and the view step read.
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		refinedParams.put("targetGeneralizedField", extractSingleParam(params, "targetGeneralizedField"));
		refinedParams.put("substitutorGeneralizedField", extractSingleParam(params, "substitutorGeneralizedField"));
		refinedParams.put("regularExpression", extractSingleParam(params, "regularExpression"));
		return refinedParams;
	}
}
