/*
 * Turns the stored options of a transition post function into Velocity form values and into Jira
 * TransitionOptions, and resolves a stored transition reference into a readable name.
 * putTransitionOptions feeds each option through addValue for the edit form. getTransitionOptions
 * uses checkOption to read the three skip switches at run time. A stored transition value is
 * either a bare id or a workflow name and an id joined by a fixed separator: getWorkflowName and
 * getTransitionId split it, and getTransitionName looks the id up in the matching workflow.
 * getDelay reads the delay with a fallback of 500.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.TransitionOptions;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for all post functions related to transition issues.
 * Common object methods are used.
 */
public final class TransitionOptionsHelper 
{ 
	public static final Logger log = LoggerFactory.getLogger(TransitionOptionsHelper.class);

	public static final String OPTION_SKIP_CONDITION 		= "skipCondition";
	public static final String OPTION_SKIP_VALIDATION 		= "skipValidation";
	public static final String OPTION_SKIP_PERMISSION 		= "skipPermission";
	public static final String OPTION_DELAYED_EXECUTION		= "delayedExecution";
	public static final String OPTION_DELAY 				= "delay";
	public static final String VALUES_WORKFLOWS 			= "workflows";
	public final static String OPTION_ACTION_TYPE  		 	= "actionType";
	public final static String OPTION_TRANSITION_SELECTION  = "transitionSelection";
	public final static String OPTION_STATUS_SELECTION 		= "statusSelection";
 
	/**
	 * A null arguments map means no saved configuration, so every option gets its default
	 * directly. Otherwise each option goes through addValue, which applies the same defaults to
	 * missing keys, so the template always finds all eight keys set.
	 */
	public static void putTransitionOptions(Map velocityParams, Map arguments) 
	{		
		if (arguments != null) 
		{
			addValue(arguments, OPTION_SKIP_CONDITION, velocityParams);
			addValue(arguments, OPTION_SKIP_VALIDATION, velocityParams);
			addValue(arguments, OPTION_SKIP_PERMISSION, velocityParams);
			addValue(arguments, OPTION_DELAYED_EXECUTION, velocityParams);
			addValue(arguments, OPTION_DELAY, velocityParams);
			addValue(arguments, OPTION_ACTION_TYPE, velocityParams);
			addValue(arguments, OPTION_TRANSITION_SELECTION, velocityParams);
			addValue(arguments, OPTION_STATUS_SELECTION, velocityParams);
		}
		else
		{
			velocityParams.put(OPTION_SKIP_CONDITION, ""); 
			velocityParams.put(OPTION_SKIP_VALIDATION, ""); 
			velocityParams.put(OPTION_SKIP_PERMISSION, "");
			velocityParams.put(OPTION_DELAYED_EXECUTION, "");
			velocityParams.put(OPTION_DELAY, "500");
			velocityParams.put(OPTION_ACTION_TYPE, "transition");
			velocityParams.put(OPTION_TRANSITION_SELECTION, "");
			velocityParams.put(OPTION_STATUS_SELECTION, "");  
		}
	
   	}
      
	/**
	 * Switch options end up as "true" or "", and value options keep their text. For example,
	 * {skipCondition: ["on"]} gives "true" because any String[] counts as on, {skipCondition:
	 * "false"} gives "", and {delay: ["1000"]} gives "1000", taking the first array element.
	 */
	private static void addValue(Map arguments, String option, Map<String, Object> velocityParams) 
	{
		//*** DELAY PARAMETER NEEDS TO BE MANAGED DIFFERENTLY (IS NOT A SWITCHER; IT IS A STRING)
	  	if (!option.equals(OPTION_DELAY) 
	  		  && !option.equals(OPTION_ACTION_TYPE)
	  		  && !option.equals(OPTION_TRANSITION_SELECTION)
	  		  && !option.equals(OPTION_STATUS_SELECTION))  
  		{ 
		  	if (arguments.containsKey(option)) 
		  	{
	            Object object = arguments.get(option);
	                        
	            // If value is a String array or the String "true", then the switch is on.
	            if (object instanceof String[]) 
	            {
	            	velocityParams.put(option, "true");   
            	}
	            else if (object instanceof String && ((String)object).equals("true"))
         		{
	            	velocityParams.put(option, "true");   
            	}
	            else 
	            {   
	            	velocityParams.put(option, "");    
            	}  
	        } 
	        else 
	        {   
	        	velocityParams.put(option, "");    
        	}
	    } 
	    else 
	    {   
	      	// For the four value options, a missing key or a null value becomes the default: "500"
	      	// for delay, "transition" for action type, "" for selections.
	      	if (arguments.containsKey(option)) 
	      	{
	          	Object object = arguments.get(option);
	          	if (object != null) 
	          	{
	              	if (object instanceof String[]) 
	              	{
	              		velocityParams.put(option, ((String[]) object)[0]);
	              	}
	              	else if (object instanceof String)
	              	{
	              		velocityParams.put(option, (String)object);
	              	}
	              	else
	              	{
	              		velocityParams.put(option, object);
	              	}
	          	} 
	          	else 
	          	{
	          		velocityParams.put(option, option.equals(OPTION_DELAY) ? "500" : option.equals(OPTION_ACTION_TYPE) ? "transition" : "");
	          	}
	      	} 
	      	else 
	      	{
	      		velocityParams.put(option, option.equals(OPTION_DELAY) ? "500" : option.equals(OPTION_ACTION_TYPE) ? "transition" : "");
	      	}
	  	}
    }
	
	/**
	 * Only switches stored exactly as the String "true" are enabled on the builder. Switches that
	 * are absent or hold any other value leave that check in place, and a null map returns the
	 * platform defaults.
	 */
	public static TransitionOptions getTransitionOptions(Map arguments) 
	{
		if (arguments == null) 
		{
			return TransitionOptions.defaults();
		}

		TransitionOptions.Builder builder = new TransitionOptions.Builder();

		if (checkOption(arguments, OPTION_SKIP_CONDITION))
		{
			builder.skipConditions();
		}

		if (checkOption(arguments, OPTION_SKIP_VALIDATION))
		{
			builder.skipValidators();
		}

		if (checkOption(arguments, OPTION_SKIP_PERMISSION))
		{
			builder.skipPermissions();
		}

		return builder.build();
	}

	/**
	 * Returns false for a null map, a missing key, a null value, or any value not equal to the
	 * String "true". A String[] holding "true" also gives false, because equals compares the whole
	 * object.
	 */
	public static boolean checkOption(Map params, String option) 
	{
		if (params != null && params.containsKey(option)) 
		{
			Object skipConditionsParam = params.get(option);
			if (skipConditionsParam != null && skipConditionsParam.equals("true"))
			{
				return true;
			}
		}
		return false;
	}

	public static void putWorkflowSteps(Map<String, Object> velocityParams)
	{
		// Exposes every workflow known to the workflow manager to the template under "workflows",
		// so the form can list their steps and transitions.
		velocityParams.put(VALUES_WORKFLOWS, ComponentAccessor.getWorkflowManager().getWorkflows());	
	}
	
	/**
	 * The second argument is the key under which the transition reference is stored, and that same
	 * key string is returned when the reference cannot be resolved. For example, a stored "WF
	 * A<sep>31" finds workflow "WF A" and returns the name of its action with id 31. With no
	 * break, a later matching action overwrites an earlier one.
	 */
	public static String getTransitionName(Map params, String transition_id)
	{
		// A bare id yields no workflow name, so the method returns before any workflow lookup.
		String wfId = getWorkflowName(params, transition_id);
		if (wfId == null)
		{
			return transition_id;
		}
		
		Collection<JiraWorkflow> workflows = ComponentAccessor.getWorkflowManager().getWorkflows();
		Integer transitionId = getTransitionId(params, transition_id);
		
		if (transitionId == null)
		{
			return transition_id;
		}
		
		for (JiraWorkflow jiraWorkflow : workflows) 
		{
			if (jiraWorkflow.getName().equals(wfId))
			{
				Collection<ActionDescriptor> actionDescriptors = jiraWorkflow.getAllActions();
				for (ActionDescriptor actionDescriptor : actionDescriptors) 
				{
					if (actionDescriptor != null && actionDescriptor.getId() == transitionId)
					{
						transition_id = actionDescriptor.getName();
					}
				}
			}
		}
		
		return transition_id;

	}
	
	/**
	 * With one piece the whole value is parsed, and with two or more the second piece is parsed.
	 * So "12" gives 12 and "WF A<sep>12" gives 12. Non-String values and unparseable text give
	 * null.
	 */
	public static Integer getTransitionId(Map params, String paramater)
	{		
		if (params == null || !params.containsKey(paramater))
		{
			return null;
		}
		
		Object object = params.get(paramater);
        if (object instanceof String)
        {
        	log.error(object.toString());
        	
        	String transParam = (String) object;
        	
      		String[] ids = transParam.split("_d_e_c_a_d_i_s_");
      		
      		log.error(ids.toString());
      		
      		if (ids.length == 1)
      		{
      			return getInt(ids[0]);
      		}
      		
      		return getInt(ids[1]);
        } 
        else 
        {  
           return null;
        }	
	}
	
	/**
	 * Only a value that splits into exactly two pieces yields a workflow name, its first piece. A
	 * bare id or a value with more separators returns null.
	 */
	public static String getWorkflowName(Map params, String paramater)
	{		
		if (params == null || !params.containsKey(paramater))
		{
			return null;
		}
		
		Object object = params.get(paramater);
        if (object instanceof String)
        {        	
        	String transParam = (String) object;
        	
      		String[] ids = transParam.split("_d_e_c_a_d_i_s_");
      		
      		if (ids.length == 2)
      		{
      			return ids[0];
      		}
      		
      		return null;
        } 
        else 
        {  
           return null;
        }	
	}
	
	/**
	 * Any parse failure, including a null input, is logged and mapped to null, so callers must
	 * handle null rather than an exception.
	 */
	private static Integer getInt(String str) 
	{
		Integer output;

		try { output = Integer.parseInt(str); }
		catch(Exception e) 
		{
			log.error("*** UNEXPECTED ERROR: numeric parameter can't be parsed as a number " +
   					"on post-function 'Transition issue'. Value: " + str + ". Please, notify this " +
      	   			"issue to " + "https://support.example/servicedesk/customer/portal/2");

			return null;
		}

		return output;
	}
	
	/**
	 * Returns 500 when the map or key is missing, the value is null or not a String, the text is
	 * blank, or getInt cannot parse it. For example, "2000" gives 2000 and "abc" gives 500 after
	 * an error is logged.
	 */
	public static int getDelay(Map transientvars)
	{
		if (transientvars != null && transientvars.containsKey(OPTION_DELAY)) 
		{
			Object skipConditionsParam = transientvars.get(OPTION_DELAY);
			if (skipConditionsParam != null && skipConditionsParam instanceof String)
			{
				String s = (String)skipConditionsParam;

				if (!s.trim().isEmpty()){

					Integer delay = getInt(s);
					return delay != null ? delay : 500;
				}
			}
		}
		return 500;
	}
  
}
