/*
 * Supplies Velocity parameters for the math-expression validator's configuration screens and
 * collects its descriptor arguments. The input screen gets the common fields plus the math parser
 * fields. The view screen reads the stored expression, rebuilding it from the legacy formula1,
 * operator and formula2 arguments when it is absent, and adds a display form produced by
 * ParsingService. The edit screen runs input and then view. The class mirrors the condition
 * factory except for the last argument passed when verifying the expression.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MathExpressionsValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory{
	private static Logger log = Logger.getLogger(MathExpressionsValidatorFactory.class);

	public MathExpressionsValidatorFactory(PluginLicenseManager licenseManager){
		super(licenseManager);
	}
	
	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		getCommonParamsForInput(velocityParams);
		WorkflowToolbox.addMathParserFields(velocityParams, 0);
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		getVelocityParamsForInput(velocityParams);
		// Running view last lets the saved expression fill the edit form and overwrite any value
		// that input set under the same key.
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams,	AbstractDescriptor abstractDescriptor) {
		ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
		
		String expression = (String) descriptor.getArgs().get("expression");
		if(expression == null){
			String formula1 = (String) descriptor.getArgs().get("formula1");
			String formula2 = (String) descriptor.getArgs().get("formula2");
			String operator = (String) descriptor.getArgs().get("operator");
			// A missing legacy key is concatenated as the text null; for example, formula1 "a"
			// alone gives "a null null".
			expression = formula1 + " " + operator + " " + formula2;
		}		
		String expressionWithNames = ParsingService.verifyExpressionWithoutHTML(expression, 1, 2);
		velocityParams.put("expression", expression);
		velocityParams.put("expressionWithNames", expressionWithNames);
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		// Only the expression is added to the common arguments; the legacy keys are not written
		// back.
		refinedParams.put("expression", extractSingleParam(params, "expression"));
		return refinedParams;
	}

}
