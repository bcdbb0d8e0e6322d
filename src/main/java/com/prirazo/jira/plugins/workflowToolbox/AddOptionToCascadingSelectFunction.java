/*
 * Reads a text value from a configured source field of the issue and, as a workflow post-function,
 * adds, re-enables, disables or duplicates an option with that text in a cascading select field.
 * execute loads the options for the field configuration that applies to the issue and picks the
 * root level or a parent option. It then delegates the choice of action to
 * addOrEnableOptionAccordingToBehavior, which uses getExistingOption to find a same-valued option
 * among the candidates. The select list post-function reuses that static helper with a null
 * parent.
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

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AddOptionToCascadingSelectFunction extends AbstractPostfunction implements FunctionProvider
{
	private static Logger log = Logger.getLogger(AddOptionToCascadingSelectFunction.class);
	private final OptionsManager optionsManager;

	public AddOptionToCascadingSelectFunction(OptionsManager optionsManager, PluginLicenseManager licenseManager)
	{
		super(licenseManager);
		this.optionsManager = optionsManager;
	}

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
	{
		// initialize must run first; when it returns false the post-function makes no option
		// changes at all.
		if(this.initialize(transientVars, args, ps) == false)
		{
			return;
		}
		
		GeneralizedField sourceField = new GeneralizedField((String)args.get("selectedSourceCustomField"));
		String sourceFieldValue = sourceField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);	
		
		// Null or empty source text is only logged, not thrown, so the transition still completes
		// with nothing added.
		if(sourceFieldValue != null && sourceFieldValue.isEmpty() == false)
		{
			Option newOption = null;
			GeneralizedField targetField = new GeneralizedField((String)args.get("selectedTargetCustomField"));
			
			FieldConfig fieldConfig = targetField.getCustomField().getRelevantConfig(sesionIssue);
			
			Options options = optionsManager.getOptions(fieldConfig);
			// Missing level or behavior arguments default to child level and do-nothing, the same
			// defaults the factory shows on its view screen.
			String level = (String)args.get("level");
			if(level == null)
			{
				level = AddOptionToCascadingSelectFunctionFactory.CHILD_OPTION;
			}
			
			String behavior = (String)args.get("behavior"); 
			if(behavior == null)
			{
				behavior = AddOptionToCascadingSelectFunctionFactory.BEHAVIOR_1_DO_NOTHING;
			}
			
			// At child level the parent is found by name: the first-level field's value is
			// compared with each root option's value and the first match is used. If no root
			// option matches, newOption stays null, so nothing is added or sorted.
			if(level.equals(AddOptionToCascadingSelectFunctionFactory.CHILD_OPTION) == true)
			{
				String selectedTargetFirstLevelId = (String)args.get("selectedTargetFirstLevel");
				if(selectedTargetFirstLevelId == null)
				{
					// A child-level configuration without a stored first-level field id fails the
					// transition with a WorkflowException.
					throw new WorkflowException("Invalid configuration for post-function when trying to add a nuew option in cascading select field. Please notify the issue at https://vendor-support.example/servicedesk/customer/portal/2");
				}
				
				GeneralizedField selectedTargetFirstLevel = new GeneralizedField((String)args.get("selectedTargetFirstLevel"));
				String parentOptionName = selectedTargetFirstLevel.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
				
				List<Option> rootOptions = options.getRootOptions();
				for(Option option: rootOptions)
				{
					if(option.getValue().equals(parentOptionName) == true)
					{						
						newOption = addOrEnableOptionAccordingToBehavior(sourceFieldValue, option, options, behavior);
						break;
					}
				}
			}
			else if(level.equals(AddOptionToCascadingSelectFunctionFactory.ROOT_OPTION) == true)
			{
				newOption = addOrEnableOptionAccordingToBehavior(sourceFieldValue, null, options, behavior);
			}
			else
			{
				// Any level value other than the two factory constants also fails the transition.
				throw new WorkflowException("Invalid configuration for post-function when trying to add a nuew option in cascading select field. Please notify the issue at https://vendor-support.example/servicedesk/customer/portal/2");
			}
			
			String sortOptions = (String)args.get("sortOptions");
			if(sortOptions == null)
			{
				sortOptions = "false";
			}
			
			// Sorting needs both a returned option and the literal "true". The option is stored
			// before the options are fetched again and sorted among the siblings under its parent.
			if(newOption != null && sortOptions.equals("true") == true)
			{
				newOption.store();				
				optionsManager.getOptions(fieldConfig).sortOptionsByValue(newOption.getParentOption());
			}
		}
		else
		{
			log.error("*** ERROR: Source field \"" + sourceField.getName() + "\" is null or not initialized.");
		}
	}
	
	/**
	 * Returns the option that was added, enabled or disabled, or null when nothing changed or
	 * options is null; behavior must not be null. Example: with an existing disabled "Red",
	 * "duplicate_if_disabled" adds a second "Red", while "enable_if_disabled" re-enables the
	 * existing one. With an existing enabled "Red", "do_nothing" returns null. With no existing
	 * "Red", every behavior, "disable" included, adds it.
	 */
	public static Option addOrEnableOptionAccordingToBehavior(String optionName, Option rootOption, Options options, String behavior)
	{
		Option output = null;
		
		if(options != null)
		{
			List<Option> candidateOptions;
			// A null rootOption searches and adds at root level; otherwise the search covers that
			// parent's children and the new option is added under it.
			if(rootOption == null)
			{
				candidateOptions = options.getRootOptions();
			}
			else
			{
				candidateOptions = rootOption.getChildOptions();
			}
			Option existingOption = getExistingOption(candidateOptions, optionName);
			
			// The disable branch is tested first, so "disable" on an enabled match only disables
			// it and never adds.
			if(existingOption != null && existingOption.getDisabled() == false && behavior.equals(AddOptionToCascadingSelectFunctionFactory.BEHAVIOR_5_DISABLE) == true)
			{
				options.disableOption(existingOption);
				output = existingOption;
			}
			else if(existingOption == null || (existingOption.getDisabled() == true && behavior.equals(AddOptionToCascadingSelectFunctionFactory.BEHAVIOR_3_DUPLICATE_IF_DISABLED) == true) || behavior.equals(AddOptionToCascadingSelectFunctionFactory.BEHAVIOR_4_DUPLICATE) == true)
			{
				// Reached when there is no match, when a disabled match meets
				// "duplicate_if_disabled", or for "duplicate" whatever the match.
				output = options.addOption(rootOption, optionName);
			}
			else if(existingOption != null && existingOption.getDisabled() == true && behavior.equals(AddOptionToCascadingSelectFunctionFactory.BEHAVIOR_2_ENABLE_IF_DISABLED) == true)
			{
				options.enableOption(existingOption);
				output = existingOption;
			}
		}
		
		return output;
	}
	
	/**
	 * Prefers an enabled match: a match replaces output only while output is null or disabled.
	 * Example: [Red disabled, Red enabled, Red disabled] keeps the enabled one. The comparison is
	 * case-sensitive, and a null list or no match gives null.
	 */
	private static Option getExistingOption(List<Option> options, String newOption)
	{
		Option output = null;
		
		if(options != null)
		{
			for(Option option: options)
			{
				if(option.getValue().equals(newOption))
				{
					/* Save the enabled one as first choice. */
					if(output == null || output.getDisabled() == true)
					{
						output = option;
					}
				}
			}
		}
		
		return output;
	}
}
