/*
 * Shows the math/time expression stored for a field configuration and reads and writes it under
 * the "expression" parameter. getViewHtml loads the expression and, when it is present, runs it
 * through ParsingService.verifyExpressionWithoutHTML and prints the escaped result in a code
 * block. An absent or empty expression produces a red warning instead. A license warning is added
 * whenever LTool.check rejects the license manager passed in at construction.
 */
package com.prirazo.jira.plugins.workflowToolbox.fields.calculatedDateTime;

import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.fields.AbstractConfigItemType;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.LTool;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionConfigItemType extends AbstractConfigItemType{
	/**
	 * Public so other code can refer to the same parameter key the load and save helpers use.
	 */
	public static final String expressionKey = "expression";
	public static final String expressionDescription = "Math/Time Expression"; 

	
	private static final Logger log = LoggerFactory.getLogger(ExpressionConfigItemType.class);
	
	private final PluginLicenseManager licenseManager;

	public ExpressionConfigItemType(PluginLicenseManager licenseManager) {
		super(expressionKey, expressionDescription);
		this.licenseManager = licenseManager;
	}
	
	@Override
	public String getObjectKey() {
		return getPropKey();
	}
	
	public String getViewHtml(FieldConfig config, FieldLayoutItem fieldLayoutItem) {
		String expression = loadExpression(config.getCustomField().getIdAsLong(), config.getId());
		String output = "";
		// Both null and "" count as not configured and produce the warning instead of an attempt
		// to verify the expression.
		if (expression != null && !expression.isEmpty()){
			String parsedExpression = ParsingService.verifyExpressionWithoutHTML(expression, 2, 1);
			output += "<p>";
			// The verified text is escaped because it comes from user-entered expression text.
			output += "<code>" + StringEscapeUtils.escapeHtml4(parsedExpression);
			output += "</code></p>";
			
		} else {
			output += "<p style='color:red;'> WARNING: Math/Time Expression not yet initialized. </p>";
		}
		
		// The license check runs whether or not an expression exists, so both messages can appear
		// together.
		if (!LTool.check(licenseManager)){
			output += "<p>" + LTool.getViewLicenseWarning(licenseManager) + "</p>";
		}
		
		return output;
	}

	@Override
	public String getConfigAction() {
		return "CalculatedDateTimeConfig!expressionEdit.jspa";
	}
	
	public static String loadExpression(Long customFieldId, Long fieldConfigId){
		// The empty-string default means a field that has never been configured reads as "", the
		// same case as one explicitly cleared.
		return loadStringParameter(customFieldId, fieldConfigId, expressionKey, "");
	}
	
	public static void saveExpression(Long customFieldId, Long fieldConfigId, String expression){
		saveParameter(customFieldId, fieldConfigId, expressionKey, expression);
	}
	
}
