package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.issue.Issue;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractCondition;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

/**
 * This class implements the condition for "Check if an issue's field is initialized".
 */
public class InitializedCondition extends AbstractCondition implements Condition {
	public InitializedCondition(PluginLicenseManager licenseManager) {
		super(licenseManager);
	}
	
	@SuppressWarnings("rawtypes")
	public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		//Initialization section
		if(!initialize(transientVars, args, ps))
			return false;
		
		//Retrieves the condition option selected when configuring the condition
		boolean output = false;
		GeneralizedField field = new GeneralizedField((String)args.get("selectedCustomField"));
		
		String selectedCondition = (String)args.get("selectedCondition");
		// Because the method is static and takes the mode as a parameter, it can be called with a
		// mode other than this condition's 1.
		output = evaluateInitializedCondition(transientVars, field, selectedCondition, sesionIssue, 1);
		
		//..but an "initialized" check also passes if the field was changed in the transition
		output = output || (!selectedCondition.equals("notInitialized") && field.hasChangedInTransition(sesionIssue, transientVars));
		
		return output;
	}//passesCondition
	
	/**
	 * Core function to calculate the condition for "Check if an issue's field is initialized".
	 */
	@SuppressWarnings("rawtypes")
	public static boolean evaluateInitializedCondition(Map transientVars, GeneralizedField field, String selectedCondition, Issue sesionIssue, int mode){
		boolean initialized;
		
		//Fields of type 7 have two subfields (0 and 1), both must be set
		if(field.getType() == GeneralizedFieldManager.TYPE_CascadingSelect)
			initialized = !ParserToolbox.isNull(sesionIssue, field.getIdAsString(), Integer.toString(0), mode, sesionIssue, transientVars)
					  && !ParserToolbox.isNull(sesionIssue, field.getIdAsString(), Integer.toString(1), mode, sesionIssue, transientVars);
		//Virtual numeric fields count as not initialized when their value is zero
		else if(field.getType() == GeneralizedFieldManager.TYPE_Number
				&& field.isVirtualField()){
			Double value = field.getDoubleValue(sesionIssue, mode, sesionIssue);
			// Null and 0.0 count as not initialized, and so does -0.0, since -0.0 != 0 is false.
			// NaN counts as initialized.
			initialized = (value != null && value.doubleValue() != 0);
		}
		else
			initialized = !ParserToolbox.isNull(sesionIssue, field.getIdAsString(), null, mode, sesionIssue, transientVars);
		
		//Revert the result if the condition asks for "Not Initialized"
		boolean output;
		
		// Any value other than "notInitialized" is treated as an "initialized" check, including
		// unknown values.
		if(selectedCondition.equals("notInitialized"))
			output = !initialized;
		else
			output = initialized;
		
		return output;
	}//End of evaluateInitializedCondition
}//End of class
