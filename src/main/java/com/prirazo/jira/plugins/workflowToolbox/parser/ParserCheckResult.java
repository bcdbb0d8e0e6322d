/*
 * Holds the outcome of checking an expression with the parser: an error code string, its details,
 * the original and parsed expression, the parsed form with sample values, an HTML-escaped copy of
 * the parsed form and the expression type. Every field is final and set once by a constructor, and
 * each is exposed as an XML attribute through the JAXB @XmlAttribute annotation. The three
 * constructors differ only in where the escaped and sample-value fields come from: the first takes
 * both from the caller, the second derives the escaped form, and the third also derives it and
 * leaves the sample-value form null.
 */
package com.prirazo.jira.plugins.workflowToolbox.parser;

import javax.xml.bind.annotation.XmlAttribute;

import org.apache.commons.lang3.StringEscapeUtils;

public class ParserCheckResult {

	/**
	 * Codes for the error field; the constructors do not check that a passed value is one of them.
	 */
	public static final String ERROR_PARSING = "parsing_error";
	public static final String ERROR_LEXICAL = "lexical_error";
	public static final String ERROR_ILLEGAL_ARGUMENT = "ilegal_argument";
	public static final String ERROR_UNEXPECTED = "unexpected_error";
	public static final String ERROR_SUCCESS = "success";
	
	@XmlAttribute
	final private String error;
	@XmlAttribute
	final private String errorDetails;
	@XmlAttribute
	final private String parsedExpression;
	@XmlAttribute
	final private String parsedExpressionWithSampleValues;
	@XmlAttribute
	final private String originalExpression;
	@XmlAttribute
	final private String expressionType;
	@XmlAttribute
	final private String htmlEscapedParsedExpression;

	/**
	 * Stores the escaped form exactly as given, so it can differ from parsedExpression; the other
	 * constructors derive it instead.
	 */
	public ParserCheckResult(String error, String errorDetails, String originalExpression, String parsedExpression,
			String parsedExpressionWithSampleValues, String htmlEscapedParsedExpresion, String expressionType) {
		this.error = error;
		this.errorDetails = errorDetails;
		this.originalExpression = originalExpression;
		this.parsedExpression = parsedExpression;
		this.parsedExpressionWithSampleValues = parsedExpressionWithSampleValues;
		this.htmlEscapedParsedExpression = htmlEscapedParsedExpresion;
		this.expressionType = expressionType;
	}

	/**
	 * Same as the first constructor, except that the escaped form is computed from
	 * parsedExpression rather than passed in.
	 */
	public ParserCheckResult(String error, String errorDetails, String originalExpression, String parsedExpression,
			String parsedExpressionWithSampleValues, String expressionType) {
		this.error = error;
		this.errorDetails = errorDetails;
		this.originalExpression = originalExpression;
		this.parsedExpression = parsedExpression;
		this.parsedExpressionWithSampleValues = parsedExpressionWithSampleValues;
		// Derived with HTML4 escaping. For example, "a < b" is stored as "a &lt; b", and a null
		// expression stays null.
		this.htmlEscapedParsedExpression = StringEscapeUtils.escapeHtml4(parsedExpression);
		this.expressionType = expressionType;
	}

	/**
	 * Like the six-argument constructor but with no sample-value form, so
	 * getParsedWithSampleValues returns null.
	 */
	public ParserCheckResult(String error, String errorDetails, String originalExpression, String parsedExpression,
			String expressionType) {
		this.error = error;
		this.errorDetails = errorDetails;
		this.originalExpression = originalExpression;
		this.parsedExpression = parsedExpression;
		this.parsedExpressionWithSampleValues = null;
		this.htmlEscapedParsedExpression = StringEscapeUtils.escapeHtml4(parsedExpression);
		this.expressionType = expressionType;
	}

	public String getError() {
		return error;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public String getParsedExpression() {
		return parsedExpression;
	}

	/**
	 * Returns the copy stored at construction, not a fresh escape of the current parsed
	 * expression.
	 */
	public String getHTMLEscapedParsedExpression() {
		return htmlEscapedParsedExpression;
	}

	/**
	 * Returns parsedExpressionWithSampleValues, which is null when the five-argument constructor
	 * was used or null was passed.
	 */
	public String getParsedWithSampleValues() {
		return parsedExpressionWithSampleValues;
	}

	public String getOriginalExpression() {
		return originalExpression;
	}

	public String getExpressionType() {
		return expressionType;
	}
}
