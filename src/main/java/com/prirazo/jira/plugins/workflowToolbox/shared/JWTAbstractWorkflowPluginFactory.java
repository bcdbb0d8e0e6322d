/*
 * Base factory for workflow plugin configuration screens: it fills Velocity parameter maps for the
 * input and view pages and turns submitted form parameters into descriptor arguments. The
 * optionalParameters passed to the constructor decide, through hasParameter, whether the shared
 * run-as block is added; the license warning HTML is added to every input and view map. The run-as
 * arguments written by getDescriptorParamsForRunAs ("actingUser", "fixedActingUser",
 * "parametrizationVersion") are the same keys JWTAbstractWorkflowFeature.runAs later reads from
 * args. The view side reads them back through abstractGetArgs, which works for condition,
 * validator and function descriptors alike.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class JWTAbstractWorkflowPluginFactory extends AbstractWorkflowPluginFactory
{
	/* ========================
	   === FIELDS AND CONST ===
	   ======================== */
	// Log
	private static Logger log = Logger.getLogger(JWTAbstractWorkflowPluginFactory.class);

	/**
	 * Feature blocks this factory supports; only ever scanned by hasParameter, so an empty array
	 * switches every optional block off.
	 */
	private final OptionalParameter[] optionalParameters;
	private final PluginLicenseManager licenseManager;

	// Constants Manager to get all Jira object constants
	protected final ConstantsManager constantsManager;

	// Parametrization version stored together with the run-as parameters
	protected final String PARAMETRIZATION_VERSION = "1";

	// USER PICKER SPECIAL CONSTANT VALUES
	public static final String FIXED_USER_VALUE = "fixed_user";

	/**
	 * Fixed at construction: false unless the three-argument constructor is given true.
	 */
	protected final boolean HTML_ESCAPING_DISABLED;

	/* =====================
	   === CONSTRUCTORS ===
	   ===================== */
	public JWTAbstractWorkflowPluginFactory(OptionalParameter[] optionalParameters, PluginLicenseManager licenseManager) {
		super();

		this.optionalParameters = optionalParameters;
		this.licenseManager = licenseManager;
		constantsManager = ComponentAccessor.getConstantsManager();

		HTML_ESCAPING_DISABLED = false;
	}

	public JWTAbstractWorkflowPluginFactory(OptionalParameter[] optionalParameters, PluginLicenseManager licenseManager, boolean htmlEscapingDisabled) {
		super();

		this.optionalParameters = optionalParameters;
		this.licenseManager = licenseManager;
		constantsManager = ComponentAccessor.getConstantsManager();

		HTML_ESCAPING_DISABLED = htmlEscapingDisabled;
	}

	/**
	 * Used by factories with no optional features, so getAll* methods add only the license
	 * warnings and an empty descriptor map.
	 */
	public JWTAbstractWorkflowPluginFactory(PluginLicenseManager licenseManager){
		super();
		
		optionalParameters = new OptionalParameter[0];
		this.licenseManager = licenseManager;
		constantsManager = ComponentAccessor.getConstantsManager();

		HTML_ESCAPING_DISABLED = false;
	}

	/* ========================
	   === EXTENDED METHODS ===
	   ======================== */
	protected void getAllCommonParamsForInput(Map<String, Object> velocityParams){
		// Parametrized users (RunAs)
		if(hasParameter(OptionalParameter.RUN_AS)) 
			getInputVelocityParamsForRunAs(velocityParams);

		// Added whatever the optional parameters are, so every input template receives the
		// warnings.
		velocityParams.put("configLicenseWarningsHtml",LTool.getConfigLicenseWarnings(licenseManager));
	}

	protected void getAllCommonParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		// Parametrized user (RunAs)
		if(hasParameter(OptionalParameter.RUN_AS))
			getViewVelocityParamsForRunAs(velocityParams,descriptor);

		velocityParams.put("viewLicenseWarningHtml",LTool.getViewLicenseWarning(licenseManager));
	}

	/**
	 * Starts empty and gains entries only when RUN_AS is configured, so a factory without it gets
	 * an empty map back.
	 */
	protected HashMap<String, String> getAllCommonDescriptorParams(Map<String, Object> params){
		HashMap<String, String> refinedParams = new HashMap<String, String>();

		// Parametrized user (RunAs)
		if(hasParameter(OptionalParameter.RUN_AS))
			getDescriptorParamsForRunAs(params,refinedParams);

		return refinedParams;
	}

	/* ================
	   === PROTECTED ===
	   ================ */
	protected void getViewVelocityParamsForDisableFeature(Map<String, Object> velocityParams, AbstractDescriptor descriptor){
		// Arguments missing from older descriptors come back null and are shown as "false", so the
		// template always receives a string.
		String disableOnBulkOperation 	= abstractGetArgs("disableOnBulkOperation",descriptor);
		if(disableOnBulkOperation == null) disableOnBulkOperation = "false";

		String disableWhenJWTTriggered 	= abstractGetArgs("disableWhenJWTTriggered",descriptor);
		if(disableWhenJWTTriggered == null) disableWhenJWTTriggered = "false";

		String disableWhenBeingCloned	= abstractGetArgs("disableWhenBeingCloned",descriptor);
		if(disableWhenBeingCloned == null) disableWhenBeingCloned = "false";

		velocityParams.put("disableOnBulkOperation",disableOnBulkOperation);
		velocityParams.put("disableWhenJWTTriggered",disableWhenJWTTriggered);
		velocityParams.put("disableWhenBeingCloned",disableWhenBeingCloned);
	}

	protected void getDescriptorParamsForDisableFeature(Map<String, Object> params, HashMap<String, String> refinedParams){
		Collection<String> paramIds = params.keySet();

		String disableOnBulkOperation 	= "false";
		String disableWhenJWTTriggered 	= "false";
		String disableWhenBeingCloned	= "false";

		// Only the presence of a key counts, not its value: params {disableOnBulkOperation: "x"}
		// gives "true" for that flag and "false" for the other two.
		for(String element : paramIds){
			if(element.equals("disableOnBulkOperation"))		disableOnBulkOperation = "true";
			else if(element.equals("disableWhenJWTTriggered"))	disableWhenJWTTriggered = "true";
			else if(element.equals("disableWhenBeingCloned"))	disableWhenBeingCloned = "true";
		}

		refinedParams.put("disableOnBulkOperation",disableOnBulkOperation);
		refinedParams.put("disableWhenJWTTriggered",disableWhenJWTTriggered);
		refinedParams.put("disableWhenBeingCloned",disableWhenBeingCloned);
	}

	/* ==============
	   === OTHERS ===
	   ============== */
	private void getInputVelocityParamsForRunAs(Map<String, Object> velocityParams)
	{
		// Collections.unmodifiableCollection hands the template a read-only view of the selectable
		// user fields.
		velocityParams.put("userFields",Collections.unmodifiableCollection(GeneralizedUser.getFieldGeneralizedUsers()));
	}

	/**
	 * Maps the stored acting user to one of three view states: no argument means the default
	 * generalized user, FIXED_USER_VALUE means a named user looked up by login, and anything else
	 * is a field id.
	 */
	private void getViewVelocityParamsForRunAs(Map<String, Object> velocityParams, AbstractDescriptor descriptor){
		// Get the Generalized User
		String fixedActingUserName = "";
		String fixedActingUserFullName = "";
		String actingUserId = abstractGetArgs("actingUser",descriptor);
		String errorMessage = "";

		Object actingUser;
		if(actingUserId == null){
			actingUser = GeneralizedUser.getDefaultGeneralizedUser();

			// Set up the parameters
			fixedActingUserName = "";
		}else if(actingUserId.equals(FIXED_USER_VALUE)){
			// The stored name is looked up so the view can show a display name; if no user has
			// that name, errorMessage is filled in and the full name stays empty.
			actingUser = FIXED_USER_VALUE;

			// Get the fixed acting user 
			fixedActingUserName = abstractGetArgs("fixedActingUser",descriptor);
			ApplicationUser fixedActingUserObject = ComponentAccessor.getUserManager().getUserByName(fixedActingUserName);
			if(fixedActingUserObject == null)
				errorMessage = "There isn't any user with name \"" + fixedActingUserName + "\".";
			else
				fixedActingUserFullName = fixedActingUserObject.getDisplayName();
		}else{
			// The stored parametrization version is passed along so the id is read in the format
			// it was saved with; a string-typed result is shown as a fixed user, with its name
			// used for both the login and the display name.
			GeneralizedUser fieldUser = new GeneralizedUser(actingUserId,abstractGetArgs("parametrizationVersion",descriptor));
			// Type 1 is a fixed user
			if(fieldUser.getType() == GeneralizedFieldManager.TYPE_String){
				// It is fixed user
				actingUser = FIXED_USER_VALUE;

				// Fix the user for future changes
				fixedActingUserName = fieldUser.getUserNameForFixedUsers();

				// Set up the parameters
				fixedActingUserFullName = fixedActingUserName;
			}else{
				// It is a regular field
				actingUser = fieldUser;

				// Set up the parameters
				fixedActingUserName = "";
			}
		}

		// Add the params
		velocityParams.put("actingUser",actingUser);
		velocityParams.put("fixedActingUser",fixedActingUserName);
		velocityParams.put("fixedActingUserFullName",fixedActingUserFullName);
		velocityParams.put("errorMessage",errorMessage);
	}

	private void getDescriptorParamsForRunAs(Map<String, Object> params, HashMap<String, String> refinedParams)
	{
		// fixedActingUser is read only when the fixed-user option is chosen; for any field choice
		// it is stored as null.
		String actingUser = extractSingleParam(params,"actingUser");
		String fixedActingUser = null;

		if (actingUser.equals(FIXED_USER_VALUE)){
			try{
				fixedActingUser = extractSingleParam(params,"fixedActingUser");
			}catch(IllegalArgumentException e){
				// An empty name is stored instead of aborting, so the descriptor still saves with
				// fixed-user mode set.
				fixedActingUser = "";
				log.error("*** UNEXPECTED ERROR: Parameter \"fixedActingUser\" is disabled. Please, notify issue at https://helpdesk.example/servicedesk/customer/portal/2");
			}
		} 
		// runAs reads these back: a null actingUser becomes "field_20", and FIXED_USER_VALUE with
		// fixedActingUser "bob" becomes "user_bob".
		refinedParams.put("actingUser",actingUser);
		refinedParams.put("fixedActingUser",fixedActingUser);

		// Always should put the parametrization version
		refinedParams.put("parametrizationVersion",PARAMETRIZATION_VERSION);
	}

	// Check if a parameter is in use
	protected boolean hasParameter(OptionalParameter param)
	{
		boolean output = false;

		// Matches by identity (==) and stops at the first hit; duplicates in the array make no
		// difference.
		for(OptionalParameter p : optionalParameters){
			if(p == param){
				output = true;
				break;
			}
		}

		return output;
	}

	/**
	 * Returns null both when the argument is absent and when the descriptor type is none of the
	 * three handled, so callers must treat null as "not set".
	 */
	private String abstractGetArgs(String paramName, AbstractDescriptor abstractDescriptor){
		String output = null;

		// Read the argument from the matching descriptor type
		if(abstractDescriptor instanceof ConditionDescriptor)
			output = (String)((ConditionDescriptor)abstractDescriptor).getArgs().get(paramName);
		else if(abstractDescriptor instanceof ValidatorDescriptor)
			output = (String)((ValidatorDescriptor)abstractDescriptor).getArgs().get(paramName);
		else if(abstractDescriptor instanceof FunctionDescriptor)
			output = (String)((FunctionDescriptor)abstractDescriptor).getArgs().get(paramName);
		else
			log.error("*** UNEXPECTED ERROR - abstractDescriptor is not a ConditionDescriptor, ConditionDescriptor nor FunctionDescriptor.");

		return output;
	}

	protected ArrayList<IssueType> getSubtasksIssueTypes(){
		ArrayList<IssueType> output = new ArrayList<IssueType>();

		// Get all the issue types
		Collection<IssueType> issueTypes = constantsManager.getAllIssueTypeObjects();

		// Check that they are sub-tasks or not
		for(IssueType issueType : issueTypes){
			// Keeps only sub-task types, in the order the constants manager returns them.
			if(issueType.isSubTask()) output.add(issueType);
		}

		return output;
	}

	/**
	 * Returns "true" only when the submitted value is exactly "on"; a blank value, any other
	 * value, or an IllegalArgumentException from extractSingleParam gives "false".
	 */
	protected String extractBooleanParameter(Map<String, Object> params, String key){
		Boolean asBoolean = false;
		try
		{
			String extractedValue = extractSingleParam(params,key);
			if(StringUtils.isNotBlank(extractedValue))
				asBoolean = extractedValue.equals("on");
		}
		catch (IllegalArgumentException e)
		{
			log.debug("Cannot find argument in map.");
		}
		return asBoolean.toString();
	}
}
