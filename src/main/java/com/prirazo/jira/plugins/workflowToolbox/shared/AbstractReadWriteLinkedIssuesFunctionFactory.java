package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Configuration factory shared by the post-functions that read fields from, or write fields in,
 * linked issues. It stores the link types, issue types and statuses to follow, the walk options
 * and the filtering expression, on top of the field assignments of the advanced source list.
 */
public abstract class AbstractReadWriteLinkedIssuesFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory
{
	public static final String statusPrefix = "status_";
	public static final String issueTypePrefix = "issueType_";
	public static final String inwardLinkPrefix = "inward_";
	public static final String outwardLinkPrefix = "outward_";
	private final IssueLinkTypeManager issueLinkTypeManager;

	/**
	 * The constants manager is not kept: the inherited field constantsManager already holds it.
	 */
	protected AbstractReadWriteLinkedIssuesFunctionFactory(ConstantsManager constantsManager, IssueLinkTypeManager issueLinkTypeManager,
			PluginLicenseManager licenseManager)
	{
		// Both post-functions support conditional execution, running as another user and the
		// advanced source list. E-mail notification is only read by the writing one.
		super(new OptionalParameter[] {OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS,
				OptionalParameter.ADVANCED_SOURCE, OptionalParameter.ENABLE_EMAIL_NOTIFICATION}, licenseManager, true);
		this.issueLinkTypeManager = issueLinkTypeManager;
	}

	@Override
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		getCommonParamsForInput(velocityParams);
		WorkflowToolbox.addMathParserFields(velocityParams, 1);
		velocityParams.put("issueLinkTypes", Collections.unmodifiableCollection(this.issueLinkTypeManager.getIssueLinkTypes()));
		velocityParams.put("issueTypes", Collections.unmodifiableCollection(this.constantsManager.getAllIssueTypeObjects()));
		velocityParams.put("statuses", Collections.unmodifiableCollection(this.constantsManager.getStatusObjects()));
	}

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		// Input parameters go first so that the stored selections are added on top of the full
		// option lists.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
	{
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		getCommonParamsForView(velocityParams, descriptor);
		getSelectionParamsForView(velocityParams, descriptor.getArgs(), this.issueLinkTypeManager, this.constantsManager, 3);

		// Older configurations carry "sameProject" instead, mapped as the runtime classes do.
		String projectCondition = (String) descriptor.getArgs().get("projectCondition");
		if (projectCondition == null)
			projectCondition = "true".equals(descriptor.getArgs().get("sameProject")) ? "current" : "any";

		velocityParams.put("includeSubtasks", getFlag(descriptor, "includeSubtasks"));
		velocityParams.put("includeSisterSubtasks", getFlag(descriptor, "includeSisterSubtasks"));
		velocityParams.put("recursiveOperation", getFlag(descriptor, "recursiveOperation"));
		velocityParams.put("cumulativeOperation", getFlag(descriptor, "cumulativeOperation"));
		velocityParams.put("projectCondition", projectCondition);
	}

	/**
	 * Adds the stored link types, issue types and statuses, and the filtering expression with its
	 * readable form, to the view; shared with AllowedLinksConditionFactory and
	 * AllowedLinksValidatorFactory. mode is the expression check's mode (1 condition, 2 validator,
	 * 3 post-function).
	 */
	public static void getSelectionParamsForView(Map<String, Object> velocityParams, Map<?, ?> args, IssueLinkTypeManager issueLinkTypeManager,
			ConstantsManager constantsManager, int mode)
	{
		List<IssueLinkType> selectedInwardIssueLinkTypes = new LinkedList<IssueLinkType>();
		List<IssueLinkType> selectedOutwardIssueLinkTypes = new LinkedList<IssueLinkType>();
		List<IssueType> selectedIssueTypes = new LinkedList<IssueType>();
		List<Status> selectedStatuses = new LinkedList<Status>();

		// Stored ids that no longer resolve are dropped without notice. The lists keep the stored
		// order.
		for (String issueLinkTypeId: WorkflowToolbox.CommaSeparatedToStringCollection((String) args.get("inwardIssueLinkTypes")))
		{
			IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(Long.valueOf(issueLinkTypeId));
			if (issueLinkType != null)
				selectedInwardIssueLinkTypes.add(issueLinkType);
		}
		for (String issueLinkTypeId: WorkflowToolbox.CommaSeparatedToStringCollection((String) args.get("outwardIssueLinkTypes")))
		{
			IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(Long.valueOf(issueLinkTypeId));
			if (issueLinkType != null)
				selectedOutwardIssueLinkTypes.add(issueLinkType);
		}
		for (String issueTypeId: WorkflowToolbox.CommaSeparatedToStringCollection((String) args.get("issueTypes")))
		{
			IssueType issueType = constantsManager.getIssueTypeObject(issueTypeId);
			if (issueType != null)
				selectedIssueTypes.add(issueType);
		}
		for (String statusId: WorkflowToolbox.CommaSeparatedToStringCollection((String) args.get("statuses")))
		{
			Status status = constantsManager.getStatusObject(statusId);
			if (status != null)
				selectedStatuses.add(status);
		}

		String expression = (String) args.get("expression");
		String expressionWithNames;
		// A null or blank expression is not verified, and both forms are passed as "".
		if (expression != null && !expression.trim().isEmpty())
			expressionWithNames = ParsingService.verifyExpressionWithoutHTML(0, 0, 2, expression, 1, mode);
		else
		{
			expression = "";
			expressionWithNames = "";
		}

		velocityParams.put("selectedInwardIssueLinkTypes", Collections.unmodifiableCollection(selectedInwardIssueLinkTypes));
		velocityParams.put("selectedOutwardIssueLinkTypes", Collections.unmodifiableCollection(selectedOutwardIssueLinkTypes));
		velocityParams.put("selectedIssueTypes", Collections.unmodifiableCollection(selectedIssueTypes));
		velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
		velocityParams.put("expression", expression);
		velocityParams.put("expressionWithNames", expressionWithNames);
	}

	/**
	 * A flag missing from the descriptor is shown as "false", the runtime default.
	 */
	private String getFlag(FunctionDescriptor descriptor, String name)
	{
		String value = (String) descriptor.getArgs().get(name);
		return value == null ? "false" : value;
	}

	/**
	 * Turns the submitted form into descriptor arguments. Every key below is always written, so
	 * the runtime classes never find a list missing, only empty.
	 */
	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params)
	{
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

		String includeSubtasks = "false";
		String includeSisterSubtasks = "false";
		String recursiveOperation = "false";
		String cumulativeOperation = "false";
		for (String element: params.keySet())
		{
			if (element.equals("includeSubtasks"))
				includeSubtasks = "true";
			else if (element.equals("includeSisterSubtasks"))
				includeSisterSubtasks = "true";
			else if (element.equals("recursiveOperation"))
				recursiveOperation = "true";
			else if (element.equals("cumulativeOperation"))
				cumulativeOperation = "true";
		}

		refinedParams.put("inwardIssueLinkTypes", getSelectedIds(params, inwardLinkPrefix));
		refinedParams.put("outwardIssueLinkTypes", getSelectedIds(params, outwardLinkPrefix));
		refinedParams.put("issueTypes", getSelectedIds(params, issueTypePrefix));
		refinedParams.put("statuses", getSelectedIds(params, statusPrefix));
		refinedParams.put("includeSubtasks", includeSubtasks);
		refinedParams.put("includeSisterSubtasks", includeSisterSubtasks);
		refinedParams.put("recursiveOperation", recursiveOperation);
		refinedParams.put("cumulativeOperation", cumulativeOperation);
		refinedParams.put("projectCondition", extractSingleParam(params, "projectCondition"));
		// The expression is stored as submitted; it is verified only when the view is built.
		refinedParams.put("expression", extractSingleParam(params, "expression"));

		return refinedParams;
	}

	/**
	 * The ids of the checked boxes named by the prefix plus an id, comma-separated in the key order
	 * of the submitted form: keys "status_1" and "status_3" give "1,3"; none gives "". Shared with
	 * AllowedLinksConditionFactory and AllowedLinksValidatorFactory.
	 */
	public static String getSelectedIds(Map<String, Object> params, String prefix)
	{
		List<String> ids = new LinkedList<String>();
		for (String element: params.keySet())
		{
			if (element.startsWith(prefix))
				ids.add(element.substring(prefix.length()));
		}
		return String.join(",", ids);
	}
}
