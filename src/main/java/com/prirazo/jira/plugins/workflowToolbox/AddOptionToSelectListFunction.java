/*
 * Adds, re-enables, disables or duplicates an option named by the source field's text in a
 * single-level select field. It follows the same steps as the cascading post-function but always
 * works at root level, passing a null parent to the shared addOrEnableOptionAccordingToBehavior.
 * It then stores the result and sorts the top-level options when asked.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class AddOptionToSelectListFunction extends AbstractPostfunction implements FunctionProvider
{
	private static Logger log = Logger.getLogger(AddOptionToSelectListFunction.class);
	private final OptionsManager optionsManager;

	public AddOptionToSelectListFunction(OptionsManager optionsManager, PluginLicenseManager licenseManager)
	{
		super(licenseManager);
		this.optionsManager = optionsManager;
	}

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
	{
		// When initialize returns false, no option is touched.
		if(this.initialize(transientVars, args, ps) == false)
		{
			return;
		}
		
		GeneralizedField sourceField = new GeneralizedField((String)args.get("selectedSourceCustomField"));
		String sourceFieldValue = sourceField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);	
		
		// Null or empty source text is only logged, so the transition completes without changes.
		if(sourceFieldValue != null && sourceFieldValue.isEmpty() == false)
		{				
			GeneralizedField targetField = new GeneralizedField((String)args.get("selectedTargetCustomField"));
			
			// Defaults to do-nothing: an existing match is left alone and only a missing value is
			// added.
			String behavior = (String)args.get("behavior"); 
			if(behavior == null)
			{
				behavior = AddOptionToCascadingSelectFunctionFactory.BEHAVIOR_1_DO_NOTHING;
			}
			
			FieldConfig fieldConfig = targetField.getCustomField().getRelevantConfig(sesionIssue);
			Options options = optionsManager.getOptions(fieldConfig);
			Option newOption = AddOptionToCascadingSelectFunction.addOrEnableOptionAccordingToBehavior(sourceFieldValue, null, options, behavior);
			
			String sortOptions = (String)args.get("sortOptions");
			if(sortOptions == null)
			{
				sortOptions = "false";
			}
			
			// Sorting needs a returned option and the literal "true"; passing null to
			// sortOptionsByValue sorts the root options.
			if(newOption != null && sortOptions.equals("true") == true)
			{
				newOption.store();				
				optionsManager.getOptions(fieldConfig).sortOptionsByValue(null);
			}
		}
		else
		{
			log.error("*** ERROR: Source field \"" + sourceField.getName() + "\" is null or not initialized.");
		}
	}
}
