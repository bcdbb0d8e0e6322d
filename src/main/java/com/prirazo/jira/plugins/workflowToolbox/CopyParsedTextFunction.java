/*
 * Writes text built from a template into a chosen issue field when a transition runs. After
 * initialisation and the don't-overwrite check, the text is expanded either by basic substitution
 * or by the expression parser, depending on the stored parsing mode. The result is then written as
 * the run-as user. Parser failures are logged and rethrown as WorkflowException, so nothing is
 * written when the text cannot be parsed.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TokenMgrError;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents the Post-Function that sets the value of a specific field with a
 * parsed text
 */
public class CopyParsedTextFunction extends AbstractPostfunction implements FunctionProvider {
	private static Logger log = Logger.getLogger(CopyParsedTextFunction.class);

	public CopyParsedTextFunction(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// A false result from initialisation skips the function entirely.
		if (!this.initialize(transientVars, args, ps)) {
			return;
		}

		// Selected field to write
		GeneralizedField targetGeneralizedField = new GeneralizedField(
				(String) args.get("selectedTargetGeneralizedField"));

		// Stops here when the don't-overwrite option says the target must keep its current value.
		if (!this.evaluateDontOverwrite(targetGeneralizedField)) {
			return;
		}

		// Parsing mode
		String parsingMode = (String) args.get("parsingMode");
		// Descriptors without a stored mode are treated as basic, the same default the factory's
		// view uses.
		if (parsingMode == null) {
			parsingMode = "basic"; // Default when not configured
		}

		// Run as user
		ApplicationUser actingUser = runAs();

		// Text to parse
		String textToParse = (String) args.get("textToParse");

		String parsedText = "";

		// Basic mode only substitutes field references in the text. Advanced mode evaluates the
		// text as an expression and takes its string value.
		if (parsingMode.equals("basic")) {
			// Basic character substitution
			parsedText = ParsingService.parseInBasicMode(textToParse, sesionIssue, 3, sesionIssue, transientVars);

			// Write parsed text
			writeParsedText(sesionIssue, targetGeneralizedField, actingUser, parsedText,transientVars);
		} else if (parsingMode.equals("advanced")) {
			// Parse in Advanced Mode (this mode uses the built Parser)
			Parser parser = ParsingService.newParser(sesionIssue, textToParse, 3, sesionIssue, transientVars);
			// The write happens only after getStringValue succeeds, so a failed parse leaves the
			// target unchanged.
			try {
				parsedText = parser.getStringValue();

				// Write parsed text
				writeParsedText(sesionIssue, targetGeneralizedField, actingUser, parsedText,transientVars);
			} catch (ParseException e) {
				log.error("*** PARSE ERROR IN TEXT TO PARSE IN ADVANCED MODE \"" + textToParse + "\": " + e.getMessage());
				throw new WorkflowException("Bad expression in post-function \"Copy a parsed text to a field\". Edit post-function configuration and debug entered expression." );
			} catch (TokenMgrError e) {
				log.error("*** LEXICAL ERROR IN TEXT TO PARSE IN ADVANCED MODE \"" + textToParse + "\": " + e.getMessage());
				throw new WorkflowException("Bad expression in post-function \"Copy a parsed text to a field\". Edit post-function configuration and debug entered expression." );
			} 
		} else {
			// Any mode other than basic or advanced fails the transition.
			log.error("*** INVALID PARSING MODE: \"" + parsingMode + "\"");
			throw new WorkflowException("Invalid parsing mode: \"" + parsingMode + "\". Please notify an issue at https://vendor-support.example/servicedesk/customer/portal/2");
		}
	}

	/**
	 * Unlike the cascading copy, this passes the run-as user to setValue, so the write is
	 * attributed to that user.
	 */
	private void writeParsedText(Issue issue, GeneralizedField targetGeneralizedField, ApplicationUser actingUser, String parsedText, Map<String, Object> transientVars) {
		log.debug("*** WRITING " + parsedText + " INTO FIELD " + targetGeneralizedField.getName());
		targetGeneralizedField.setValue(issue, parsedText, issue, actingUser, 3, transientVars);
	}
}
