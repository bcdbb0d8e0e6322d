/*
 * Builds the Velocity parameters for the input, edit and view pages of a text-extraction
 * post-function, and turns the submitted form back into the string arguments stored on its
 * descriptor. The stored arguments name a source field, a target field, leading, value and
 * trailing patterns with a type for each, the number of occurrences to read, and two flags for
 * including the leading and trailing delimiters. getDescriptorParams writes these arguments, and
 * getVelocityParamsForView reads them back for display. The edit page combines the choice lists of
 * the input page with the saved values from the view page.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedUser;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class TextExtractorFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {

    private static Logger log = Logger.getLogger(TextExtractorFunctionFactory.class);

    public TextExtractorFunctionFactory(PluginLicenseManager licenseManager) {
        // The base class receives the optional parameters this function supports,
        // CONDITIONAL_EXECUTION, RUN_AS and DONT_OVERWRITE, and handles them through the shared
        // common-parameter methods.
        super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS, OptionalParameter.DONT_OVERWRITE }, licenseManager);
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 1);
       
        // Every generalized field is offered as a source, so both lists reuse what the earlier
        // calls already stored under allGeneralizedFields; this key must be filled before these
        // lines run, so the order of calls matters.
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        velocityParams.put("sourceFields", velocityParams.get("allGeneralizedFields"));
        // Only writable fields are offered as targets, because the extracted text is written into
        // the chosen one.
        velocityParams.put("targetFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getWritableGeneralizedFieldObjects()));
        velocityParams.put("userFields", Collections.unmodifiableCollection(GeneralizedUser.getFieldGeneralizedUsers()));
    }
    
    
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Input parameters come first so the edit page gets the full choice lists, and the view
        // parameters then add the saved selections on top of them.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor asbtractDescriptor) {
        FunctionDescriptor descriptor = (FunctionDescriptor) asbtractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        
        // The argument holds a generalized field id string, which is wrapped in a GeneralizedField
        // so the template can show the field.
        GeneralizedField selectedSourceField = new GeneralizedField((String)descriptor.getArgs().get("selectedSourceField"));
        velocityParams.put("selectedSourceField", selectedSourceField);
        
        String leadingPattern = (String)descriptor.getArgs().get("leadingPattern");
        // Each pattern is passed twice, the raw text as stored and a display copy in which
        // generalized field ids are replaced by field names.
        String leadingPatternWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(leadingPattern, 4);
        velocityParams.put("leadingPattern", leadingPattern);
        velocityParams.put("leadingPatternWithNames", leadingPatternWithNames);
               
        Object leadingPatternType = descriptor.getArgs().get("leadingPatternType");
        velocityParams.put("leadingPatternType", leadingPatternType);

        String valuePattern = (String)descriptor.getArgs().get("valuePattern");
        // getDescriptorParams stores a null value pattern when its type takes none, so a null here
        // becomes an empty display string instead of being handed to the name replacement.
        String valuePatternWithNames = valuePattern == null ? "" : ParsingService.replaceGeneralizedFieldIdsWithNames(valuePattern, 4);
        velocityParams.put("valuePattern", valuePattern);
        velocityParams.put("valuePatternWithNames", valuePatternWithNames);
        Object valuePatternType = descriptor.getArgs().get("valuePatternType");
        velocityParams.put("valuePatternType", valuePatternType);
        
        String trailingPattern = (String)descriptor.getArgs().get("trailingPattern");
        String trailingPatternWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(trailingPattern, 4);
        velocityParams.put("trailingPattern", trailingPattern);
        velocityParams.put("trailingPatternWithNames", trailingPatternWithNames);
        Object trailingPatternType = descriptor.getArgs().get("trailingPatternType");
        velocityParams.put("trailingPatternType", trailingPatternType);
        
        Object ocurrencesToBeRead = descriptor.getArgs().get("ocurrencesToBeRead");       
        velocityParams.put("ocurrencesToBeRead", ocurrencesToBeRead);
        
        GeneralizedField selectedTargetField = new GeneralizedField((String)descriptor.getArgs().get("selectedTargetField"));
        velocityParams.put("selectedTargetField", selectedTargetField);

        String includeLeadingDelimiter = (String)descriptor.getArgs().get("includeLeadingDelimiter");
        // A missing flag is shown as "false", the same value getDescriptorParams writes when the
        // flag is not among the submitted keys.
        if(includeLeadingDelimiter == null) {
            includeLeadingDelimiter = "false";
        }
    	velocityParams.put("includeLeadingDelimiter", includeLeadingDelimiter);

        String includeTrailingDelimiter = (String)descriptor.getArgs().get("includeTrailingDelimiter");
        if(includeTrailingDelimiter == null) {  
        	includeTrailingDelimiter = "false";
        }
        velocityParams.put("includeTrailingDelimiter", includeTrailingDelimiter);           
       
    }
    
    
    /**
     * Converts the submitted form map into descriptor arguments, starting from the common
     * arguments that the base class extracts and then adding the text-extraction settings.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) { 
    	HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
    	String includeLeadingDelimiter = "false";
    	String includeTrailingDelimiter = "false";
    	
    	Collection<String> paramIds =  params.keySet();
    	Iterator<String> it = paramIds.iterator();
    	// The two delimiter flags are read as checkboxes: only the presence of the key counts,
    	// whatever value it carries. For example, a submitted includeLeadingDelimiter key gives
    	// "true", and an absent includeTrailingDelimiter key leaves "false".
    	while(it.hasNext()) {
    		String element = (String)it.next();
            if (element.equals("includeLeadingDelimiter")) {
            	includeLeadingDelimiter = "true";
            }
            else if (element.equals("includeTrailingDelimiter")) {
            	includeTrailingDelimiter = "true";
            }          
    	}
   
    	String selectedSourceField = extractSingleParam(params, "selectedSourceField");      
    	refinedParams.put("selectedSourceField", selectedSourceField);
               
        String selectedTargetField = extractSingleParam(params, "selectedTargetField");      
        refinedParams.put("selectedTargetField", selectedTargetField);
        
        String leadingDelimiter = extractSingleParam(params, "leadingPattern");   
        refinedParams.put("leadingPattern", leadingDelimiter);
        
        String leadingPatternType = extractSingleParam(params, "leadingPatternType");
        refinedParams.put("leadingPatternType", leadingPatternType);
        
        String valuePatternType = extractSingleParam(params, "valuePatternType");
        refinedParams.put("valuePatternType", valuePatternType);
        // valuePatternType must be present, since equals is called on it. With "regexp" the
        // pattern is read from the form; with any other type valuePattern stays null, is stored as
        // null, and is shown as an empty string by the view.
        String valuePattern = null;
        // the value pattern is only submitted for these pattern types
        if(valuePatternType.equals("regexp") || valuePatternType.equals("regexpIgnoreCase")
        		|| valuePatternType.equals("datetime")) {
        	// If extractSingleParam throws IllegalArgumentException for the value pattern, an
        	// empty pattern is saved and an error is logged, so the save completes instead of
        	// failing.
        	try {
        		valuePattern = extractSingleParam(params, "valuePattern");
        	}
        	catch(IllegalArgumentException iae) {
        		valuePattern = "";
        		log.error("*** UNEXPECTED ERROR: Parameter \"valuePattern\" is disabled. Please, notify issue at https://support.example/servicedesk/customer/portal/2");
        	}
        }
        refinedParams.put("valuePattern", valuePattern);

      
        String trailingDelimiter = extractSingleParam(params, "trailingPattern");
        refinedParams.put("trailingPattern", trailingDelimiter);
        
        String trailingPatternType = extractSingleParam(params, "trailingPatternType");
        refinedParams.put("trailingPatternType", trailingPatternType);
        
        String ocurrencesToBeRead = extractSingleParam(params, "ocurrencesToBeRead");      
        refinedParams.put("ocurrencesToBeRead", ocurrencesToBeRead);
               
        // Descriptors saved through this method always carry both flags as "true" or "false".
        refinedParams.put("includeLeadingDelimiter", includeLeadingDelimiter);             
        
        refinedParams.put("includeTrailingDelimiter", includeTrailingDelimiter);
        
        return refinedParams;
    }
}
