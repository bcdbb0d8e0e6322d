/*
 * Supplies the configuration screens and stored arguments for the select list post-function. The
 * input screen lists fields of two numeric type codes along with the common and math parser
 * parameters. The view screen reads back stored arguments with the defaults execute applies, and
 * the edit screen merges both. getDescriptorParams turns the submitted form into the string map
 * execute reads. Unlike the cascading factory, it stores no level and no first-level field.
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
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public class AddOptionToSelectListFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory
{			
	public AddOptionToSelectListFunctionFactory(PluginLicenseManager licenseManager) 
	{
		// Only the conditional-execution optional parameter is enabled, passed to the base class
		// with the license manager.
		super(new OptionalParameter[]{OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		getCommonParamsForInput(velocityParams);
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
		
		// Both type codes go into one list so that a single lookup returns fields of either kind.
		ArrayList<Integer> fieldTypes = new ArrayList<Integer>();
		fieldTypes.add(6);
		fieldTypes.add(13);		
		ArrayList<GeneralizedField> selectFields = GeneralizedFieldManager.getGeneralizedFieldObjects(fieldTypes);
		
		velocityParams.put("selectFields", Collections.unmodifiableCollection(selectFields));
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		// Input parameters are added before the view parameters, so the edit screen shows both the
		// choices and the stored selections.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);	
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{
		FunctionDescriptor descriptor = (FunctionDescriptor)abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		
		
		String sortOptions = (String)descriptor.getArgs().get("sortOptions");
		if(sortOptions == null)
		{
			sortOptions = "false";
		}
		
		String behavior = (String)descriptor.getArgs().get("behavior"); 
		if(behavior == null)
		{
			// The behavior constants come from the cascading factory, so both post-functions share
			// the same stored values and default.
			behavior = AddOptionToCascadingSelectFunctionFactory.BEHAVIOR_1_DO_NOTHING;
		}	
		
		GeneralizedField selectedTargetCustomField;
		
		String selectedTargetCustomFieldId = (String)descriptor.getArgs().get("selectedTargetCustomField");
		// An empty stored id, written by getDescriptorParams when no target was submitted, gives
		// the template null.
		if(selectedTargetCustomFieldId.isEmpty() == true)
		{
			selectedTargetCustomField = null;
		}
		else
		{
			selectedTargetCustomField = new GeneralizedField(selectedTargetCustomFieldId);
		}
				
		velocityParams.put("selectedSourceCustomField", new GeneralizedField((String)descriptor.getArgs().get("selectedSourceCustomField")));
		velocityParams.put("selectedTargetCustomField", selectedTargetCustomField);
		velocityParams.put("sortOptions", sortOptions);
		velocityParams.put("behavior", behavior);
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params)
	{		
		Map<String, String> refinedParams = getCommonDescriptorParams(params);
								
		
		Collection<String> paramIds = params.keySet();
		String sortOptions = "false";
		// Only the presence of the sortOptions key matters: any value stores "true", and an absent
		// key stores "false".
		for(String element:paramIds)
		{
			if(element.equals("sortOptions") == true)
			{
				sortOptions = "true";
			}
		}
		
		String selectedTargetCustomField;
		// A missing target field is stored as an empty string, while source field and behavior are
		// read without a catch and abort the save if extractSingleParam throws.
		try
		{
			selectedTargetCustomField = extractSingleParam(params, "selectedTargetCustomField");
		}
		catch(IllegalArgumentException e)
		{
			selectedTargetCustomField = "";
		}
		
		refinedParams.put("selectedSourceCustomField", extractSingleParam(params, "selectedSourceCustomField"));
		refinedParams.put("selectedTargetCustomField", selectedTargetCustomField);
		refinedParams.put("behavior", extractSingleParam(params, "behavior"));
		refinedParams.put("sortOptions", sortOptions);
		
		return refinedParams;
	}
}
