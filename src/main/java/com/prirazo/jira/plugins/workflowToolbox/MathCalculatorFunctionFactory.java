package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * {@link WorkflowPluginFunctionFactory} implementation of MathCalculatorFunctionFactory
 */
public class MathCalculatorFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {
	private static Logger log = Logger.getLogger(MathCalculatorFunctionFactory.class);

	public MathCalculatorFunctionFactory(PluginLicenseManager licenseManager) {
		// This enables conditional execution, run-as and don't-overwrite as optional settings. The
		// function's execute method checks don't-overwrite before it computes anything.
		super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS, OptionalParameter.DONT_OVERWRITE }, licenseManager);
	}

	// Called on "Input Parameters" workflow designer life cycle
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		getCommonParamsForInput(velocityParams);

		// Add generalizedField list into velocity parameters
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
	}

	// Called on "Edit Parameters" workflow designer life cycle
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// The input lists are added first. The view then adds the stored target field and formula.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	// Called on "View" workflow designer life cycle
	@Override
	@SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);

		// Get value from descriptor and give it to velocityParams to display
		velocityParams.put("selectedTargetGeneralizedField", new GeneralizedField((String) descriptor.getArgs().get(("selectedTargetGeneralizedField"))));

		// Do stuff for the formula field
		final String formula = (String) descriptor.getArgs().get("formula");
		// The raw formula is kept for editing, and the version with names is for display.
		velocityParams.put("formula", formula);
		String formulaWithNames = ParsingService.verifyExpressionWithoutHTML(formula, 2, 3);
		velocityParams.put("formulaWithNames", formulaWithNames);
	}

	// Retrieves the submitted form values from the "params" map and builds
	// the descriptor parameters from them.
	@Override
	@SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

		// Both values are required and stored as submitted, with no transform. Execute reads them
		// under these same keys.
		refinedParams.put("selectedTargetGeneralizedField", extractSingleParam(params, "selectedTargetGeneralizedField"));
		refinedParams.put("formula", extractSingleParam(params, "formula"));

		return refinedParams;
	}
}
