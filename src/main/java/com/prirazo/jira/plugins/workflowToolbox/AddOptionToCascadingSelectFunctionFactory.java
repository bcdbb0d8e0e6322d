/*
 * Builds the configuration screens and the stored arguments for the cascading select
 * post-function. The input screen gets the common parameters, the math parser fields and the
 * candidate cascading select fields. The view screen reads back the stored arguments with the same
 * defaults execute applies and wraps field ids in GeneralizedField objects for the templates, and
 * the edit screen combines input and view. getDescriptorParams turns the submitted form into the
 * string map that execute later reads by the same keys.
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

import org.apache.log4j.Logger;

public class AddOptionToCascadingSelectFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory
{
	private static Logger log = Logger.getLogger(AddOptionToCascadingSelectFunctionFactory.class);
	/**
	 * Values stored under "level"; execute throws on any other value, so changing these strings
	 * leaves already stored arguments matching neither branch.
	 */
	static final public String ROOT_OPTION = "root";
	static final public String CHILD_OPTION = "child";
	
	/**
	 * Values stored under "behavior", shared with the select list post-function and its factory.
	 * An unrecognised string still adds an option when no match exists and does nothing otherwise.
	 */
	static final public String BEHAVIOR_1_DO_NOTHING = "do_nothing";
	static final public String BEHAVIOR_2_ENABLE_IF_DISABLED = "enable_if_disabled";
	static final public String BEHAVIOR_3_DUPLICATE_IF_DISABLED = "duplicate_if_disabled";
	static final public String BEHAVIOR_4_DUPLICATE = "duplicate";
	static final public String BEHAVIOR_5_DISABLE = "disable";
		
	public AddOptionToCascadingSelectFunctionFactory(PluginLicenseManager licenseManager) 
	{
		// Only the conditional-execution optional parameter is enabled; the base class receives it
		// together with the license manager.
		super(new OptionalParameter[]{OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		getCommonParamsForInput(velocityParams);
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
		
		ArrayList<GeneralizedField> cascadingSelectFields = GeneralizedFieldManager.getGeneralizedFieldObjects(7);
		// removeParentFields filters the candidate list before it is passed to the template as a
		// read-only collection.
		cascadingSelectFields = GeneralizedFieldManager.removeParentFields(cascadingSelectFields);
		velocityParams.put("cascadingSelectFields", Collections.unmodifiableCollection(cascadingSelectFields));	
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		// Input parameters come first and the view parameters after them, so the edit screen has
		// both the selectable fields and the stored choices.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{
		FunctionDescriptor descriptor = (FunctionDescriptor)abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		
		String level = (String)descriptor.getArgs().get("level");
		if(level == null)
		{
			level = CHILD_OPTION;
		}
		
		String selectedTargetFirstLevelId = (String)descriptor.getArgs().get("selectedTargetFirstLevel");
		GeneralizedField selectedTargetFirstLevel = null;
		// The first-level field is wrapped only at child level; at root level the template
		// receives null.
		if(level.equals(CHILD_OPTION) == true)
		{
			selectedTargetFirstLevel = new GeneralizedField(selectedTargetFirstLevelId);
		}
		
		String sortOptions = (String)descriptor.getArgs().get("sortOptions");
		if(sortOptions == null)
		{
			sortOptions = "false";
		}
		
		String behavior = (String)descriptor.getArgs().get("behavior"); 
		if(behavior == null)
		{
			behavior = BEHAVIOR_1_DO_NOTHING;
		}
		
		GeneralizedField selectedTargetCustomField;
		
		String selectedTargetCustomFieldId = (String)descriptor.getArgs().get("selectedTargetCustomField");
		// getDescriptorParams stores an empty string when no target field was submitted, so an
		// empty id here means no target field and becomes null for the template.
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
		velocityParams.put("selectedTargetFirstLevel", selectedTargetFirstLevel);
		velocityParams.put("level", level);
		velocityParams.put("sortOptions", sortOptions);
		velocityParams.put("behavior", behavior);
	}

	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params)
	{		
		Map<String, String> refinedParams = getCommonDescriptorParams(params);
								
		// Level, source field and behavior are read without a catch, so whatever
		// extractSingleParam throws for them aborts the save.
		String level = extractSingleParam(params, "level");
		String selectedTargetFirstLevel = "";
		if(level.equals(CHILD_OPTION) == true)
		{
			try
			{
				selectedTargetFirstLevel = extractSingleParam(params, "selectedTargetFirstLevel");
			}
			catch(IllegalArgumentException e)
			{
				/* A missing parameter is only logged; the stored value stays empty. */
				log.error("*** ERROR: Parameter \"selectedTargetFirstLevel\" unexpectedly unset. Please report issue at https://vendor-support.example/servicedesk/customer/portal/2");
			}
		}
		
		// Only the presence of the sortOptions key matters: any value stores "true", and an absent
		// key stores "false".
		Collection<String> paramIds = params.keySet();
		String sortOptions = "false";
		for(String element:paramIds)
		{
			if(element.equals("sortOptions") == true)
			{
				sortOptions = "true";
			}
		}
		
		String selectedTargetCustomField;
		try
		{
			selectedTargetCustomField = extractSingleParam(params, "selectedTargetCustomField");
		}
		catch(IllegalArgumentException e)
		{
			selectedTargetCustomField = "";
		}
		
		// These keys are the ones execute reads back; a root-level configuration stores an empty
		// selectedTargetFirstLevel.
		refinedParams.put("selectedTargetCustomField", selectedTargetCustomField);
		refinedParams.put("selectedSourceCustomField", extractSingleParam(params, "selectedSourceCustomField"));
		refinedParams.put("selectedTargetFirstLevel", selectedTargetFirstLevel);
		refinedParams.put("behavior", extractSingleParam(params, "behavior"));
		refinedParams.put("level", level);
		refinedParams.put("sortOptions", sortOptions);
		
		return refinedParams;
	}
}
