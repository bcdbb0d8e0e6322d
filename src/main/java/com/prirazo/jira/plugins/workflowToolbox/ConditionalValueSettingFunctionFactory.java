/*
 * Supplies the configuration screens for the post-function that sets a field from conditional
 * rules, and checks those rules before they are shown. getVelocityParamsForInput fills the option
 * lists and getVelocityParamsForView turns the stored descriptor arguments back into template
 * values. getVelocityParamsForEdit runs both, input first. verifySettingRules splits the rule text
 * into lines and parses each one through ConditionalValueSettingFunction.processSettingRule and
 * ParsingService. It returns an HTML rendition plus error details in a ParserCheckResult.
 * getDescriptorParams writes the submitted form values back as the descriptor arguments that the
 * view later reads.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserCheckResult;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JWTGenericException;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Represents de Post-Function that sets the value of a specific field, if the
 * value fulfills a condition
 */
public class ConditionalValueSettingFunctionFactory extends AbstractPostfunctionFactory
		implements WorkflowPluginFunctionFactory {
	private static Logger log = Logger.getLogger(ConditionalValueSettingFunctionFactory.class);

	/**
	 * Enables the run-as, don't-overwrite and conditional-execution optional parameters; the
	 * meaning of the trailing true flag is decided by the superclass.
	 */
	public ConditionalValueSettingFunctionFactory(PluginLicenseManager licenseManager) {
		super(new OptionalParameter[] { OptionalParameter.RUN_AS, OptionalParameter.DONT_OVERWRITE,
				OptionalParameter.CONDITIONAL_EXECUTION }, licenseManager, true);
	}

	protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		this.getCommonParamsForInput(velocityParams);

		// Add advanced math parser support
		WorkflowToolbox.addMathParserFields(velocityParams, 0);

		// Both the plain and the evaluable field lists come from the same call, so the template
		// gets two keys backed by identical content; only the target list is narrowed to writable
		// fields.
		velocityParams.put("generalizedFields",
				Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));

		velocityParams.put("evaluableGeneralizedFields",
				Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));

		velocityParams.put("modifiableGeneralizedFields",
				Collections.unmodifiableCollection(GeneralizedFieldManager.getWritableGeneralizedFieldObjects()));
	}

	/**
	 * The edit form needs the option lists from input and the saved selections from view, so both
	 * run on the same map; view runs second and wins on any shared key.
	 */
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		this.getVelocityParamsForInput(velocityParams);
		this.getVelocityParamsForView(velocityParams, descriptor);
	}

	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
		this.getCommonParamsForView(velocityParams, descriptor);

		// Selected field to evaluate
		String toEvaluateGeneralizedFieldId = (String) descriptor.getArgs().get("toEvaluateGeneralizedField");
		velocityParams.put("toEvaluateGeneralizedField", new GeneralizedField(toEvaluateGeneralizedFieldId));

		// Selected field to set
		String targetGeneralizedFieldId = (String) descriptor.getArgs().get("targetGeneralizedField");
		GeneralizedField targetGeneralizedField = new GeneralizedField(targetGeneralizedFieldId);
		velocityParams.put("targetGeneralizedField", targetGeneralizedField);

		// Active full evaluation?
		String fullEvaluation = (String) descriptor.getArgs().get("fullEvaluation");
		// Descriptors saved without this argument are shown with full evaluation off.
		if (fullEvaluation == null) {
			fullEvaluation = "false"; // Not full evaluation when not configured
		}
		velocityParams.put("fullEvaluation", fullEvaluation);

		// Set rules
		String settingRules = (String) descriptor.getArgs().get("settingRules");
		velocityParams.put("settingRules", settingRules);

		// Verify setting rules (parsing time errors and well-formedness)
		ParserCheckResult parsingResult = verifySettingRules(targetGeneralizedField, settingRules);
		velocityParams.put("verifiedSettingRules", parsingResult.getHTMLEscapedParsedExpression());
	}

	/**
	 * Each newline-separated line is one rule, and its HTML is assembled in rule order: mode
	 * flags, IF part, condition, THEN part, value. Parse failures are caught per rule, so one bad
	 * rule does not stop the others from being checked. Rules are only split when the target field
	 * exists; otherwise a single message is recorded and no rendition is produced.
	 */
	public static ParserCheckResult verifySettingRules(GeneralizedField targetGeneralizedField, String settingRules) {
		// Starts as success and is replaced below whenever any error detail has been collected.
		String error = "success";
		StringBuilder verifiedSettingRules = new StringBuilder();
		StringBuilder wholeErrorDetails = new StringBuilder();
		if (targetGeneralizedField.exists()) {
			String[] rules = settingRules.split("\n");
			for (int i = 0; i < rules.length; i++) {
				String currentRule = "";
				String currentErrorDetails = "";
				try {
					// Index use below: 0 is the condition, 1 the value, 2 the IF text, 3 the THEN
					// text and 4 the mode flags; a line in bad format surfaces as
					// JWTGenericException.
					String[] parameters = ConditionalValueSettingFunction.processSettingRule(rules[i]);
					
					ParserCheckResult result = null;
					
					// --- #0.1: Add programming mode flags ---
					currentRule += parameters[4];

					// --- #0.2: Add "IF" bit ---
					currentRule += parameters[2];

					// --- #1: Condition type: LITERAL | BOOLEAN expression ---
					if(parameters[2].charAt(0) == '[') {
						//	A Boolean expression of the form "condition = Resolved AND currentUser() = issue.creator"
						//	Parsing as BOOLEAN expression
						result = ParsingService.checkExpression(0,
								0,
								1,
								parameters[0],
								1,
								3,
								5);
						
						// On success the parser's own escaped rendition is shown; on failure the
						// raw condition is escaped and shown, and a list item with the reduced
						// parser message is added for this rule.
						if(result.getError().equals("success")) {
							currentRule += "<code>" + result.getHTMLEscapedParsedExpression() + "</code>";
						} else {
							currentRule += "<code>" + StringEscapeUtils.escapeHtml4(parameters[0]) + "</code>";
							currentErrorDetails += "<li><strong>Parse error in BOOLEAN expression</strong> <span class=\"framedCode\">" +
												   StringEscapeUtils.escapeHtml4(parameters[0]) + "</span>: <em>" + ParsingService.reduce(result.getErrorDetails()) + "</em></li>";
						}
						
					} else { 
						//	A Literal expression of the form "<> EMPTY"
						currentRule += StringEscapeUtils.escapeHtml4(ParsingService.replaceGeneralizedFieldIdsWithNames(parameters[0], 4));
					}
					
					// --- #2: Add THEN bit ---
					currentRule += parameters[3];
					
					// --- Special case: Advanced programming mode ---
					boolean advancedParsingMode = parameters[4].contains(Character.toString('a'));

					// --- #3: Condition type: MATH or STRING according to value type ---
					if (advancedParsingMode && !ConditionalValueSettingFunction.isNumericField(targetGeneralizedField)) {	// ADVANCED and STRING fields > Advanced STRING expression
						// Advanced mode with a non-numeric target checks the value as a string
						// expression; numeric targets in advanced mode, or values that look like
						// math formulas, fall to the math branch below.
						result = ParsingService.checkExpression(0,
								0,
								1,
								parameters[1],
								3,
								3,
								5);
						
						if(result.getError().equals("success")) {
							currentRule += "<code>" + result.getHTMLEscapedParsedExpression() + "</code>";
						} else {
							currentRule += "<code>" + StringEscapeUtils.escapeHtml4(parameters[1]) + "</code>";
							currentErrorDetails += "<li><strong>Parse error in STRING expression</strong> <span class=\"framedCode\">" +
												   StringEscapeUtils.escapeHtml4(parameters[1]) + "</span>: <em>" + ParsingService.reduce(result.getErrorDetails()) + "</em></li>";
						}
						
					} else if (ConditionalValueSettingFunction.seemsMathFormula(parameters[1], targetGeneralizedField, 3) ||
							   (advancedParsingMode && ConditionalValueSettingFunction.isNumericField(targetGeneralizedField))) {	// ADVANCED and NUMERICS fields > Advanced MATH expression
						//	A Math expression
						result = ParsingService.checkExpression(0,
								0,
								1,
								parameters[1],
								2,
								3,
								5);
						
						// Same success and failure handling as the condition, labelled as a
						// MATH/TIME error.
						if(result.getError().equals("success")) {
							currentRule += "<code>" + result.getHTMLEscapedParsedExpression() + "</code>";
						} else {
							currentRule += "<code>" + StringEscapeUtils.escapeHtml4(parameters[1]) + "</code>";
							currentErrorDetails += "<li><strong>Parse error in MATH/TIME expression</strong>  <span class=\"framedCode\">" +
												   StringEscapeUtils.escapeHtml4(parameters[1]) + "</span>: <em>" + ParsingService.reduce(result.getErrorDetails()) + "</em></li>";
						}
						
					} else {	// BASIC MODE > LITERAL expression
						//	A String expression
						currentRule += StringEscapeUtils.escapeHtml4(ParsingService.replaceGeneralizedFieldIdsWithNames(parameters[1], 4));
					}
				} catch (JWTGenericException e) {
					// Anything already appended to currentRule is kept, then the whole raw line is
					// added escaped, so a format error still shows the offending rule text.
					currentRule += StringEscapeUtils.escapeHtml4(rules[i]);
					currentErrorDetails += "<li><strong>BAD FORMAT in setting rule:</strong> <em>" + e.getMessage() + "</em></li>";
				} catch (WorkflowException e) {
					currentRule += StringEscapeUtils.escapeHtml4(rules[i]);
					currentErrorDetails += "<li><strong>ERROR in setting rule:</strong> <em>" + e.getMessage() + "</em></li>";
				}

				// Rule numbers are 1-based, so the third line fails as "ERROR IN RULE 3" and is
				// wrapped in red, while its details get their own heading and list.
				if (!currentErrorDetails.isEmpty()) {
					verifiedSettingRules.append("<span style=\"color:red;\">ERROR IN RULE " + (i+1) + ": " + currentRule + "</span>");
					wholeErrorDetails.append("<h4>Errors found in Rule " + (i+1) + ":</h4>");
					wholeErrorDetails.append("<ul>" + currentErrorDetails + "</ul>");
				} else {
					verifiedSettingRules.append(currentRule);
				}
				// Line breaks go only between rules: three rules give two breaks and none trails
				// the last one.
				if (i<rules.length-1) {
					verifiedSettingRules.append("<br>");
				}
			}
		} else {
			error = "unexpected_error";
			wholeErrorDetails.append("Target field not found. Setting rules can't be validated.");
		}

		// Any collected detail, whether from a rule or from a missing target, makes the status
		// parsing_error.
		if (wholeErrorDetails.length() > 0) {
			error = "parsing_error";
		}
		// The original, unprocessed rule text is returned alongside the HTML rendition and the
		// details.
		return new ParserCheckResult(error, wholeErrorDetails.toString(), settingRules, null, null,
				verifiedSettingRules.toString(), "settingRules");

	}

	/**
	 * Collects the common parameters and then the three text arguments. fullEvaluation is stored
	 * through the boolean extractor, and the view reads it back as a string.
	 */
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = this.getCommonDescriptorParams(params);
		refinedParams.put("toEvaluateGeneralizedField", this.extractSingleParam(params, "toEvaluateGeneralizedField"));
		refinedParams.put("settingRules", this.extractSingleParam(params, "settingRules"));
		refinedParams.put("targetGeneralizedField", this.extractSingleParam(params, "targetGeneralizedField"));
		refinedParams.put("fullEvaluation", this.extractBooleanParameter(params, "fullEvaluation"));
		return refinedParams;
	}
}
