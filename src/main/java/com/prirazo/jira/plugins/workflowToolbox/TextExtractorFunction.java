package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * Extracts from the text of the source field the values found between a leading and a trailing
 * delimiter, and writes them to the target field. Several occurrences are joined with ", ". A
 * date-time value written to a date or date-time field is written as a date.
 */
public class TextExtractorFunction extends AbstractPostfunction implements FunctionProvider {

	private static Logger log = Logger.getLogger(TextExtractorFunction.class);

	public TextExtractorFunction(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		// Initialize AbstractPostfunction class
		if(!initialize(transientVars, args, ps)) {
			return;
		}

		GeneralizedField targetField = new GeneralizedField((String)args.get("selectedTargetField"));
		if(!evaluateDontOverwrite(targetField)) {
			return;
		}
		ApplicationUser actingUser = runAs();

		GeneralizedField sourceField = new GeneralizedField((String)args.get("selectedSourceField"));
		String sourceText = sourceField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
		// A source field that does not exist gives nothing to extract
		if(sourceText == null) {
			return;
		}

		// The delimiters and the value pattern may contain field codes, which are parsed first
		String leadingPattern = composeEndingRegepx(ParsingService.parseInBasicMode((String)args.get("leadingPattern"), sesionIssue, 3, sesionIssue, transientVars),
				(String)args.get("leadingPatternType"));
		String trailingPattern = composeEndingRegepx(ParsingService.parseInBasicMode((String)args.get("trailingPattern"), sesionIssue, 3, sesionIssue, transientVars),
				(String)args.get("trailingPatternType"));
		String valuePatternType = (String)args.get("valuePatternType");
		String valuePattern = ParsingService.parseInBasicMode((String)args.get("valuePattern"), sesionIssue, 3, sesionIssue, transientVars);
		boolean isDatetime = "datetime".equals(valuePatternType);

		String valueRegularExpression;
		if("regexp".equals(valuePatternType) || "regexpIgnoreCase".equals(valuePatternType)) {
			valueRegularExpression = composeEndingRegepx(valuePattern, valuePatternType);
		} else if(isDatetime) {
			valueRegularExpression = dateFormatToRegexp(valuePattern);
		} else {
			// Any other type takes any text: up to the trailing delimiter, or to the end of the
			// text when there is none.
			valueRegularExpression = trailingPattern.isEmpty() ? ".*" : ".*?";
		}

		// Named groups keep the numbering of groups inside a user's regular expression intact
		Pattern pattern;
		try {
			pattern = Pattern.compile("(?<leading>" + leadingPattern + ")(?<value>" + valueRegularExpression + ")(?<trailing>" + trailingPattern + ")",
					Pattern.DOTALL | Pattern.UNICODE_CASE);
		} catch (PatternSyntaxException e) {
			throw new WorkflowException("Syntax error in regular expression \"" + e.getPattern() + "\" at \"Text extractor\" post-function.");
		}

		// A positive number limits the occurrences read; anything else reads all of them
		int ocurrencesToBeRead = Integer.MAX_VALUE;
		String ocurrences = (String)args.get("ocurrencesToBeRead");
		if(ocurrences != null && ocurrences.trim().matches("\\d{1,9}") && Integer.parseInt(ocurrences.trim()) > 0) {
			ocurrencesToBeRead = Integer.parseInt(ocurrences.trim());
		}
		boolean includeLeadingDelimiter = "true".equals(args.get("includeLeadingDelimiter"));
		boolean includeTrailingDelimiter = "true".equals(args.get("includeTrailingDelimiter"));
		boolean dateTarget = targetField.getType() == GeneralizedFieldManager.TYPE_Date || targetField.getType() == GeneralizedFieldManager.TYPE_DateTime;

		ArrayList<String> extractedTexts = new ArrayList<String>();
		Date firstDate = null;
		Matcher matcher = pattern.matcher(sourceText);
		while(extractedTexts.size() < ocurrencesToBeRead && matcher.find()) {
			// Empty matches, possible when every pattern is empty, are not occurrences
			if(matcher.start() == matcher.end()) {
				continue;
			}
			if(isDatetime) {
				// A text shaped like the format that is not a valid date is not an occurrence
				Date date = parseDate(matcher.group("value"), valuePattern);
				if(date == null) {
					continue;
				}
				if(firstDate == null) {
					firstDate = date;
				}
			}
			int start = includeLeadingDelimiter ? matcher.start("leading") : matcher.start("value");
			int end = includeTrailingDelimiter ? matcher.end("trailing") : matcher.end("value");
			extractedTexts.add(sourceText.substring(start, end));
		}

		// Nothing found leaves the target field unchanged
		if(extractedTexts.isEmpty()) {
			log.debug("*** NO TEXT EXTRACTED FROM FIELD " + sourceField.getName());
			return;
		}
		if(isDatetime && dateTarget) {
			targetField.setValue(sesionIssue, new Timestamp(firstDate.getTime()), sesionIssue, actingUser, 3, transientVars);
		} else {
			targetField.setValue(sesionIssue, String.join(", ", extractedTexts), sesionIssue, actingUser, 3, transientVars);
		}
	}

	/**
	 * Returns a regular expression without capturing groups matching the pattern: "literal" (also
	 * for a null type) and "literalIgnoreCase" match the text as it is, "regexp" and
	 * "regexpIgnoreCase" take it as a regular expression. A null or empty pattern gives "".
	 */
	public static String composeEndingRegepx(String pattern, String patternType) {
		if(pattern == null || pattern.isEmpty()) {
			return "";
		}
		if("regexp".equals(patternType)) {
			return "(?:" + pattern + ")";
		} else if("regexpIgnoreCase".equals(patternType)) {
			return "(?iu:" + pattern + ")";
		} else if("literalIgnoreCase".equals(patternType)) {
			return "(?iu:" + Pattern.quote(pattern) + ")";
		}
		return Pattern.quote(pattern);
	}

	/**
	 * Translates a SimpleDateFormat pattern into a regular expression matching the texts it
	 * formats: numbers for numeric letters, words for month and day names, and the rest as it is.
	 */
	private static String dateFormatToRegexp(String dateFormat) {
		StringBuilder output = new StringBuilder();
		int i = 0;
		while(i < dateFormat.length()) {
			char c = dateFormat.charAt(i);
			if(c == '\'') {
				// Quoted text, where '' stands for a single quote
				int end = dateFormat.indexOf('\'', i + 1);
				if(end < 0) {
					end = dateFormat.length();
				}
				output.append(Pattern.quote(end == i + 1 ? "'" : dateFormat.substring(i + 1, end)));
				i = end + 1;
			} else if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				int end = i;
				while(end < dateFormat.length() && dateFormat.charAt(end) == c) {
					end++;
				}
				int count = end - i;
				boolean nextIsLetter = end < dateFormat.length() && Character.isLetter(dateFormat.charAt(end));
				if((c == 'M' || c == 'L') && count >= 3 || c == 'E' || c == 'a' || c == 'G') {
					output.append("\\p{L}+\\.?");
				} else if(c == 'z') {
					output.append("\\S+");
				} else if(c == 'Z' || c == 'X') {
					output.append("(?:Z|[+-]\\d{2}:?(?:\\d{2})?)");
				} else {
					// Adjacent numeric fields ("yyyyMMdd") need their exact width
					output.append(nextIsLetter ? "\\d{" + count + "}" : "\\d+");
				}
				i = end;
			} else {
				output.append(Pattern.quote(String.valueOf(c)));
				i++;
			}
		}
		return output.toString();
	}

	/**
	 * Returns null when the whole text is not a valid date in the given format.
	 */
	private static Date parseDate(String text, String dateFormat) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
		simpleDateFormat.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = simpleDateFormat.parse(text, position);
		return position.getIndex() == text.length() ? date : null;
	}
}
