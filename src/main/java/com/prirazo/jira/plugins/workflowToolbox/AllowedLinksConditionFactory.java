package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractReadWriteLinkedIssuesFunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * This is the issue links condition factory
 */
public class AllowedLinksConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory
{
	/**
	 * Resolutions are named by this prefix plus an id, e.g. "resolution_1"; link types, issue types
	 * and statuses by those of AbstractReadWriteLinkedIssuesFunctionFactory. The validator factory
	 * parses through getLinkDescriptorParams too, so changing one changes what both store.
	 */
	public static final String resolutionPrefix = "resolution_";

	private static Logger log = Logger.getLogger(AllowedLinksConditionFactory.class);
	private final IssueLinkTypeManager issueLinkTypeManager;

	public AllowedLinksConditionFactory(IssueLinkTypeManager issueLinkTypeManager, PluginLicenseManager licenseManager)
	{
		super(licenseManager);
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		getCommonParamsForInput(velocityParams);
		getLinkParamsForInput(velocityParams, issueLinkTypeManager, constantsManager);
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{
		// Input runs first and supplies the full option lists. View runs second and adds the
		// stored selections.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, abstractDescriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{
		ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
		getLinkParamsForView(velocityParams, descriptor.getArgs(), issueLinkTypeManager, constantsManager, 1);
	}

	/**
	 * This parses the parameters and adds them to Jira as a workflow condition. Checkbox fields
	 * arrive as keys and their values are ignored: keys "status_1" and "status_3" become statuses
	 * "1,3", in the map's key order, and a flag is "true" only when its key is present.
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params)
	{
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		getLinkDescriptorParams(params, refinedParams, name -> extractSingleParam(params, name), log);
		return refinedParams;
	}

	/**
	 * Adds the option lists of the input form, shared with AllowedLinksValidatorFactory.
	 */
	static void getLinkParamsForInput(Map<String, Object> velocityParams, IssueLinkTypeManager issueLinkTypeManager, ConstantsManager constantsManager)
	{
		velocityParams.put("issueLinkTypes", Collections.unmodifiableCollection(issueLinkTypeManager.getIssueLinkTypes()));
		velocityParams.put("issueTypes", Collections.unmodifiableCollection(constantsManager.getAllIssueTypeObjects()));
		velocityParams.put("statuses", Collections.unmodifiableCollection(constantsManager.getStatusObjects()));
		velocityParams.put("resolutions", Collections.unmodifiableCollection(constantsManager.getResolutionObjects()));
		WorkflowToolbox.addMathParserFields(velocityParams, 0);
	}

	/**
	 * Adds the stored selections of the descriptor arguments to the view, shared with
	 * AllowedLinksValidatorFactory; mode is the expression check's mode (1 condition, 2 validator).
	 */
	static void getLinkParamsForView(Map<String, Object> velocityParams, Map<?, ?> args, IssueLinkTypeManager issueLinkTypeManager, ConstantsManager constantsManager, int mode)
	{
		AbstractReadWriteLinkedIssuesFunctionFactory.getSelectionParamsForView(velocityParams, args, issueLinkTypeManager, constantsManager, mode);

		List<Resolution> selectedResolutions = new LinkedList<Resolution>();
		// "UNRESOLVED" is not a resolution id: it only sets the flag.
		String unresolvedAllowed = "false";
		String commaSeparatedResolutionsIds = (String) args.get("resolutions");
		if(commaSeparatedResolutionsIds != null)
		{
			for(String resolutionId: WorkflowToolbox.CommaSeparatedToStringCollection(commaSeparatedResolutionsIds))
			{
				if(resolutionId.equals("UNRESOLVED"))
				{
					unresolvedAllowed = "true";
					continue;
				}
				Resolution resolution = constantsManager.getResolutionObject(resolutionId);
				if(resolution != null)
					selectedResolutions.add(resolution);
			}
		}

		// defaults when the arguments are missing, the same the condition and the validator apply
		String restOfResolutionsAreAllowed = (String) args.get("restOfResolutionsAreAllowed");
		if(restOfResolutionsAreAllowed == null)
			restOfResolutionsAreAllowed = "true";
		String restOfFieldValuesAreAllowed = (String) args.get("restOfFieldValuesAreAllowed");
		if(restOfFieldValuesAreAllowed == null)
			restOfFieldValuesAreAllowed = "true";
		String projectKeys = (String) args.get("projectKeys");
		if(projectKeys == null)
			projectKeys = "";
		String ignoreOtherProjects = (String) args.get("ignoreOtherProjects");
		if(ignoreOtherProjects == null)
			ignoreOtherProjects = "false";

		velocityParams.put("selectedResolutions", Collections.unmodifiableCollection(selectedResolutions));
		velocityParams.put("unresolvedAllowed", unresolvedAllowed);
		// The project keys may hold field codes, which are parsed when the condition or validator runs.
		velocityParams.put("projectKeys", projectKeys);
		velocityParams.put("projectKeysWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(projectKeys, 4));
		velocityParams.put("ignoreOtherProjects", ignoreOtherProjects);
		velocityParams.put("projectCondition", args.get("projectCondition"));
		// The counts stay as the stored strings, which may be null.
		velocityParams.put("minLinks", args.get("minLinks"));
		velocityParams.put("maxLinks", args.get("maxLinks"));
		velocityParams.put("restOfLinkTypesAreAllowed", args.get("restOfLinkTypesAreAllowed"));
		velocityParams.put("restOfIssueTypesAreAllowed", args.get("restOfIssueTypesAreAllowed"));
		velocityParams.put("restOfStatusesAreAllowed", args.get("restOfStatusesAreAllowed"));
		velocityParams.put("restOfResolutionsAreAllowed", restOfResolutionsAreAllowed);
		velocityParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
	}

	/**
	 * Parses the form fields of the links, shared with AllowedLinksValidatorFactory; extract is the
	 * factory's extractSingleParam on these params. Checkbox fields
	 * arrive as keys and their values are ignored: keys "status_1" and "status_3" become statuses
	 * "1,3", in the map's key order, and a flag is "true" only when its key is present.
	 */
	static void getLinkDescriptorParams(Map<String, Object> params, HashMap<String, String> refinedParams, Function<String, String> extract, Logger log)
	{
		String restOfLinkTypesAreAllowed = "false";
		String restOfIssueTypesAreAllowed = "false";
		String restOfStatusesAreAllowed = "false";
		String restOfResolutionsAreAllowed = "false";
		String restOfFieldValuesAreAllowed = "false";
		String ignoreOtherProjects = "false";

		for(String element: params.keySet())
		{
			if(element.equals("restOfLinkTypesAreAllowed"))
				restOfLinkTypesAreAllowed = "true";
			else if(element.equals("restOfIssueTypesAreAllowed"))
				restOfIssueTypesAreAllowed = "true";
			else if(element.equals("restOfStatusesAreAllowed"))
				restOfStatusesAreAllowed = "true";
			else if(element.equals("restOfResolutionsAreAllowed"))
				restOfResolutionsAreAllowed = "true";
			else if(element.equals("restOfFieldValuesAreAllowed"))
				restOfFieldValuesAreAllowed = "true";
			else if(element.equals("ignoreOtherProjects"))
				ignoreOtherProjects = "true";
		}

		refinedParams.put("inwardIssueLinkTypes", AbstractReadWriteLinkedIssuesFunctionFactory.getSelectedIds(params, AbstractReadWriteLinkedIssuesFunctionFactory.inwardLinkPrefix));
		refinedParams.put("outwardIssueLinkTypes", AbstractReadWriteLinkedIssuesFunctionFactory.getSelectedIds(params, AbstractReadWriteLinkedIssuesFunctionFactory.outwardLinkPrefix));
		refinedParams.put("issueTypes", AbstractReadWriteLinkedIssuesFunctionFactory.getSelectedIds(params, AbstractReadWriteLinkedIssuesFunctionFactory.issueTypePrefix));
		refinedParams.put("statuses", AbstractReadWriteLinkedIssuesFunctionFactory.getSelectedIds(params, AbstractReadWriteLinkedIssuesFunctionFactory.statusPrefix));
		refinedParams.put("resolutions", AbstractReadWriteLinkedIssuesFunctionFactory.getSelectedIds(params, resolutionPrefix));
		refinedParams.put("minLinks", extract.apply("minLinks"));
		refinedParams.put("maxLinks", extract.apply("maxLinks"));
		refinedParams.put("projectCondition", extract.apply("projectCondition"));
		// The keys are only needed for "introducedProjects", so a form that leaves them out
		// stores "".
		String projectKeys = "";
		try
		{
			projectKeys = extract.apply("projectKeys");
		}
		catch (IllegalArgumentException e)
		{
			log.debug("Parameter \"projectKeys\" not initialized.");
		}
		refinedParams.put("projectKeys", projectKeys);
		refinedParams.put("ignoreOtherProjects", ignoreOtherProjects);
		refinedParams.put("restOfLinkTypesAreAllowed", restOfLinkTypesAreAllowed);
		refinedParams.put("restOfIssueTypesAreAllowed", restOfIssueTypesAreAllowed);
		refinedParams.put("restOfStatusesAreAllowed", restOfStatusesAreAllowed);
		refinedParams.put("restOfResolutionsAreAllowed", restOfResolutionsAreAllowed);
		refinedParams.put("restOfFieldValuesAreAllowed", restOfFieldValuesAreAllowed);
		// The expression is stored as submitted; it is verified only when the view is built.
		refinedParams.put("expression", extract.apply("expression"));
	}
}
