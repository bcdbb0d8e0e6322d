/*
 * Numbers the token kinds of the schedule grammar. tokenImage maps each kind to its display text;
 * for example, tokenImage[HYPHEN] is "-" and tokenImage[COMMA] is ",".
 */
package com.prirazo.jira.plugins.workflowToolbox.schedule;

public interface ScheduleParserConstants {

	int EOF = 0;
	int DIGITS = 6;
	int DIGIT = 7;
	int DAY_OF_MONTH = 8;
	int MONTH_INITIALS = 9;
	int DAY_OF_WEEK_INITIALS = 10;
	int MONTH = 11;
	int DAY_OF_WEEK = 12;
	int DATE_LITERAL = 13;
	int TIME_LITERAL = 14;
	int YEAR = 15;
	int HYPHEN = 16;
	int COMMA = 17;
	int SEMICOLON = 18;
	int OPEN_BRACKET = 19;
	int CLOSE_BRACKET = 20;
	int SLASH = 21;
	int EQUALS = 22;
	int DOT = 23;
	int LAST_ELEMENT_IN_YEAR = 24;
	int LAST_ELEMENT_IN_MONTH = 25;
	int DEFAULT = 0;
	/**
	 * Positions 1 to 5 hold kinds with no named constant; positions 2 to 5 show space, tab,
	 * newline and carriage return.
	 */
	String[] tokenImage = { "<EOF>", "<token of kind 1>", "\" \"",
			"\"\\t\"", "\"\\n\"", "\"\\r\"", "<DIGITS>", "<DIGIT>",
			"<DAY_OF_MONTH>", "<MONTH_INITIALS>", "<DAY_OF_WEEK_INITIALS>", "<MONTH>",
			"<DAY_OF_WEEK>", "<DATE_LITERAL>", "<TIME_LITERAL>", "<YEAR>", "\"-\"",
			"\",\"", "\";\"", "\"{\"", "\"}\"", "\"/\"", "\"=\"", "\".\"",
			"\"LL\"", "\"L\"" };

}
