/*
 * Checks field-reference tokens found while parsing and throws ParseException when a token names
 * no usable field or reaches deeper than the current nesting allows. Each field check first
 * compares the token's access depth with floatingDepth through checkFieldAccessDepthIndex. It then
 * gets a field id from ParserToolbox, builds a GeneralizedField and tests one capability, treating
 * a NumberFormatException from that step as an invalid id. The check methods return fixed
 * placeholder values rather than field values, and checkFieldCode picks among them by token
 * format.
 */
package com.prirazo.jira.plugins.workflowToolbox.parser;

import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.workflow.WorkflowException;

import org.apache.log4j.Logger;

/**
 * All members are static, and the logger and message fragments are the only state, none of which
 * changes.
 */
public class ParserObjectChecker 
{
	
	private static Logger log = Logger.getLogger(ParserObjectChecker.class);
	
	/**
	 * These message fragments follow a quoted code built by composeErrorMessage.
	 */
	private static final String INVALID_FIELD_ID = "doesn't correspond to an existing field code.";
	private static final String CASCADING_INDEX_OUT_OF_RANGE = "is out of range. Index for this field must between 0 and ";
	private static final String FIELD_DOESNT_SUPPORT_INDEXED_VALUES = "field doesn't support indexed values.";
	
	/**
	 * The depth check runs before the id lookup, so a token that is too deep fails with the depth
	 * message even if its field is valid. Passing means only that no exception was thrown.
	 */
	public static void checkMultiValueField(String tokenImage, int floatingDepth) throws ParseException
	{
		// First, check if the access depth specified in the token image is correct
		checkFieldAccessDepthIndex(tokenImage, floatingDepth);	
		
		String fieldId = ParserToolbox.getStringFieldId(tokenImage);
		boolean success;
		try {
			GeneralizedField gf = new GeneralizedField(fieldId);
			success = gf.isMultiValued();
		} catch(NumberFormatException e) {
			success = false;
		}
		if(!success)
			throw new ParseException(
					"\"" + tokenImage + "\" is not a valid Multi-Valued field identifier, i.e., Multi-Select, Checkboxes, Multi-User, Multi-Group, Versions, Labels, Components, Issues or Attachments.");
	}
	
	/**
	 * Always returns 1.0 on success, which is a placeholder number for checking and not the
	 * field's value.
	 */
	public static double checkNumericField(String tokenImage, int floatingDepth) throws ParseException
	{
		// First, check if the access depth specified in the token image is correct
		checkFieldAccessDepthIndex(tokenImage, floatingDepth);
		
		String fieldId = ParserToolbox.getNumericFieldId(tokenImage);
		boolean success = false;
		try {
			GeneralizedField gf = new GeneralizedField(fieldId);
			if(gf.exists()) {
				// The type is read only for an existing field, so a missing field fails here
				// whatever its id.
				int type = gf.getType();
				// Field types that provide a numeric or date value
				success = (type == 2) || (type == 4) || (type == 3) || (type == 9);
			}
		} catch(NumberFormatException e) {
			success = false;
		}
		if(!success)
			throw new ParseException("\"" + tokenImage + "\" is not a valid Number or Date field identifier.");
		return 1.0;
	}
	
	public static String checkStringField(String tokenImage, int floatingDepth) throws ParseException
	{		
		// First, check if the access depth specified in the token image is correct
		checkFieldAccessDepthIndex(tokenImage, floatingDepth);
		
		String cfId = ParserToolbox.getStringFieldId(tokenImage);
		boolean success;
		try {
			GeneralizedField gf = new GeneralizedField(cfId);
			success = gf.exists();
		} catch(NumberFormatException e) {
			success = false;
		}
		if(!success)
			throw new ParseException("\"" + tokenImage + "\" is not a valid String field identifier.");
		else
			return "FIELD_STRING_VALUE";
	}	
	
	/**
	 * The three failure reasons are gathered in errorMessage and reported in one exception at the
	 * end. For example, with maximumAdmittedIndex 2 and index "3", the detail is "\"3\" is out of
	 * range. Index for this field must between 0 and 2."
	 */
	public static String checkCascadingField(String tokenImage, int floatingDepth) throws ParseException
	{
		// First, check if the access depth specified in the token image is correct
		checkFieldAccessDepthIndex(tokenImage, floatingDepth);
		
		String cfId = ParserToolbox.getCascadingFieldId(tokenImage);
		String errorMessage = null;
		try {
			GeneralizedField field = new GeneralizedField(cfId);
			if (!field.exists())
				errorMessage = composeErrorMessage(cfId, INVALID_FIELD_ID);
			else {
				// A maximum of zero or less means the field takes no index, and that case gets the
				// fixed message without a quoted code.
				if(field.maximumAdmittedIndex() > 0) {
					String index = ParserToolbox.getCascadingFieldIndex(tokenImage);
					// If the index text fails to parse, control goes to the same catch as a bad
					// id, so the message names cfId as a nonexistent field.
					int indexValue = Integer.parseInt(index);
					if(indexValue > field.maximumAdmittedIndex())
						errorMessage = composeErrorMessage(index, CASCADING_INDEX_OUT_OF_RANGE + field.maximumAdmittedIndex() + ".");
				} else
					errorMessage = FIELD_DOESNT_SUPPORT_INDEXED_VALUES;
			}
		} catch (NumberFormatException e) {
			errorMessage = composeErrorMessage(cfId, INVALID_FIELD_ID);
		}
		if(errorMessage != null)
			throw new ParseException("\"" + tokenImage + "\" is not a valid indexable field (Cascading, Multi-Cascading... ) identifier due to: " + errorMessage);
		else
			return "FIELD_CASCADING_VALUE";
	}

	/**
	 * Unlike the field checks above, this one does no depth check. A WorkflowException from id
	 * extraction becomes a ParseException with the same message.
	 */
	public static void checkForHistoricValueSupport(String tokenImage) throws ParseException
	{
		String cfId = null;
		try {
			cfId = ParserToolbox.getFieldId(tokenImage);
		} catch (WorkflowException e) {
			throw new ParseException(e.getMessage());
		}
		GeneralizedField f = new GeneralizedField(cfId);
		if(!f.supportsHistoricValues()) {
			throw new ParseException("Field \"" + f.getName() + "\" isn't supported by functions returning historic field values.");
		}
	}

	/**
	 * This follows the same extract, build and test steps as checkForHistoricValueSupport, but
	 * tests the has-changed-in-transition capability.
	 */
	public static void checkForHasChangedInTransitionSupport(String tokenImage) throws ParseException
	{
		String cfId = null;
		try {
			cfId = ParserToolbox.getFieldId(tokenImage);
		} catch (WorkflowException e) {
			throw new ParseException(e.getMessage());
		}
		GeneralizedField f = new GeneralizedField(cfId);
		if(!f.supportsHasChangedInTransition()) {
			throw new ParseException("Field \"" + f.getName() + "\" isn't supported by functions checking update in transition screen.");
		}
	}

	/**
	 * This follows the same steps again, but tests whether the field can be set on a transition
	 * screen.
	 */
	public static void checkForIsSetInTransitionSupport(String tokenImage) throws ParseException
	{
		String cfId = null;
		try {
			cfId = ParserToolbox.getFieldId(tokenImage);
		} catch (WorkflowException e) {
			throw new ParseException(e.getMessage());
		}
		GeneralizedField f = new GeneralizedField(cfId);
		if(!f.canBeSetInTransitionScreen()) {
			throw new ParseException("Field \"" + f.getName() + "\" isn't supported by functions checking set in transition screen.");
		}
	}

	
	/**
	 * Formats are tried in the order numeric, string, cascading, and the first match decides which
	 * checker runs. That checker throws its own detailed message, and existence is then tested
	 * again. A token matching no format gets the generic message.
	 */
	public static void checkFieldCode(String tokenImage, int floatingDepth) throws ParseException
	{
		boolean success = true;
		String fieldId = null;
		if(ParserToolbox.isNumericFieldId(tokenImage)) {
			checkNumericField(tokenImage, floatingDepth);		
			fieldId = ParserToolbox.getNumericFieldId(tokenImage);
		}
		else if(ParserToolbox.isStringFieldId(tokenImage)) {
			checkStringField(tokenImage, floatingDepth);		
			fieldId = ParserToolbox.getStringFieldId(tokenImage);
		}
		else if(ParserToolbox.isCascadingFieldId(tokenImage)) {
			checkCascadingField(tokenImage, floatingDepth);		
			fieldId = ParserToolbox.getCascadingFieldId(tokenImage);
		}
		else
			success = false;
		
		if(success) { // The token has a known field code format, so check that the field exists
			try {
				GeneralizedField gf = new GeneralizedField(fieldId);
				success = gf.exists();
			} catch(NumberFormatException e) {
				success = false;
			}
		}
		if(!success)
			throw new ParseException("\"" + tokenImage + "\" is not a valid field identifier.");	
	}

	public static void checkRemoteStringValue(String tokenImage, int floatingDepth) throws ParseException, WorkflowException
	{
		int accessDepth = ParserToolbox.getStringAccessDepth(tokenImage);
		if(floatingDepth < accessDepth) {
			String errorMessage;
			// String.matches tests the whole token, so only a bare "^%" used at depth 0 gets the
			// special message. For example, floatingDepth 1 with depth 2 gets the generic message
			// naming both numbers.
			if(floatingDepth == 0 && accessDepth == 1 && tokenImage.matches("\\^%"))
				errorMessage = "Invalid usage of indexed string reference (i.e., ^%) out of a predicate or sub-expression.";
			else
				errorMessage = "Reference index \"" + accessDepth + "\" in \"" + tokenImage 
					+ "\" string code is higher than maximum allowed for current expression, which is " + floatingDepth + ".";
			throw new ParseException(errorMessage);
		}
	}
	
	/**
	 * This is the numeric counterpart of checkRemoteStringValue, with the bare "^" token singled
	 * out.
	 */
	public static void checkRemoteNumericValue(String tokenImage, int floatingDepth) throws ParseException, WorkflowException
	{
		int accessDepth = ParserToolbox.getNumberAccessDepth(tokenImage);
		if(floatingDepth < accessDepth) {
			String errorMessage;
			if(floatingDepth == 0 && accessDepth == 1 && tokenImage.matches("\\^"))
				errorMessage = "Invalid usage of indexed numeric value reference (i.e., ^) out of a predicate or sub-expression.";
			else
				errorMessage = "Reference index \"" + accessDepth + "\" in \"" + tokenImage 
					+ "\" numeric value code is higher than maximum allowed for current expression, which is " + floatingDepth + ".";
			throw new ParseException(errorMessage);
		}
	}	
	
	/**
	 * For example, code "12345" with INVALID_FIELD_ID gives "\"12345\" doesn't correspond to an
	 * existing field code."
	 */
	private static String composeErrorMessage(String code, String message)
	{
		return "\"" + code + "\" " + message;
	}
	
	/**
	 * A depth equal to floatingDepth passes and only a greater one fails. For example, with
	 * floatingDepth 1, depth 1 passes and depth 2 throws.
	 */
	private static void checkFieldAccessDepthIndex(String tokenImage, int floatingDepth) throws ParseException
	{
		int accessDepth = ParserToolbox.getFieldAccessDepth(tokenImage);
		if(floatingDepth < accessDepth)
			throw new ParseException(ParserToolbox.getErrorMessageForIssueIndexedFieldCode(floatingDepth, accessDepth, tokenImage));
	}

}
