/*
 * Reformats the value of one configured field during a workflow transition. execute reads the
 * target field, stops when its string value is null, then branches on field type: select,
 * multi-select and cascading values are changed by rewriting each Option's own value through
 * OptionsManager, version names through JIRACompatibilityHelper, labels by writing a formatted
 * set, several types are left alone, and every other type gets its string value formatted and
 * written back. formatValue does the text work, driven by the inherited args map: whitespace
 * first, then case, then an optional find-and-replace.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.version.Version;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.JIRACompatibilityHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.log4j.Logger;

public class FormatTextFunction extends AbstractPostfunction implements FunctionProvider {

	private static Logger log = Logger.getLogger(FormatTextFunction.class);
	
	/**
	 * Used only by formatOption to store the new text of an Option.
	 */
	private final OptionsManager optionsManager;
	
    public FormatTextFunction(OptionsManager optionsManager, PluginLicenseManager licenseManager) {
        // Constructor
        super(licenseManager);
        this.optionsManager = optionsManager;
    }

	@SuppressWarnings({ "rawtypes", "unchecked" })
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// Initialize AbstractPostfunction class
    	if(!initialize(transientVars, args, ps)) {
    		return;
    	}

		// Get parameters
    	GeneralizedField targetField = new GeneralizedField((String)args.get("selectedTargetCustomField"));
    	String stringValue = targetField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
    	
    	// If there is no value in target field, exit
		if(stringValue == null) {
			return;
		}
		
		// The typed value is fetched as well because the option, label and version branches work
		// on objects rather than on the string.
		Object value = targetField.getValue(sesionIssue, 3, sesionIssue, transientVars);
		
		if(targetField.getType() == GeneralizedFieldManager.TYPE_CascadingSelect) {
			if(value != null && value instanceof HashMap<?,?>) {
				HashMap<String, Option> cascadingSelectValue = (HashMap<String, Option>) value;
				// The parent option sits under CascadingSelectCFType.PARENT_KEY and the child
				// under key "1"; a missing child reaches formatOption as null and is only logged.
				Option rootOption = cascadingSelectValue.get(CascadingSelectCFType.PARENT_KEY);
				Option childOption = cascadingSelectValue.get("1");
				
				formatOption(rootOption);
				formatOption(childOption);
			}
		} else if(targetField.getType() == GeneralizedFieldManager.TYPE_Select) {
			formatOption(value);
		} else if(targetField.getType() == GeneralizedFieldManager.TYPE_MultiSelect) {
			if(value != null && value instanceof Collection<?>) {
				Collection<?> multiSelectValues = (Collection<?>) value;
				for(Object o: multiSelectValues) {
					formatOption(o);
				}
			} else {
				// A value that is not a collection is logged and the field is left as it was.
				log.error("*** EXPECTED \"Option\" OBJECT BUT RECEIVED " + ((value != null)? value.getClass().getName() + " OBJECT " + value: "null"));
			}
		} else if(targetField.getType() == GeneralizedFieldManager.TYPE_User || targetField.getType() == GeneralizedFieldManager.TYPE_MultiUser
				|| targetField.getType() == GeneralizedFieldManager.TYPE_Group || targetField.getType() == GeneralizedFieldManager.TYPE_MultiGroup) {
			// These field types are left unchanged
		} else if(targetField.getType() == GeneralizedFieldManager.TYPE_Labels) {
			if(value != null && value instanceof HashSet<?>) {
				HashSet<String> formatedLabels = new HashSet<String>();
				HashSet<?> labels = (HashSet<?>) value;
				for(Object l: labels) {
					if(l != null && l instanceof String) {
						String label = (String) l;
						formatedLabels.add(formatValue(label));
					}
				}
				
				// Non-string entries are skipped, which makes the sizes differ; two labels that
				// format to the same text, such as "Bug " and "Bug" with trimRight, also collapse
				// into one entry. In either case nothing is written.
				if(formatedLabels.size() == labels.size()) {		// If all of them were strings
					targetField.setValue(sesionIssue, formatedLabels, sesionIssue, 3, transientVars);
				}
			}
		} else if(targetField.getType() == GeneralizedFieldManager.TYPE_Components) {
			// This field type is left unchanged
		} else if(targetField.getType() == GeneralizedFieldManager.TYPE_Versions || targetField.getType() == GeneralizedFieldManager.TYPE_Version) {
			if(value != null && value instanceof Collection<?>) {
				Collection<?> versionsValues = (Collection<?>)value;
				for(Object v: versionsValues) {
					if(v != null && v instanceof Version) {
						Version version = (Version)v;
						// Only the version name is formatted; the description is passed back
						// unchanged.
						JIRACompatibilityHelper.editVersionDetails(version, formatValue(version.getName()), version.getDescription());
					}
				}
			}
		} else if(targetField.getType() == GeneralizedFieldManager.TYPE_MultiLevelCascading || targetField.getType() == GeneralizedFieldManager.TYPE_Resolution || targetField.getType() == GeneralizedFieldManager.TYPE_Status
				|| targetField.getType() == GeneralizedFieldManager.TYPE_Priority || targetField.getType() == GeneralizedFieldManager.TYPE_SecurityLevel || targetField.getType() == GeneralizedFieldManager.TYPE_Project
				|| targetField.getType() == GeneralizedFieldManager.TYPE_Attachments || targetField.getType() == GeneralizedFieldManager.TYPE_IssueType || targetField.getType() == GeneralizedFieldManager.TYPE_Status_category
				|| targetField.getType() == GeneralizedFieldManager.TYPE_Workflow_transition) {
			// These field types are left unchanged
		} else {
			// Every type not matched above gets its string value formatted and written back to the
			// issue.
			targetField.setValue(sesionIssue, formatValue(stringValue), sesionIssue, 3, transientVars);
		}
	}

	/**
	 * Non-Option values, including null, are logged and skipped, so one bad entry does not stop
	 * the rest of a multi-select from being formatted.
	 */
	private void formatOption(Object value) throws WorkflowException {
		if(value != null && value instanceof Option) {
			// Get the value
			Option option = (Option) value;
			// Format it
			optionsManager.setValue(option, formatValue(option.getValue()));
		} else {
			log.error("*** EXPECTED \"Option\" OBJECT BUT RECEIVED " + ((value != null)? value.getClass().getName() + " OBJECT " + value: "null"));
		}
	}

	/**
	 * Applies the configured changes to one string and returns it; each boolean option counts as
	 * on only when its stored value equals "true".
	 */
	private String formatValue(String formatedText) throws WorkflowException {
		// First, format the whitespace in string
		if(args.get("removeAllBlanks").equals("true")) {
			// removeAllBlanks takes precedence, so the three trim options are ignored when it is
			// set. Example: "  a   b  " becomes "ab" here, or "a b" with trimRight, trimLeft and
			// interiorTrim.
			formatedText = formatedText.replaceAll("\\s+", "");	// Get rid of all whitespace characters: space, tab, newline, etc
		} else {
			if(args.get("trimRight").equals("true")) {
				formatedText = formatedText.replaceAll("\\s+$", "");	// Take out any whitespace characters at the end of the string
			}
			if(args.get("trimLeft").equals("true")) {
				formatedText = formatedText.replaceAll("^\\s+","");	// Take out any whitespace characters at the beginning of the string
			}
			if(args.get("interiorTrim").equals("true")) {
				formatedText = formatedText.replaceAll("\\b\\s{2,}\\b", " ");	// Replace two or more consecutive whitespace characters between words with a single space
			}
		}

		// Change case
		String caseChange = (String) args.get("caseChange");
		// Any caseChange value other than these three leaves the case alone; capitalize
		// upper-cases the first letter of each whitespace-separated word, so "hello world" becomes
		// "Hello World".
		if(caseChange.equals("toUpperCase")) {
			formatedText = formatedText.toUpperCase();
		} else if(caseChange.equals("toLowerCase")) {
			formatedText = formatedText.toLowerCase();
		} else if(caseChange.equals("capitalize")) {
			formatedText = WordUtils.capitalize(formatedText);
		}
		
        // Replace string in text field
		String textToBeFound = (String) args.get("textToBeFound");
		// Find-and-replace runs only when a search text is configured; its field references are
		// parsed before composeEndingRegepx turns it into a regular expression according to
		// textToBeFoundType.
		if(textToBeFound != null && !textToBeFound.isEmpty()) {
			// Parse textToBeFound
			textToBeFound = ParsingService.parseInBasicMode(textToBeFound, sesionIssue, 3, sesionIssue, transientVars);
			String textToBeFoundType = (String) args.get("textToBeFoundType");
			String regularExpressionForTextToBeFound = TextExtractorFunction.composeEndingRegepx(textToBeFound, textToBeFoundType);
			
			// Verify regular expression of textToBeFound
			try {
				// Compiling here turns a bad pattern into a WorkflowException naming the
				// parameter, instead of a PatternSyntaxException from the replace below.
				Pattern.compile(regularExpressionForTextToBeFound);
			} catch (PatternSyntaxException e) {
				throw new WorkflowException("Syntax error in regular expression \"" + textToBeFound + "\" introduced in parameter \"Substring to be found\" at " + "\"Format text field value\" post-function." );
			}
			
			// Parse replacementText
			String replacementText = (String) args.get("replacementText");
			// This is used as a regex replacement string, so "$1" refers to a captured group, and
			// "$" and "\" written here have special meaning. The field values put in by parsing are
			// taken literally.
			StringBuffer parsedReplacementText = new StringBuffer();
			// Matches references written as %{ followed by an optionally negative integer or
			// decimal and }. Example: "[$1] %{n}" whose reference yields "a$b" becomes "[$1]
			// a\$b", which the replace later emits as the captured group followed by the literal
			// "a$b".
			Matcher fieldReference = Pattern.compile("%\\{-?\\d+(\\.\\d+)?\\}").matcher(replacementText);
			while(fieldReference.find()) {
				// Appending an empty replacement copies the text before the reference and drops
				// the reference itself, so the quoted value takes its place.
				fieldReference.appendReplacement(parsedReplacementText, "");
				parsedReplacementText.append(Matcher.quoteReplacement(ParsingService.parseInBasicMode(fieldReference.group(), sesionIssue, 3, sesionIssue, transientVars)));
			}
			replacementText = fieldReference.appendTail(parsedReplacementText).toString();
			
			// Replace occurrence(s)
			String replacementOperation = (String)args.get("replacementOperation");
			// Only "all" replaces every match; any other value, including the default "first",
			// replaces just the first.
			if(replacementOperation.equals("all")) {
				formatedText = formatedText.replaceAll(regularExpressionForTextToBeFound, replacementText);
			} else {
				formatedText = formatedText.replaceFirst(regularExpressionForTextToBeFound, replacementText);
			}
		}
		
		return formatedText;
	}

}
