/*
 * Supplies the Velocity parameters for the add, edit and view pages of the
 * user-in-field-in-project-role condition, and turns the submitted form into its descriptor
 * arguments. The form offers generalized fields of four types merged into one list, together with
 * all project roles from the injected ProjectRoleManager. The saved arguments are the field, the
 * condition name, a comma-separated list of role ids and the fieldMustBeInitialized flag. The view
 * side reads that list, or a single stored role when the list is absent, and resolves the ids back
 * into ProjectRole objects.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractConditionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UserInFieldInRolConditionFactory extends AbstractConditionFactory implements WorkflowPluginConditionFactory {
    
	/**
	 * Injected role manager, used both to list all roles for the form and to resolve stored role
	 * ids back into roles.
	 */
	private final ProjectRoleManager projectRoleManager;
    private static Logger log = Logger.getLogger(UserInFieldInRolConditionFactory.class);

    public UserInFieldInRolConditionFactory(ProjectRoleManager projectRoleManager, PluginLicenseManager licenseManager) {
    	super(licenseManager);
    	this.projectRoleManager = projectRoleManager;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    	getCommonParamsForInput(velocityParams);
        
    	// The four type lists are merged into one collection for a single field selector. The
    	// condition reads the group-valued types by expanding them into their members.
    	Collection<GeneralizedField> userGeneralizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects(5);
    	userGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(userGeneralizedFields, GeneralizedFieldManager.getGeneralizedFieldObjects(18));
    	userGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(userGeneralizedFields, GeneralizedFieldManager.getGeneralizedFieldObjects(19));
    	userGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(userGeneralizedFields, GeneralizedFieldManager.getGeneralizedFieldObjects(20));
        velocityParams.put("userGeneralizedFields", Collections.unmodifiableCollection(userGeneralizedFields));
                          
        velocityParams.put("projectRoles", Collections.unmodifiableCollection(projectRoleManager.getProjectRoles()));
        
    }
   
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // The edit page needs both the full choice lists from the input page and the saved
        // selections from the view page, in that order.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        ConditionDescriptor descriptor = (ConditionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        	    
        GeneralizedField selectedUserGeneralizedField = new GeneralizedField((String)descriptor.getArgs().get("selectedUserGeneralizedField"));
        velocityParams.put("selectedUserGeneralizedField", selectedUserGeneralizedField);

        String condition = (String)descriptor.getArgs().get("condition");
        velocityParams.put("condition", condition);
        
        // Ids that no longer resolve to a project role are already dropped here, so each id
        // resolved below names a role that existed when the list was built.
        Collection<Long> selectedProjectRolesIds = getSelectedProjectRolesIds(descriptor);
        velocityParams.put("selectedProjectRolesIds", selectedProjectRolesIds);
        
        String fieldMustBeInitialized = (String)descriptor.getArgs().get("fieldMustBeInitialized");
	  	// This is the same default the condition applies at run time, so the page shows the
	  	// effective value: an unsaved flag is "true" only for "is". condition must not be null
	  	// here.
	  	if(fieldMustBeInitialized == null) {
	  		if(condition.equals("is")) {
	  			fieldMustBeInitialized = "true";
	  		}
	  		else {
	  			fieldMustBeInitialized = "false";
	  		}
	  	}
	  	        
        // The roles are resolved in the stored order for display alongside their ids.
        ArrayList<ProjectRole> selectedProjectRoles = new ArrayList<ProjectRole>();
        Iterator<Long> it = selectedProjectRolesIds.iterator();
        while(it.hasNext()) {
        	Long returnRole = (Long)it.next();
        	ProjectRole pr = projectRoleManager.getProjectRole(returnRole);
        	selectedProjectRoles.add(pr);
        }
        velocityParams.put("selectedProjectRoles", selectedProjectRoles);
        
        velocityParams.put("fieldMustBeInitialized", fieldMustBeInitialized);    
                
    }
    
    /**
     * Builds the role id list from the stored arguments. For example, "3,7" where role 7 no longer
     * exists gives [3], and an empty string gives an empty list.
     */
    private ArrayList<Long> getSelectedProjectRolesIds(ConditionDescriptor descriptor) {
    	ArrayList<Long> selectedProjectRolesIds = new ArrayList<Long>();
        String selectedProjectRolesCommaSeparatedIds = (String)descriptor.getArgs().get("selectedProjectRolesCommaSeparatedIds");
        if(selectedProjectRolesCommaSeparatedIds != null) {
            StringTokenizer st = new StringTokenizer(selectedProjectRolesCommaSeparatedIds,",");
            while(st.hasMoreTokens()) {
            	String id =  st.nextToken();
            	ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(id));
            	if(projectRole != null) {
            		selectedProjectRolesIds.add(projectRole.getId());
            	}
            }
        }
        else {
        	// older configurations store a single role
        	String selectedProjectRole = (String)descriptor.getArgs().get("selectedProjectRole");
        	// In this branch selectedProjectRole must hold a numeric id, because Long.valueOf
        	// throws NumberFormatException on null or non-numeric text.
        	ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(selectedProjectRole));
        	if(projectRole != null) {
        		selectedProjectRolesIds.add(projectRole.getId());
        	}
        }
        
    	return selectedProjectRolesIds;
    }
   
    /**
     * Converts the submitted form map into descriptor arguments, starting from the common
     * arguments extracted by the base class.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {  	    	
    	HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
    	Collection<ProjectRole> allProjectRoles = projectRoleManager.getProjectRoles();
    	String fieldMustBeInitialized = "false";
    	
    	StringBuffer selectedProjectRolesCommaSeparatedIds = new StringBuffer();
    	
    	Collection<String> paramIds =  params.keySet();
    	Iterator<String> it = paramIds.iterator();
    	// Each submitted key that WorkflowToolbox.isValidProjectRoleId accepts against all project
    	// roles is appended with a trailing comma. Roles therefore follow the iteration order of
    	// the key set. The mere presence of fieldMustBeInitialized sets that flag.
    	while(it.hasNext()) {
    		String element = (String)it.next();
            if (WorkflowToolbox.isValidProjectRoleId(element, allProjectRoles)) {
            	selectedProjectRolesCommaSeparatedIds.append(element+",");
            }
            else if (element.equals("fieldMustBeInitialized")) {
            	fieldMustBeInitialized = "true";
            }          
    	}
    	
    	// The trailing comma is cut off, so "3,7," becomes "3,7". With no role selected the stored
    	// value is "", which the condition reads as no tokens.
    	String refinedSelectedProjectRolesCommaSeparatedIds = "";	
		if(selectedProjectRolesCommaSeparatedIds.length()>0) {
    	    refinedSelectedProjectRolesCommaSeparatedIds = selectedProjectRolesCommaSeparatedIds.substring(0, selectedProjectRolesCommaSeparatedIds.length()-1);
		}
    	refinedParams.put("selectedProjectRolesCommaSeparatedIds", refinedSelectedProjectRolesCommaSeparatedIds);
    	
        
     	refinedParams.put("condition", extractSingleParam(params, "condition"));  

        refinedParams.put("selectedUserGeneralizedField", extractSingleParam(params, "selectedUserGeneralizedField"));
        
        // The flag is always written, so the default in getVelocityParamsForView only applies to
        // descriptors that lack it.
        refinedParams.put("fieldMustBeInitialized", fieldMustBeInitialized);
        
        return refinedParams;
    }
}
