package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 *
 *  This is a general class for post-function factories  
 *  JWT Postfunction classes require to extend this class.
 *  
 *  @see com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory
 *      (http://docs.atlassian.com/atlassian-jira/latest/com/atlassian/jira/plugin/workflow/AbstractWorkflowPluginFactory.html)
 *  
 */

public abstract class AbstractPostfunctionFactory extends JWTAbstractWorkflowPluginFactory {
	/**
	 * Logger for URL-decoding failures while building the assignment rows in the view.
	 */
	private static Logger log = Logger.getLogger(AbstractPostfunctionFactory.class);
	/**
	 * <p>Constructor for post-functions which accepts optional parameters</p>
	 * @param pluginLicenseManager License manager required to check if the plugin is licensed or not
	 * @param optionalParameters Array of optional parameters (see {@link OptionalParameter})
	 */
	public AbstractPostfunctionFactory(OptionalParameter[] optionalParameters, PluginLicenseManager pluginLicenseManager) {
		super(optionalParameters, pluginLicenseManager);
	}
	
	/**
	 * <p>Constructor for post-functions which accepts optional parameters and HTML <b>escaping</b> option</p>
	 * @param pluginLicenseManager License manager required to check if the plugin is licensed or not
	 * @param optionalParameters Array of optional parameters (see {@link OptionalParameter})
	 * @param disableHTMLEscaping HTML escaping option passed on to the parent factory
	 */
	public AbstractPostfunctionFactory(OptionalParameter[] optionalParameters, PluginLicenseManager pluginLicenseManager, boolean disableHTMLEscaping) {
		super(optionalParameters, pluginLicenseManager, disableHTMLEscaping);
	}

	/**
	 * <p>Constructor for post-functions with no optional parameters</p>
	 * @param pluginLicenseManager License manager required to check if the plugin is licensed or not
	 */
	public AbstractPostfunctionFactory(PluginLicenseManager pluginLicenseManager) {
		super(pluginLicenseManager);
	}

	/************************** AUXILIARY FUNCTIONS ************************/
	
	/**
	 * <p>Generates a map with all velocity parameters that must be rendered in post-function's input form.</p>
	 * @param velocityParams Parameters sent to velocity as part of the current context
	 */
	protected void getCommonParamsForInput(Map<String, Object> velocityParams) {
		// The common input parameters go in first; the advanced source entries are added on top of
		// them.
		getAllCommonParamsForInput(velocityParams);
		if (hasParameter(OptionalParameter.ADVANCED_SOURCE) ) {
			// A new post-function starts with no field assignments, so the input form gets an
			// empty assignment list.
			velocityParams.put("fieldsToBeSetData", "");
			// Wrapped read-only so the template cannot change the collection returned by
			// GeneralizedFieldManager.
			velocityParams.put("targetFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getWritableGeneralizedFieldObjects()));
		}
	}
	
	/**
	 * <p>Generates a map with all velocity parameters that must be rendered in post-function's <b>view</b> screen.</p>
	 * @param velocityParams Parameters sent to velocity as part of the current context
	 * @param descriptor JIRA's descriptor object for this workflow postfunction
	 */
	protected void getCommonParamsForView(Map<String, Object> velocityParams, FunctionDescriptor descriptor) {
		getAllCommonParamsForView(velocityParams, descriptor);
		// Each optional block only adds its own keys, so their order does not matter.
		if (hasParameter(OptionalParameter.CONDITIONAL_EXECUTION)) {
			getVelocityParamsForConditionalExecution(velocityParams, descriptor);
		}
		if (hasParameter(OptionalParameter.DONT_OVERWRITE)) {
			getVelocityParamsForDontOverwrite(velocityParams, descriptor);
		}
		if (hasParameter(OptionalParameter.ADVANCED_SOURCE)) {
			getVelocityParamsForAdvancedSource(velocityParams, descriptor);
		}
		if (hasParameter(OptionalParameter.ENABLE_EMAIL_NOTIFICATION)) {
			getVelocityParamsForEnableEmailNotification(velocityParams, descriptor);
		}
	}
	
	/**
	 * <p>Collects typeParameters from velocity's context and refines them to build a hashmap to be put in 
	 * the post-function's descriptor arguments</p>
	 * @param params Parameters sent from velocity (Map<key,value>)
	 * @return An Hashmap with all descriptor's arguments 
	 */
	protected HashMap<String, String> getCommonDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = getAllCommonDescriptorParams(params);
		if (hasParameter(OptionalParameter.CONDITIONAL_EXECUTION) ) {
			// The condition is stored trimmed, so a condition of only whitespace is saved as an
			// empty string.
			refinedParams.put("conditionOnPostfunction", extractSingleParam(params, "conditionOnPostfunction").trim());
		}
		if (hasParameter(OptionalParameter.DONT_OVERWRITE) ) {
			getDescriptorParamsForDontOverwrite(params, refinedParams);
		}
		if (hasParameter(OptionalParameter.ADVANCED_SOURCE) ) {
			getDescriptorParamsForAdvancedSource(params, refinedParams);
		}
		if (hasParameter(OptionalParameter.ENABLE_EMAIL_NOTIFICATION) ) {
			getDescriptorParamsForEnableEmailNotification(params, refinedParams);
		}
		return refinedParams;
	}
	
	/************ SPECIFIC FUNCTIONS FOR OPTIONAL PARAMETERS ********/
	
	
	/**
	 * <p>Sets all post-function's velocity parameters (built from descriptor's arguments) for rendering related controls in view screen</p>
	 * @param velocityParams All current velocity context's typeParameters.<p> 
	 * 	      Add new, persistent typeParameters here by using velocityParams.put("key", "value") 
	 * @param descriptor JIRA's descriptor object for this workflow postfunction
	 */
	private void getVelocityParamsForEnableEmailNotification (Map<String, Object> velocityParams, FunctionDescriptor descriptor) {
		// A descriptor without this argument renders as "false".
		String enableEmailNotification = (String) descriptor.getArgs().get("enableEmailNotification");
		if (enableEmailNotification == null) {
			enableEmailNotification = "false";
		}
		velocityParams.put("enableEmailNotification", enableEmailNotification);
	}

	/**
	 * <p>Sets all post-function's velocity parameters (built from descriptor's arguments) for rendering related controls in view screen</p>
	 * @param velocityParams All current velocity context's typeParameters.<p> 
	 * 	      Add new, persistent typeParameters here by using velocityParams.put("key", "value") 
	 * @param descriptor JIRA's descriptor object for this workflow postfunction
	 */		
	private void getVelocityParamsForConditionalExecution (Map<String, Object> velocityParams, FunctionDescriptor descriptor) {
		String conditionOnPostfunction = (String) descriptor.getArgs().get("conditionOnPostfunction");
		String conditionOnPostfunctionWithNames;
		// A missing or blank condition skips the parser, and both keys get "" so the view never
		// receives null.
		if (conditionOnPostfunction != null && !conditionOnPostfunction.trim().isEmpty()) {
			conditionOnPostfunctionWithNames = ParsingService.verifyExpressionWithoutHTML(conditionOnPostfunction, 1, 3);
		} else {
			conditionOnPostfunction = "";
			conditionOnPostfunctionWithNames = "";
		}
		velocityParams.put("conditionOnPostfunction", conditionOnPostfunction);
		velocityParams.put("conditionOnPostfunctionWithNames", HTML_ESCAPING_DISABLED? StringEscapeUtils.escapeHtml4(conditionOnPostfunctionWithNames) : conditionOnPostfunctionWithNames);
	}
	
	/**
	 * <p>Sets all post-function's velocity parameters (built from descriptor's arguments) for rendering related controls in view screen</p>
	 * @param velocityParams All current velocity context's typeParameters.<p> 
	 * 	      Add new, persistent typeParameters here by using velocityParams.put("key", "value") 
	 * @param descriptor JIRA's descriptor object for this workflow postfunction
	 */	
	private void getVelocityParamsForDontOverwrite (Map<String, Object> velocityParams, FunctionDescriptor descriptor) {
		String dontOverwrite = (String) descriptor.getArgs().get("dontOverwrite");
		if (dontOverwrite == null) {
			dontOverwrite = "false";
		}
		velocityParams.put("dontOverwrite", dontOverwrite);
	}
	
	/**
	 * <p>Extracts valid arguments from the typeParameters sent from velocity and returns them as a HashMap</p>
	 * @param params, All current velocity context's typeParameters to identify the expected parameters.
	 * @param refinedParams HashMap to store the params sent from velocity (valid string arguments).
	 */
	private void getDescriptorParamsForEnableEmailNotification (Map<String, Object> params, HashMap<String, String> refinedParams) {
		// The checkbox counts as ticked when its key is present at all; the submitted value is
		// never read. If the key is absent, "false" is stored.
		String enableEmailNotification = "false";
		Collection<String> paramIds = params.keySet();
		for (String element: paramIds) {
			if (element.equals("enableEmailNotification")) {
				enableEmailNotification = "true";
			}
		}
		refinedParams.put("enableEmailNotification", enableEmailNotification);
	}
	
	/**
	 * <p>Extracts valid arguments from the typeParameters sent from velocity and returns them as a HashMap</p>
	 * @param params, All current velocity context's typeParameters to identify the expected parameters.
	 * @param refinedParams HashMap to store the params sent from velocity (valid string arguments).
	 */
	private void getDescriptorParamsForDontOverwrite (Map<String, Object> params, HashMap<String, String> refinedParams) {
		// Same rule as the e-mail option: a present key means "true", an absent key means "false".
		String dontOverwrite = "false";
		Collection<String> paramIds = params.keySet();
		for (String element: paramIds) {
			if (element.equals("dontOverwrite")) {
				dontOverwrite = "true";
			}
		}
		refinedParams.put("dontOverwrite", dontOverwrite);
	}	

	/************ SPECIFIC FUNCTIONS FOR ADVANCED SOURCE PARAMETER ********/
	
	/**
	 * <p>Sets all post-function's velocity parameters (built from descriptor's arguments) for rendering related controls in view screen</p>
	 * @param velocityParams All current velocity context's typeParameters.<p> 
	 * 	      Add new, persistent typeParameters here by using velocityParams.put("key", "value") 
	 * @param descriptor JIRA's descriptor object for this workflow postfunction
	 */
	private void getVelocityParamsForAdvancedSource (Map<String, Object> velocityParams, FunctionDescriptor descriptor) {
		// Each line of fieldsToBeSetData is one assignment of ten ", "-separated columns: target
		// id, target name, target type, source type, source type description, source field id or
		// encoded expression, source field name or "-", dontOverwrite, math operation, operation
		// description. For example: "12, Target, 2, field, Field in current issue, 34, Source,
		// false, sum, Sum of values".
		ArrayList<ArrayList<String>> fieldsToBeSetDataRows = new ArrayList<ArrayList<String>>();
		String fieldsToBeSetData = (String) descriptor.getArgs().get("fieldsToBeSetData");
		// Without a stored list, one line is rebuilt from the single-assignment arguments
		// selectedTargetField, selectedSourceField, sourceType, sourceExpression, dontOverwrite
		// and mathOperation.
		if (fieldsToBeSetData == null) {
			fieldsToBeSetData = "";
									
			GeneralizedField targetField = new GeneralizedField((String) descriptor.getArgs().get("selectedTargetField"));
			GeneralizedField sourceField = new GeneralizedField((String) descriptor.getArgs().get("selectedSourceField"));
			String sourceType = (String) descriptor.getArgs().get("sourceType");
			if (sourceType == null) {
				sourceType = "field";
			}
			// A line is built only when the target exists and, for a field source, the source
			// exists too. Otherwise the view shows no rows.
			if (targetField != null && targetField.exists() && (!sourceType.equals("field") || (sourceField != null && sourceField.exists()))) {
				fieldsToBeSetData += targetField.getIdAsLong() + ", " + targetField.getName() + ", " + targetField.getType();
				fieldsToBeSetData += ", " + sourceType + ", " + getSourceTypeDescription(sourceType);
				// Expression sources put a "-" placeholder in column 6, so every line has the same
				// column count as a field source.
				if (sourceType.equals("field")) {
					fieldsToBeSetData +=  ", " + sourceField.getIdAsLong() + ", " + sourceField.getName();
				} else {
					String sourceExpression = (String) descriptor.getArgs().get("sourceExpression");
					// The expression is URL-encoded here because a ", " inside it would otherwise
					// split it into extra columns.
					String encodedSourceExpression = WorkflowToolbox.URLEncode(sourceExpression);
					fieldsToBeSetData += ", " + encodedSourceExpression + ", -";
				}
				String dontOverwrite = (String) descriptor.getArgs().get("dontOverwrite");
				fieldsToBeSetData += ", " + (dontOverwrite == null? "false" : dontOverwrite);
		        String mathOperation = (String) descriptor.getArgs().get("mathOperation");
		        if (mathOperation == null) {
		        	mathOperation = "sum";
		        }
		        fieldsToBeSetData += ", " + mathOperation;
		        fieldsToBeSetData += ", " + getOperationDescription(mathOperation, sourceType, sourceField);
			} else {
				fieldsToBeSetData = "";
			}
		}
		// Lines are split on newlines, and blank lines are skipped.
		for (String s : fieldsToBeSetData.split("\\n")) {
			if (!s.trim().isEmpty()) {
				// The limit of -1 keeps trailing empty columns. A text source gives an empty
				// operation description, so the line ends in ", " and column 9 must still exist.
				String[] cols = s.split(", ", -1);
				ArrayList<String> row = new ArrayList<String>();
				String decodedTargetFieldName = cols[1];
				try {
					decodedTargetFieldName = URLDecoder.decode(decodedTargetFieldName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.error("*** Error while decoding expression value '" + decodedTargetFieldName + "'.");
				}
				row.add(decodedTargetFieldName);
		        row.add(cols[4]);
				
				String decodedExpression = cols[5];
		        try {
					decodedExpression = URLDecoder.decode(decodedExpression, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					log.error("*** Error while decoding expression value '" + cols[5] + "'.");
				}
		        
		        // The source type in column 3 decides how column 5 is rendered. Basic text has
		        // field ids replaced with names, advanced and math/time expressions are verified
		        // and wrapped in <code>, and any other type is shown as the source field name from
		        // column 6.
		        if (cols[3].equals("basicParsedText")) {
		        	row.add(ParsingService.replaceGeneralizedFieldIdsWithNames(decodedExpression, 0));
		        } else if (cols[3].equals("advancedParsedText")) {
		        	row.add("<code>" + ParsingService.verifyExpression(0, 0, 2, decodedExpression, 3, 3) + "</code>");
		        } else if (cols[3].equals("mathTimeExpression")) {
		        	row.add("<code>" + ParsingService.verifyExpression(0, 0, 2, decodedExpression, 2, 3) + "</code>");
		        } else { 
					String decodedSourceFieldName = cols[6];
			        try {
						decodedSourceFieldName = URLDecoder.decode(decodedSourceFieldName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						log.error ("*** Error while decoding expression value '" + decodedSourceFieldName + "'.");
					}
		        	row.add(decodedSourceFieldName);
		        }
				String overwrite = cols[7];
				// The check mark entity is shown only when the stored value is exactly "true".
				row.add((overwrite != null && overwrite.equals("true"))? "&#x2714;" : "");	    
				row.add(cols[9]);
				fieldsToBeSetDataRows.add(row);
			}
		}
		// The raw string is passed next to the parsed rows.
		velocityParams.put("fieldsToBeSetData", fieldsToBeSetData);
		velocityParams.put("fieldsToBeSetDataRows", fieldsToBeSetDataRows);
	}
	

	/**
	 * <p>Establishes the user-friendly name of a field assignment operation</p>
	 * @param operationValue Operation to be converted to user-friendly name
	 * @param sourceType Operation source type
	 * @param sourceField Object representing the source field
	 */
    private String getOperationDescription (String operationValue, String sourceType, GeneralizedField sourceField) {
    	// sourceField must be non-null even for expression sources, because its type is read
    	// before the source type is checked.
    	int sourceFieldType = sourceField.getType();
    	
	    String output = "";
	    // Returns "" when no combination matches, for example any text source, or "sum" on a field
	    // of type 3.
	    if (sourceType.equals("mathTimeExpression") || (sourceType.equals("field") && sourceFieldType == 2)) {
		    if (operationValue.equals("sum")) {
		    	output = "Sum of values";
		    } else if (operationValue.equals("min")) {
		    	output = "Lowest value";
		    } else if (operationValue.equals("max")) {
		    	output = "Highest value";
		    } else if (operationValue.equals("avg")) {
		    	output = "Average value";
		    }
	    } else if (sourceType.equals("field") && (sourceFieldType == 3 || sourceFieldType == 4)) {
		    if (operationValue.equals("min")) {
		    	output = "Lowest date";
		    } else if (operationValue.equals("max")) {
		    	output = "Highest date";
		    }
	    } else if (sourceType.equals("field") && sourceFieldType == 9) {
		    if (operationValue.equals("min")) {
		    	output = "Lowest priority";
		    } else if (operationValue.equals("max")) {
		    	output = "Highest priority";
		    }
	    }
	    return output;
	  }
    
	/**
	 * <p>Establishes the user-friendly name of a field assignment source type</p>
	 * @param sourceType sourceType to translate to a more user-friendly name
	 */
    protected String getSourceTypeDescription (String sourceType) {
	    String output;
	    // A null source type is described as "field", the same default used when the view rebuilds
	    // a line.
	    if (sourceType == null || sourceType.equals("field")) {
	    	output = "Field in current issue";
	    } else if (sourceType.equals("basicParsedText")) {
	    	output = "Parsed text (basic mode)";
	    } else if (sourceType.equals("advancedParsedText")) {
	    	output = "Parsed text (advanced mode)";
	    } else if (sourceType.equals("mathTimeExpression")) {
	    	output = "Math/Time expression";
	    } else {
	    	output = "Unknown Source Type";
	    }
	    return output;
	  }

	/**
	 * <p>Sets all advanced source field assignment typeParameters (built from descriptor's arguments) for rendering related controls when editing post-function</p>
	 * @param params All current velocity context's typeParameters.<p> 
	 * 	      Add new, persistent typeParameters here by using refinedParams.put("key", "value") 
	 * @param refinedParams HashMap with the arguments to set in the current descriptor to save the information provided in the input form.
	 */
	private void getDescriptorParamsForAdvancedSource(Map<String, Object> params, HashMap<String, String> refinedParams) {
		// The whole multi-line assignment string is stored unchanged as one descriptor argument.
		refinedParams.put("fieldsToBeSetData", extractSingleParam(params, "fieldsToBeSetData"));
	} 
}
