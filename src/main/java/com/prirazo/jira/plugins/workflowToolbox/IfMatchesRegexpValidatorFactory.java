package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class implements the factory for the validator for the condition for "Check if issue's field contents match a regular expresion".
 */
public class IfMatchesRegexpValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory {
	private static Logger log = Logger.getLogger(IfMatchesRegexpValidatorFactory.class);

	public IfMatchesRegexpValidatorFactory(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	/**
	 * Generates parameters for the velocity template shown to the administrator
	 * when adding the plugin.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams){
		// Unlike the condition factory, no generalizedFields list is added here; only the common
		// input params are provided.
		getCommonParamsForInput(velocityParams);
	}//End of getVelocityParamsForInput
	
	/**
	 * Used when editing an existing validator: combines the input parameters with the saved ones.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// View params are applied after input params, so saved values overwrite any key both steps
		// set.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}//End of getVelocityParamsForEdit
	
	/**
	 * Used when viewing an existing validator: loads the saved parameters, applying defaults
	 * for the ones that are missing.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// Assumes a validator descriptor; any other descriptor type throws ClassCastException
		// here.
		ValidatorDescriptor descriptor = (ValidatorDescriptor) abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		
		//We retrieve the parameters from the descriptor...
		String typeOfInput = (String) descriptor.getArgs().get("typeOfInput");
		// Defaults mirror the ones used when the validator runs, so a config missing a key is
		// shown the way it behaves.
		if(typeOfInput == null)
			typeOfInput = "field";
		
		String textToBeParsed = (String) descriptor.getArgs().get("textToBeParsed");
		if(textToBeParsed == null)
			textToBeParsed = "";
		
		String negateValidation = (String) descriptor.getArgs().get("negateValidation");
		if(negateValidation == null)
			negateValidation = "false";
		
		String caseInsensitiveMode = (String)descriptor.getArgs().get("caseInsensitiveMode");
		if(caseInsensitiveMode == null)
			caseInsensitiveMode = "false";
		
		String multilineMode = (String)descriptor.getArgs().get("multilineMode");
		if(multilineMode == null)
			multilineMode = "false";
		
		String dotAllMode = (String)descriptor.getArgs().get("dotAllMode");
		if(dotAllMode == null)
			dotAllMode = "false";
		
		String literalMode = (String)descriptor.getArgs().get("literalMode");
		if(literalMode == null)
			literalMode = "false";
		
		// Both values are read without a default. The field id goes into a GeneralizedField below,
		// and the expression is shown in both raw and readable forms.
		String selectedGeneralizedFieldId = (String) descriptor.getArgs().get("selectedGeneralizedField");
		String regularExpression = (String) descriptor.getArgs().get("regularExpression");
		
		//Load a parsed version of the regularExpression so that the corresponding
		//values can be seen by the administrator...
		String parsedRegularExpression = ParsingService.replaceGeneralizedFieldIdsWithNames(regularExpression, 4);
		// The readable text is for display only; the raw textToBeParsed is what the edit form
		// posts back.
		String parsedTextToBeParsed = ParsingService.replaceGeneralizedFieldIdsWithNames(textToBeParsed, 4);
		
		//..and write the values and data we will display at the validator's list
		//and that will be used when viewing/editing the newly created validator.
		velocityParams.put("typeOfInput", typeOfInput);
		velocityParams.put("selectedGeneralizedField", new GeneralizedField(selectedGeneralizedFieldId));
		velocityParams.put("textToBeParsed", textToBeParsed);//The "raw" text to be parsed
		velocityParams.put("parsedTextToBeParsed", parsedTextToBeParsed);//The "parsed" text option
		velocityParams.put("regularExpression", regularExpression);
		velocityParams.put("parsedRegularExpression", parsedRegularExpression);
		velocityParams.put("negateValidation", negateValidation);
		velocityParams.put("caseInsensitiveMode", caseInsensitiveMode);
		velocityParams.put("multilineMode", multilineMode);
		velocityParams.put("dotAllMode", dotAllMode);
		velocityParams.put("literalMode", literalMode);
	}//End of getVlocityParamsForView
	
	/**
	 * Saves config params once the administrator has entered them.
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		//Init section
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		
		//Checkbox options are only present in the params when they are checked
		Collection<String> paramIds = params.keySet();
		
		// No try surrounds these calls, so a missing typeOfInput or regularExpression is not
		// defaulted and the exception propagates.
		String typeOfInput = extractSingleParam(params, "typeOfInput");
		String selectedGeneralizedFieldId = null;
		String textToBeParsed = null;
		String negateValidation = "false";
		String caseInsensitiveMode = "false";
		String multilineMode = "false";
		String dotAllMode = "false";
		String literalMode = "false";
		String regularExpression = extractSingleParam(params, "regularExpression");
		
		// Exactly one of field id or text is kept. The unused one is saved as "0" or "", which
		// keeps stale input from the other mode out of the stored args.
		if(typeOfInput.equals("field")){
			try{
				selectedGeneralizedFieldId = extractSingleParam(params, "selectedGeneralizedField");
			}
			catch(IllegalArgumentException e){
				// A missing field falls back to the placeholder id "0" instead of failing the
				// save.
				selectedGeneralizedFieldId = "0";
				log.debug("*** Parameter \"selectedGeneralizedField\" not initialized.");
			}
			textToBeParsed = "";
		}
		else{
			try{
				textToBeParsed = extractSingleParam(params, "textToBeParsed");
			}
			catch(IllegalArgumentException e){
				textToBeParsed = "";
				log.debug("*** Parameter \"textToBeParsed\" not initialized.");
			}
			selectedGeneralizedFieldId = "0";
		}
		
		// Checkbox keys turn their flag on by presence alone. A key that appears more than once
		// just sets "true" again.
		for(String element : paramIds){
			if(element.equals("negateValidation")){
				negateValidation = "true";
				continue;
			}
			
			if(element.equals("caseInsensitiveMode")){
				caseInsensitiveMode = "true";
				continue;
			}
			
			if(element.equals("multilineMode")){
				multilineMode = "true";
				continue;
			}
			
			if(element.equals("dotAllMode")){
				dotAllMode = "true";
				continue;
			}
			
			if(element.equals("literalMode")){
				literalMode = "true";
				continue;
			}
		}
		
		// All nine keys are always stored, so the validator never reads a missing flag from a
		// config saved here.
		refinedParams.put("typeOfInput", typeOfInput);
		refinedParams.put("selectedGeneralizedField", selectedGeneralizedFieldId);
		refinedParams.put("textToBeParsed", textToBeParsed);
		refinedParams.put("regularExpression", regularExpression);
		refinedParams.put("negateValidation", negateValidation);
		refinedParams.put("caseInsensitiveMode", caseInsensitiveMode);
		refinedParams.put("multilineMode", multilineMode);
		refinedParams.put("dotAllMode", dotAllMode);
		refinedParams.put("literalMode", literalMode);
		return refinedParams;
	}//End of getDescriptorParams
}//End of class
