package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class implements the factory for the condition for "Check if issue's field contents match a regular expresion".
 */
public class IfMatchesRegexpConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {
	private static Logger log = Logger.getLogger(IfMatchesRegexpConditionFactory.class);
	
	public IfMatchesRegexpConditionFactory(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	/**
	 * Generates parameters for the velocity template shown to the administrator
	 * when adding the plugin.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForInput(Map<String, Object> velocityParams){
		getCommonParamsForInput(velocityParams);
		
		Collection availableGeneralizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects();
		// The template gets a read-only view and cannot alter the collection returned by the
		// manager.
		velocityParams.put("generalizedFields", Collections.unmodifiableCollection(availableGeneralizedFields));
	}//End of getVelocityParamsForInput
	
	/**
	 * Used when editing an existing condition: combines the input parameters with the saved ones.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Input params go first and view params second, so a key set by both ends up with the
		// saved value.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}//End of getVelocityParamsForEdit
	
	/**
	 * Used when viewing an existing condition: loads the saved parameters, applying defaults
	 * for the ones that are missing.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		
		//We retrieve the parameters from the descriptor...
		String typeOfInput = (String) descriptor.getArgs().get("typeOfInput");
		// These defaults match the ones IfMatchesRegexpCondition applies at run time, so the view
		// shows what the check will actually do.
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
		
		String selectedGeneralizedFieldId = (String) descriptor.getArgs().get("selectedGeneralizedField");
		// Unlike the other parameters, regularExpression gets no default here. It is stored raw
		// for the edit form, with a readable copy built below for display.
		String regularExpression = (String) descriptor.getArgs().get("regularExpression");
		
		//Load a parsed version of the regularExpression so that the corresponding
		//values can be seen by the administrator...
		String parsedRegularExpression = ParsingService.replaceGeneralizedFieldIdsWithNames(regularExpression, 4);
		
		String parsedTextToBeParsed = ParsingService.replaceGeneralizedFieldIdsWithNames(textToBeParsed, 4);
		
		//..and write the values and data we will display at the condition's list
		//and that will be used when viewing/editing the newly created condition.
		velocityParams.put("typeOfInput", typeOfInput);
		// The template receives a GeneralizedField object, not the bare id string.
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
	 * Saves config params once the administrator has entered them.<br>
	 * <br>
	 * <b>THERE WILL BE NO VALIDATION MADE ON THE SELECTED FIELD...</b>
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		//Init section
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		
		//Checkbox options are only present in the params when they are checked
		Collection<String> paramIds = params.keySet();
		
		// These two calls are outside any try, so a missing typeOfInput or regularExpression lets
		// the extractSingleParam exception propagate. Only the field and text below fall back to
		// defaults.
		String typeOfInput = extractSingleParam(params, "typeOfInput");
		String selectedGeneralizedFieldId = null;
		String textToBeParsed = null;
		String negateValidation = "false";
		String caseInsensitiveMode = "false";
		String multilineMode = "false";
		String dotAllMode = "false";
		String literalMode = "false";
		String regularExpression = extractSingleParam(params, "regularExpression");
		
		// Only the active input source is kept. The other one is stored as "0" or "", so a value
		// left over from the other type is never saved. Any type other than "field", e.g.
		// "parsed_text", takes the else branch.
		if(typeOfInput.equals("field")){
			try{
				selectedGeneralizedFieldId = extractSingleParam(params, "selectedGeneralizedField");
			}
			catch(IllegalArgumentException e){
				// "0" is the placeholder id for when no field was submitted.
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
		
		// Only the presence of a key matters; the submitted value is never read. Absent boxes keep
		// their "false" default.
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
		
		// Every key is always written, so a config saved here never leaves the runtime check to
		// fall back on a null flag.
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
