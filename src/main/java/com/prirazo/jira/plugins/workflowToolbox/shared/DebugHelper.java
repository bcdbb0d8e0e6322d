/*
 * Stateless diagnostic helpers that turn collections, modified issue fields, stack traces, objects
 * and times into text. Output goes to the class logger, to standard output, or back to the caller
 * as a string.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class DebugHelper {

	private static Logger log = Logger.getLogger(DebugHelper.class);
	
	/**
	 * Every element is followed by " @ ", including the last one; an empty collection gives an
	 * empty string.
	 */
	public static String collectionToString(Collection<?> collection) {
		StringBuilder output = new StringBuilder();
		for (Object element : collection) {
			output.append(element);
			output.append(" @ ");
		}
		return output.toString();
	}
	
	/**
	 * Takes the issue from transientVars under the key "issue" and casts it to MutableIssue.
	 */
	public static String modifiedValues(Map<String, Object> transientVars) {
		return modifiedValues((MutableIssue)transientVars.get("issue"));
	}
	
	/**
	 * Lists the keys of the modified fields, each followed by ", ", for example "summary,
	 * assignee, ". The issue must be a MutableIssue or the cast fails.
	 */
	public static String modifiedValues(Issue issue) {
		String output = "";
		Map<String, ModifiedValue> modifiedFields = ((MutableIssue)issue).getModifiedFields();
		for (String key : modifiedFields.keySet()) {
			output += key + ", ";
		}
		return output;
	}
	
	/**
	 * Prints each stack frame to standard output rather than to the log, and always returns true.
	 */
	public static boolean showStackTrace() {
	    StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();
	    for (StackTraceElement call : stackTraceArray) {
	    	System.out.println(call);
	    }
	    return true;
	}    
	
	/**
	 * Does nothing unless debug logging is enabled. It logs the class and the toString value, then
	 * each field declared by the object's own class with its value, and each declared method.
	 * setAccessible lets private fields be read, and a failure on one field is printed before
	 * moving on to the next.
	 */
	public static void showObjectInfoInLog(Object object, String name, String message) {
        if (log.isDebugEnabled()) {
            if (object!=null) {
                log.debug("*** "+message.toUpperCase()+" *** OBJECT \""+ name +"\" BELONGS TO CLASS \""+object.getClass()+"\" AND CONTAINS VALUE \""+object+"\".");
                for (Field field : object.getClass().getDeclaredFields()) {
                  field.setAccessible(true);
                  try {
                      log.debug("FIELD: "+field.getName()+" - "+field.getType() +" - "+ field.get(object));
                  } catch (IllegalArgumentException e) {
                      e.printStackTrace();
                  } catch (IllegalAccessException e) {
                      e.printStackTrace();
                  }
                }
                for (Method method : object.getClass().getDeclaredMethods()) {
                  method.setAccessible(true);
                  try {
                      log.debug("METHOD: "+method.getName() + " RETURNS A " + method.getReturnType() + " PARAMETERS TYPES " + method.getGenericParameterTypes());
                  } catch (IllegalArgumentException e) {
                      e.printStackTrace();
                  }
                }
            } else {
                log.debug("*** Value of custom field "+name+" is NULL");
            }
        }
	}

    /**
     * Produces the same output as showObjectInfoInLog, but at error level and whatever the debug
     * setting is.
     */
    public static void showObjectInfoInLogAsErrors(Object object, String name, String message) {
        if (object!=null) {
            log.error("*** "+message.toUpperCase()+" *** OBJECT \""+ name +"\" BELONGS TO CLASS \""+object.getClass()+"\" AND CONTAINS VALUE \""+object+"\".");
            for (Field field : object.getClass().getDeclaredFields()) {
              field.setAccessible(true);
              try {
                  log.error("FIELD: "+field.getName()+" - "+field.getType() +" - "+ field.get(object));
              } catch (IllegalArgumentException e) {
                  e.printStackTrace();
              } catch (IllegalAccessException e) {
                  e.printStackTrace();
              }
            }
            for (Method method : object.getClass().getDeclaredMethods()) {
              method.setAccessible(true);
              try {
                  log.error("METHOD: "+method.getName() + " RETURNS A " + method.getReturnType() + " PARAMETERS TYPES " + method.getGenericParameterTypes());
              } catch (IllegalArgumentException e) {
                  e.printStackTrace();
              }
            }
        } else {
            log.error("*** Value of custom field "+name+" is NULL");
        }
    }

    @SuppressWarnings("rawtypes")
	public static String objectToStringForDebug(Object value) {
        StringBuilder output = new StringBuilder(); 
        if (value instanceof Collection) {
        	Collection collection = (Collection)value;
        	output.append(value.getClass());
        	output.append(": {");
        	int remaining = collection.size();
            for (Object element : collection) {
            	remaining--;
                output.append(element);
                if (element!=null) {
                	output.append(" (");
                	output.append(element.getClass());
                	output.append(")");
                }
                if (remaining>0) output.append(", ");
            }    
            output.append("}");
        } else {
        	output.append(value);
            if (value!=null) {
            	output.append(" (");
            	output.append(value.getClass());
            	output.append(")");
            }
        }
    	return output.toString();
    }		
	
    /**
     * Date.toString uses the JVM's default time zone.
     */
    public static String dateToString(long time) {
    	Date date = new Date(time);
    	return date.toString();
    }
    
}
