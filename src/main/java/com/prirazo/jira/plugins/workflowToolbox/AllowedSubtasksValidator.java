package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidator;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A validator implementation that checks the subtasks of a parent issue.
 * Proxies the AllowedSubtasksCondition class, as they are the same in nature.
 */
public class AllowedSubtasksValidator extends AbstractValidator implements Validator
{
	private static Logger log = Logger.getLogger(AllowedSubtasksCondition.class);
	
    /**
     * Constructs the object and passes the license manager to the abstract class
     */
    public AllowedSubtasksValidator(PluginLicenseManager licenseManager)
    {
    	// initialize the abstract class
		super(licenseManager);
    }

    /**
     * Produce a properly structured InvalidInputException if needed.
     */
	@SuppressWarnings("unchecked")
	public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException, WorkflowException
    {
		// initialize the abstract class, then see if this is a subtask
		if(!initialize(transientVars, args, ps)) return;
        // Only parent issues are checked. For a subtask, or when initialize returns false,
        // validation returns without error.
        if(!sesionIssue.isSubTask())
        {
        	// evaluate the condition
			if(!AllowedSubtasksCondition.evaluateSubtaskCondition(args, sesionIssue, 2, transientVars))
			{
				// Throwing here blocks the transition and shows the configured failure message.
				throw new InvalidInputException(getFailureMessage(args));
			}
	       	
        }

    }
    
}
