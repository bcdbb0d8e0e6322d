/*
 * Fills the input, edit and view pages of the allowed-links validator and turns its submitted form
 * into descriptor arguments. Each step first runs the common validator step of
 * AbstractValidatorFactory and then the matching static helper of AllowedLinksConditionFactory, so
 * the condition and the validator read and store one argument format.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Builds the same descriptor arguments as AllowedLinksConditionFactory, plus the common validator
 * ones, for AllowedLinksValidator.
 */
public class AllowedLinksValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory
{
	/**
	 * Handed to getLinkDescriptorParams, so the debug message for a form without project keys is
	 * logged under this class.
	 */
	private static Logger log = Logger.getLogger(AllowedLinksValidatorFactory.class);
	private final IssueLinkTypeManager issueLinkTypeManager;

	public AllowedLinksValidatorFactory(IssueLinkTypeManager issueLinkTypeManager, PluginLicenseManager licenseManager)
	{
		super(licenseManager);
		// Kept for the link type lists of the input form and the stored selections of the view;
		// the constants manager comes from the inherited field instead.
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		getCommonParamsForInput(velocityParams);
		AllowedLinksConditionFactory.getLinkParamsForInput(velocityParams, issueLinkTypeManager, constantsManager);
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
		// The cast holds for descriptors of this validator; any other descriptor kind would throw
		// ClassCastException here.
		ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
		// Mode 2 makes the expression check treat the stored expression as a validator's.
		AllowedLinksConditionFactory.getLinkParamsForView(velocityParams, descriptor.getArgs(), issueLinkTypeManager, constantsManager, 2);
	}

	/**
	 * This parses the parameters and adds them to Jira as a workflow validator (see
	 * AllowedLinksConditionFactory.getLinkDescriptorParams).
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params)
	{
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		// The link arguments go into the map the common step returned, so a common key of the same
		// name would be overwritten; the lambda reads single values from the same submitted form.
		AllowedLinksConditionFactory.getLinkDescriptorParams(params, refinedParams, name -> extractSingleParam(params, name), log);
		return refinedParams;
	}
}
