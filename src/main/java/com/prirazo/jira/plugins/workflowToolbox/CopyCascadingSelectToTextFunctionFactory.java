/*
 * Provides the configuration screens for copying a cascading select value into a text field. The
 * input screen offers indexable fields as sources and writable fields as targets. The view screen
 * rebuilds the saved source, target and level from the descriptor arguments, and edit shows both.
 * getDescriptorParams stores the submitted choices, with an empty string when no source was
 * submitted, and the view turns that empty string back into no selection.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents de Post-Function that sets the value of a specific field
 */
public class CopyCascadingSelectToTextFunctionFactory extends AbstractPostfunctionFactory
		implements WorkflowPluginFunctionFactory {
	private static Logger log = Logger.getLogger(CopyCascadingSelectToTextFunctionFactory.class);

	public CopyCascadingSelectToTextFunctionFactory(PluginLicenseManager licenseManager) {
		// Only conditional execution is offered as an optional parameter for this function.
		super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION }, licenseManager);
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		this.getCommonParamsForInput(velocityParams);

		// Add advanced math parser support 
		WorkflowToolbox.addMathParserFields(velocityParams, 1);

		// Init source, target and level options
		ArrayList<GeneralizedField> sourceCustomFields = GeneralizedFieldManager.getIndexableGeneralizedFieldObjects();
		ArrayList<GeneralizedField> targetCustomFields = GeneralizedFieldManager.getWritableGeneralizedFieldObjects();
		// Sources are limited to indexable fields because the function reads them level by level
		// with indexed lookups; targets are limited to writable fields because it sets their
		// value.
		velocityParams.put("sourceCustomFields", Collections.unmodifiableCollection(sourceCustomFields));
		velocityParams.put("targetCustomFields", Collections.unmodifiableCollection(targetCustomFields));
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams,
			AbstractDescriptor descriptor) {
		// Input runs first so the edit form has its option lists, then view adds the saved
		// selections.
		this.getVelocityParamsForInput(velocityParams);
		this.getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams,
			AbstractDescriptor abstractDescriptor) {
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		this.getCommonParamsForView(velocityParams, descriptor);
		
		// Populate current configuration
		String selectedSourceCustomFieldId = (String) descriptor.getArgs().get("selectedSourceCustomField");
		GeneralizedField selectedSourceCustomField;
		// An empty stored id means no source was chosen, and the template receives null instead of
		// a field object.
		if (!selectedSourceCustomFieldId.isEmpty()) {
			selectedSourceCustomField = new GeneralizedField(selectedSourceCustomFieldId);
		} else {
			selectedSourceCustomField = null;
		}
		velocityParams.put("selectedSourceCustomField", selectedSourceCustomField);
		// The level string is passed through unchanged; the function itself only accepts "first
		// level", "second level" or "both levels".
		String selectedLevel = (String) descriptor.getArgs().get("selectedLevel");
		velocityParams.put("selectedLevel", selectedLevel);
		GeneralizedField selectedTargetCustomField = new GeneralizedField(
				(String) descriptor.getArgs().get("selectedTargetCustomField"));
		velocityParams.put("selectedTargetCustomField", selectedTargetCustomField);
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = this.getCommonDescriptorParams(params);
		String selectedSourceCustomField;
		// If the source parameter cannot be extracted as a single value, an empty string is
		// stored. The view later renders that empty string as no selected source.
		try {
			selectedSourceCustomField = this.extractSingleParam(params, "selectedSourceCustomField");
		} catch (IllegalArgumentException e) {
			selectedSourceCustomField = "";
		}
		refinedParams.put("selectedSourceCustomField", selectedSourceCustomField);
		refinedParams.put("selectedTargetCustomField", this.extractSingleParam(params, "selectedTargetCustomField"));
		refinedParams.put("selectedLevel", this.extractSingleParam(params, "selectedLevel"));
		return refinedParams;
	}
}
