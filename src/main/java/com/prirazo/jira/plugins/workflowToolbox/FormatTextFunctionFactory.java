/*
 * Builds the configuration screens for the text-formatting post-function and converts its
 * submitted form into the stored arguments that FormatTextFunction reads. The constructor
 * registers conditional execution as an optional parameter with the base factory. The input screen
 * lists generalized fields and the writable fields that can be targeted, the view screen reads
 * each saved argument back and fills defaults for some a descriptor may lack, and the edit screen
 * combines both. getDescriptorParams turns checkbox presence into "true" or "false" strings and
 * copies the single-valued fields.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FormatTextFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

	@SuppressWarnings("unused")
	private static Logger log = Logger.getLogger(FormatTextFunctionFactory.class);

    public FormatTextFunctionFactory(PluginLicenseManager licenseManager) {
        // Constructor
		super(new OptionalParameter [] {OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    	getCommonParamsForInput(velocityParams);

        // Insert lists of generalized fields in the parameters map
    	WorkflowToolbox.addMathParserFields(velocityParams, 1);
    	// The collection held under "allGeneralizedFields" after the calls above is also exposed
    	// under the key "generalizedFields".
    	velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        // The targetable fields are the writable fields of several type groups, folded one group
        // at a time into a running collection through mergeGeneralizedFields.
        Collection<GeneralizedField> writableGeneralizedFields = GeneralizedFieldManager.getWritableGeneralizedFieldObjects(1);
        
        // Add writable fields of further types
		writableGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(writableGeneralizedFields, GeneralizedFieldManager.getWritableGeneralizedFieldObjects(31));
		writableGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(writableGeneralizedFields, GeneralizedFieldManager.getWritableGeneralizedFieldObjects(14));
		writableGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(writableGeneralizedFields, GeneralizedFieldManager.getWritableGeneralizedFieldObjects(15));
		writableGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(writableGeneralizedFields, GeneralizedFieldManager.getWritableGeneralizedFieldObjects(6));
		writableGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(writableGeneralizedFields, GeneralizedFieldManager.getWritableGeneralizedFieldObjects(13));
		writableGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(writableGeneralizedFields, GeneralizedFieldManager.getWritableGeneralizedFieldObjects(7));

		// Insert in the parameters map
        velocityParams.put("targetCustomFields", Collections.unmodifiableCollection(writableGeneralizedFields));
    }

    @Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input parameters are filled first and the descriptor's saved values are added after them
        // into the same map.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
	}

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
    	FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
    	getCommonParamsForView(velocityParams, descriptor);

        velocityParams.put("selectedTargetCustomField", new GeneralizedField((String)descriptor.getArgs().get("selectedTargetCustomField")));
        // These five are copied as stored and can be null for a descriptor saved without them; the
        // arguments below get explicit defaults instead.
        velocityParams.put("trimRight", (String) descriptor.getArgs().get("trimRight"));
        velocityParams.put("trimLeft", (String) descriptor.getArgs().get("trimLeft"));
        velocityParams.put("interiorTrim", (String) descriptor.getArgs().get("interiorTrim"));
        velocityParams.put("removeAllBlanks", (String) descriptor.getArgs().get("removeAllBlanks"));
        velocityParams.put("caseChange", (String) descriptor.getArgs().get("caseChange"));
    	String capitalize = (String) descriptor.getArgs().get("capitalize");
    	// Defaults for missing arguments: capitalize "false", textToBeFound and replacementText
    	// empty, textToBeFoundType "literal", replacementOperation "first", the last matching what
    	// execute does for any value other than "all".
    	if(capitalize == null) {
    		capitalize = "false";
    	}
        velocityParams.put("capitalize", capitalize);
    	String textToBeFound = (String) descriptor.getArgs().get("textToBeFound");
    	if(textToBeFound == null) {
    		textToBeFound = "";
    	}
        velocityParams.put("textToBeFound", textToBeFound);
        // The raw text with field ids goes to the form, while this copy shows field names for
        // display.
        velocityParams.put("textToBeFoundWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(textToBeFound, 4));
    	String textToBeFoundType = (String) descriptor.getArgs().get("textToBeFoundType");
    	if(textToBeFoundType == null) {
    		textToBeFoundType = "literal";
    	}
        velocityParams.put("textToBeFoundType", textToBeFoundType);
    	String replacementText = (String) descriptor.getArgs().get("replacementText");
    	if(replacementText == null) {
    		replacementText = "";
    	}
        velocityParams.put("replacementText", replacementText);
        velocityParams.put("replacementTextWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(replacementText, 4));
    	String replacementOperation = (String) descriptor.getArgs().get("replacementOperation");
    	if(replacementOperation == null) {
    		replacementOperation = "first";
    	}
        velocityParams.put("replacementOperation", replacementOperation);
    }

    @SuppressWarnings("rawtypes")
	public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        // Create a map and add all the form parameters that are common to every post-function
        HashMap<String, String> refinedParams = getCommonDescriptorParams(formParams);

        // Unchecked checkboxes are not submitted at all, so each flag starts as "false" and
        // becomes "true" when its key is present, whatever value it carries. Example: a form
        // containing only trimLeft and removeAllBlanks stores those two as "true" and the other
        // three as "false".
        String trimRight = "false";
        String trimLeft = "false";
        String interiorTrim = "false";
        String removeAllBlanks = "false";
        String capitalize = "false";
        // Extract parameters that might not be in the formParams map because they are checkboxes
        Collection<String> paramIds = formParams.keySet();
        for(String element : paramIds) {
        	if(element.equals("trimRight")) {
               	trimRight = "true";
        	} else if(element.equals("trimLeft")) {
               	trimLeft = "true";
        	} else if(element.equals("interiorTrim")) {
               	interiorTrim = "true";
        	} else if(element.equals("removeAllBlanks")) {
               	removeAllBlanks = "true";
        	} else if(element.equals("capitalize")) {
               	capitalize = "true";
        	}
        }
        // The remaining parameters each arrive as a single form value and are stored through
        // extractSingleParam under the keys FormatTextFunction reads.
        refinedParams.put("selectedTargetCustomField", extractSingleParam(formParams, "selectedTargetCustomField"));
        refinedParams.put("trimRight", trimRight);
        refinedParams.put("trimLeft", trimLeft);
        refinedParams.put("interiorTrim", interiorTrim);
        refinedParams.put("removeAllBlanks", removeAllBlanks);
        refinedParams.put("capitalize", capitalize);
        refinedParams.put("caseChange", extractSingleParam(formParams, "caseChange"));
        refinedParams.put("textToBeFound", extractSingleParam(formParams, "textToBeFound"));
        refinedParams.put("textToBeFoundType", extractSingleParam(formParams, "textToBeFoundType"));
        refinedParams.put("replacementText", extractSingleParam(formParams, "replacementText"));
        refinedParams.put("replacementOperation", extractSingleParam(formParams, "replacementOperation"));

        return refinedParams;
    }

}
