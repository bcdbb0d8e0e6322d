/*
 * Provides the configuration screens for copying parsed text into a field. Input offers every
 * field for use in the text and only writable fields as targets. View reads the stored mode, text
 * and target and builds a readable version of the text for display, and edit runs input then view.
 * getDescriptorParams stores the form's target, text and parsing mode.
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

/**
 * Represents de Post-Function that sets the value of a specific field
 */
public class CopyParsedTextFunctionFactory extends AbstractPostfunctionFactory
		implements WorkflowPluginFunctionFactory {

	private static Logger log = Logger.getLogger(CopyParsedTextFunctionFactory.class);

	public CopyParsedTextFunctionFactory(PluginLicenseManager licenseManager) {
		// Offers conditional execution, run-as and don't-overwrite as optional parameters.
		super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS,
				OptionalParameter.DONT_OVERWRITE }, licenseManager);
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		this.getCommonParamsForInput(velocityParams);

		// Add advanced math parser support 
		WorkflowToolbox.addMathParserFields(velocityParams, 0);

		// Reuses whatever the earlier calls on this map stored under allGeneralizedFields, so this
		// line must stay after them.
		velocityParams.put("generalizedFields",
				velocityParams.get("allGeneralizedFields"));
		velocityParams.put("targetGeneralizedFields", Collections
				.unmodifiableCollection(GeneralizedFieldManager.getWritableGeneralizedFieldObjects()));
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams,
			AbstractDescriptor descriptor) {
		this.getVelocityParamsForInput(velocityParams);
		this.getVelocityParamsForView(velocityParams, descriptor);

	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams,
			AbstractDescriptor abstractDescriptor) {
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		this.getCommonParamsForView(velocityParams, descriptor);

		// Parsing mode for advanced expressions
		String parsingMode = (String) descriptor.getArgs().get("parsingMode");

		// Mirrors the function's default so that old descriptors display as they run.
		if (parsingMode == null) {
			parsingMode = "basic"; // Default when not configured
		}

		// Text to parse
		String textToParse = (String) descriptor.getArgs().get("textToParse");
		String textToParseWithNames;
		// Basic text only has its field ids replaced with names. Advanced text goes through
		// expression verification, and an unknown mode shows a fixed error message in place of the
		// text.
		if (parsingMode.equals("basic")) {
			textToParseWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(textToParse, 4);
		} else if (parsingMode.equals("advanced")) {
			textToParseWithNames = ParsingService.verifyExpressionWithoutHTML(textToParse, 3, 3);
		} else {
			textToParseWithNames = "*** ERROR IN PARAMETER \"parsingMode\". PLEASE NOTIFY THE BUG TO JIRA WORKFLOW TOOLBOX VENDOR: support@vendor.example";
		}

		// Selected field to write
		GeneralizedField selectedTargetGeneralizedField = new GeneralizedField(
				(String) descriptor.getArgs().get("selectedTargetGeneralizedField"));
		velocityParams.put("selectedTargetGeneralizedField", selectedTargetGeneralizedField);

		// Both the raw text and the readable version are stored, so the edit form can keep the raw
		// text while the view shows field names.
		velocityParams.put("parsingMode", parsingMode);
		velocityParams.put("textToParse", textToParse);
		velocityParams.put("textToParseWithNames", textToParseWithNames);
	}

	/**
	 * Stores the three values under the same keys that the function's execute and the view read
	 * back.
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = this.getCommonDescriptorParams(params);
		refinedParams.put("selectedTargetGeneralizedField",
				this.extractSingleParam(params, "selectedTargetGeneralizedField"));
		refinedParams.put("textToParse", this.extractSingleParam(params, "textToParse"));
		refinedParams.put("parsingMode", this.extractSingleParam(params, "parsingMode"));
		return refinedParams;
	}
}
