/*
 * Splits a text into plain fragments and string expressions enclosed in triple braces, then
 * evaluates, renders for display, or syntax-checks the pieces. The constructor fills two parallel
 * lists so that there is always one more plain fragment than there are expressions. Each other
 * method walks them in alternation: fragment i, then expression i, and finally the trailing
 * fragment. Plain fragments go through ParsingService basic-mode handling, while expressions go to
 * Parser or to the ParsingService expression checks.
 */
package com.prirazo.jira.plugins.workflowToolbox.parser;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class TextForMixedParsingMode {

    /**
     * Text before, between and after the matches, in order; it always holds one more element than
     * stringExpressions, and elements may be empty strings.
     */
    private ArrayList<String> basicFragments = new ArrayList<String>();
    /**
     * Contents of each triple-brace match, with the three braces on each side removed.
     */
    private ArrayList<String> stringExpressions = new ArrayList<String>();
    private final int mode;
    private final String rawText;

    public TextForMixedParsingMode(
            String rawText, final int mode) {
        this.mode = mode;
        this.rawText = rawText;
        // The lazy match stops at the first closing triple brace that is not followed by another
        // brace, so "{{{a}}}}" yields the expression "a}" rather than "a" followed by a stray
        // brace.
        Pattern pattern = Pattern.compile(
                "\\{{3}.+?\\}{3}(?!\\})");
        Matcher matcher = pattern.matcher(rawText);
        int lastEnd = 0;
        while (matcher.find()) {
            basicFragments.add(rawText.substring(
                    lastEnd, matcher.start()));
            String token = matcher.group();
            this.stringExpressions.add(token.substring(
                    3, token.length() - 3));
            lastEnd = matcher.end();
        }
        // Adds the trailing text after the last match. For input "a{{{x}}}b" the lists end as
        // ["a","b"] and ["x"]; with no match, the whole text becomes the single fragment.
        basicFragments.add(rawText.substring(lastEnd, rawText.length()));
    }

    ArrayList<String> getBasicFragments() {
        return this.basicFragments;
    }

    ArrayList<String> getStringExpressions() {
        return this.stringExpressions;
    }

    public String getValue(
            final Issue issue, final Issue sesionIssue,
            final Map<String, Object> transientVars) throws
            ParseException, WorkflowException {
        StringBuilder output = new StringBuilder();
        // These depth-level lists are created once per call, and the same instances are handed to
        // every Parser built in the loop; the issue list is seeded with the current issue.
        ArrayList<Double> numbersByDepthLevel = new ArrayList<Double>();
        ArrayList<String> stringsByDepthLevel = new ArrayList<String>();
        ArrayList<Issue> issuesByDepthLevel = new ArrayList<Issue>();
        issuesByDepthLevel.add(issue);

        int i;
        int nStringExpressions = this.getStringExpressions().size();
        ArrayList<String> advancedFragments = this.getStringExpressions();
        for (i = 0; i < nStringExpressions; i++) {
            // Each plain fragment is interpreted in basic mode before the expression that follows
            // it is evaluated, so the output keeps the original order.
            output.append(ParsingService.parseInBasicMode(
                    this.getBasicFragments().get(i), issue,
                    mode, sesionIssue, transientVars));
            if (i < nStringExpressions) {
                Parser parser = new Parser(numbersByDepthLevel,
                        stringsByDepthLevel, issuesByDepthLevel,
                        advancedFragments.get(i), mode,
                        sesionIssue, transientVars);
                output.append(parser.evaluateStringExpression());
            }
        }

        // After the loop, i equals the expression count, which indexes the final fragment that
        // follows the last expression.
        output.append(ParsingService.parseInBasicMode(
                this.getBasicFragments().get(i), issue,
                mode, sesionIssue, transientVars));
        return output.toString();
    }

    /**
     * Return configuration for view.
     *
     * @return String configuration for view
     */
    public String getConfigurationForView() {
        StringBuilder output = new StringBuilder();
        int i;
        int nStringExpressions = this.getStringExpressions().size();
        for (i = 0; i < nStringExpressions; i++) {
            output.append(ParsingService.replaceGeneralizedFieldIdsWithNames(
                    this.getBasicFragments().get(i),
                    4));
            if (i < nStringExpressions) {
                // Expressions are rewrapped in triple braces, so the view text keeps the layout of
                // the raw text, with field ids in the fragments replaced by names.
                output.append("{{{");
                output.append(ParsingService.verifyExpressionWithoutHTML(
                        this.getStringExpressions().get(i),
                        3, mode));
                output.append("}}}");
            }
        }

        output.append(ParsingService.replaceGeneralizedFieldIdsWithNames(
                this.getBasicFragments().get(i),
                4));
        return output.toString();
    }

    /**
     * Verify the syntactic integrity of a RawText
     * containing string expressions between triple braces
     *
     * @return ParserCheckResult
     */
    public ParserCheckResult verify() {
        ParserCheckResult output = null;
        String error = "success";
        String errorDetails;
        String textForView;
        String expression;
        StringBuilder errorDetailsBuilder = new StringBuilder();
        StringBuilder textForViewBuilder = new StringBuilder();
        ParserCheckResult result = null;

        int i;
        int nStringExpressions = this.getStringExpressions().size();
        for (i = 0; i < nStringExpressions; i++) {
            textForViewBuilder.append(ParsingService.replaceGeneralizedFieldIdsWithNames(
                    this.getBasicFragments().get(i),
                    0));
            expression = this.getStringExpressions().get(i);
            // Each expression is checked on its own. Failures are collected as HTML list items
            // numbered from 1, and the failing expression appears HTML-escaped in the view text
            // instead of its verified form.
            result = ParsingService.checkExpression(
                    0, 0,
                    1, expression,
                    3, mode, 1);
            if (!result.getError().equals("success")) {
                errorDetailsBuilder.append("<li><strong>Error in Expression " +
                (i + 1) + ":</strong> ");
                errorDetailsBuilder.append("<span class=\"framedCode\">");
                errorDetailsBuilder.append(StringEscapeUtils.escapeHtml4(
                        expression));
                errorDetailsBuilder.append("</span> >>> <em>");
                errorDetailsBuilder.append(ParsingService.reduce(
                        result.getErrorDetails()));
                errorDetailsBuilder.append("</em></li>");
                textForViewBuilder.append("{{{<span class=\"framedCode\">");
                textForViewBuilder.append(StringEscapeUtils.escapeHtml4(expression));
                textForViewBuilder.append("</span>}}}");
            } else {
                textForViewBuilder.append("{{{");
                textForViewBuilder.append("<span class=\"framedCodeGreen\">");
                textForViewBuilder.append(StringEscapeUtils.escapeHtml4(
                        ParsingService.verifyExpression(expression,
                        3, mode)));
                textForViewBuilder.append("</span>");
                textForViewBuilder.append("}}}");
            }
        }
        // The last fragment is appended here because the loop only handles the fragments that
        // precede an expression.
        textForViewBuilder.append(ParsingService.replaceGeneralizedFieldIdsWithNames(
                this.getBasicFragments().get(i),
                0));
        errorDetails = "";
        // Any collected item marks the whole text as a parsing error. With none, the view text
        // built above is discarded and replaced by the getConfigurationForView output.
        if (errorDetailsBuilder.length() > 0) {
            errorDetails = "<ul>" + errorDetailsBuilder.toString() + "</ul>";
            error = "parsing_error";
            textForView = textForViewBuilder.toString();
        } else {
            textForView = getConfigurationForView();
        }
        // The raw text is returned unchanged with the result, tagged with the textMixed type.
        output = new ParserCheckResult(error, errorDetails, rawText, null, null,
                textForView, "textMixed");
        return output;
    }
}
