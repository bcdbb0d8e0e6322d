/*
 * Immutable record of one field assignment: the target field, the source type, the source field or
 * expression, the math operation and the don't-overwrite flag. All fields are fixed in the
 * constructor, and the class has only getters.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

public class Assignment {
	private final GeneralizedField source;  
	private final GeneralizedField target;  
	private final String sourceValueType; // "field", "basicParsedText", "advancedParsedText", "mathTimeExpression", ...
	private final String mathOperation;  // e.g. "sum", "min", "max", "avg"
	private final boolean dontOverwrite;
	private final String expression;
	
	
	public Assignment(GeneralizedField target, String sourceValueType, GeneralizedField source, String expression, String mathOperation, boolean dontOverwrite) {
		super();
		this.target = target;
		// A null source type becomes "field", the same default the post-function factory applies
		// when reading descriptor arguments.
		this.sourceValueType = (sourceValueType == null? "field" : sourceValueType);
		this.source = source;
		this.expression = expression;
		this.mathOperation = mathOperation;
		this.dontOverwrite = dontOverwrite;
	}
	
	public GeneralizedField getSource() {
		return source;
	}
	
	public GeneralizedField getTarget() {
		return target;
	}
	
	public String getSourceValueType() {
		return sourceValueType;
	}
	
	public String getMathOperation() {
		return mathOperation;
	}
	
	public boolean getDontOverwrite() {
		return dontOverwrite;
	}

	public String getExpression() {
		return expression;
	}
}
