/*
 * Configures a workflow validator that checks a user held in a chosen field against a set of
 * project roles, by supplying the values its Velocity screens show and by turning submitted form
 * values into descriptor arguments. getVelocityParamsForInput lists the candidate fields and every
 * project role. getDescriptorParams stores the chosen roles as one comma-separated string of ids,
 * together with the condition, the field and the initialization flag. getVelocityParamsForView
 * reads those arguments back and drops role ids that no longer resolve, and the edit screen reuses
 * both the input and view steps.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractValidatorFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class UserInFieldInRolValidatorFactory extends AbstractValidatorFactory implements WorkflowPluginValidatorFactory
{
    private static Logger log = Logger.getLogger(UserInFieldInRolValidatorFactory.class);
    
    /**
     * Used both to list roles for the screens and to resolve stored ids, so roles that are gone
     * drop out of the view.
     */
    private final ProjectRoleManager projectRoleManager;

    public UserInFieldInRolValidatorFactory(ProjectRoleManager projectRoleManager,PluginLicenseManager licenseManager)
    {
        super(licenseManager);
        this.projectRoleManager = projectRoleManager;
    }
    
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
        getCommonParamsForInput(velocityParams);
        
        // Costruisco lista di campi personalizzati utente
        // I campi utente possono contenere username, per questo li ho inseriti
        Collection<GeneralizedField> userGeneralizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects(5);
        // Each merge folds one more field list into the running collection, so the list for code 5
        // grows with those for codes 18, 19 and 20.
        userGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(userGeneralizedFields,GeneralizedFieldManager.getGeneralizedFieldObjects(18));
        userGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(userGeneralizedFields,GeneralizedFieldManager.getGeneralizedFieldObjects(19));
        userGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(userGeneralizedFields,GeneralizedFieldManager.getGeneralizedFieldObjects(20));

        // Rendo disponibile l'elenco di tutti i campi personalizzati utente alla schermata
        velocityParams.put("userGeneralizedFields", Collections.unmodifiableCollection(userGeneralizedFields));
            
        // Rendo disponibile l'elenco di tutti i ruoli alla schermata
        velocityParams.put("projectRoles", Collections.unmodifiableCollection(projectRoleManager.getProjectRoles()));
    }

    /**
     * Runs input before view, so the edit screen gets both the full option lists and the saved
     * selection to mark in them.
     */
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
    {
    	ValidatorDescriptor descriptor =(ValidatorDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        // The stored field id is wrapped in a GeneralizedField, so the screen receives a field
        // object rather than a raw id.
        String selectedUserGeneralizedFieldId = (String)descriptor.getArgs().get("selectedUserGeneralizedField");
        velocityParams.put("selectedUserGeneralizedField", new GeneralizedField(selectedUserGeneralizedFieldId));
        
        String condition = (String)descriptor.getArgs().get("condition");
        velocityParams.put("condition", condition);

        // Only ids that still resolve to a role are returned, so this list can be shorter than the
        // stored string.
        Collection<Long> selectedProjectRolesIds = getSelectedProjectRolesIds(descriptor);
        velocityParams.put("selectedProjectRolesIds", selectedProjectRolesIds);

        String fieldMustBeInitialized = (String)descriptor.getArgs().get("fieldMustBeInitialized");
        // Descriptors saved without this argument get a default from the condition: "is" gives
        // "true" and any other condition gives "false".
        if (fieldMustBeInitialized == null)
        {
        	// se è in modo is è obbligatorio utilizzare e utente inizializzato, se è not in non è obbligato
        	if (condition.equals("is")) fieldMustBeInitialized="true";  else  fieldMustBeInitialized ="false";
        }


        // costruisco la lista dei "projectRole" on i dati della lista di ID sopra
        ArrayList<ProjectRole> selectedProjectRoles = new ArrayList<ProjectRole>();
        // Each id here has already resolved once in getSelectedProjectRolesIds, so this loop turns
        // the checked ids into role objects for display.
        for(Long projectRoleId:selectedProjectRolesIds)
        {
        	selectedProjectRoles.add(projectRoleManager.getProjectRole(projectRoleId));
        }
        velocityParams.put("selectedProjectRoles", selectedProjectRoles);
        velocityParams.put("fieldMustBeInitialized", fieldMustBeInitialized);
    }

    private ArrayList<Long> getSelectedProjectRolesIds(ValidatorDescriptor descriptor)
    {
        ArrayList<Long> selectedProjectRolesIds = new ArrayList<Long>();
        String selectedProjectRolesCommaSeparatedIds = (String)descriptor.getArgs().get("selectedProjectRolesCommaSeparatedIds");
        // Splits on commas; an empty string yields no tokens and so an empty list, while
        // "10002,10003" leads to two lookups.
        StringTokenizer st=new StringTokenizer(selectedProjectRolesCommaSeparatedIds, ",");
        while(st.hasMoreTokens())
            // validate existence in database
        {
        	// A token that is not a number makes Long.valueOf throw NumberFormatException, which
        	// propagates out of this method.
        	ProjectRole projectRole = projectRoleManager.getProjectRole(Long.valueOf(st.nextToken()));
        	if (projectRole != null) selectedProjectRolesIds.add(projectRole.getId());
        }
        
        return selectedProjectRolesIds;
    }

    /**
     * Builds the stored arguments from the submitted form: every parameter whose key is a valid
     * project role id counts as a selected role, and the mere presence of the
     * fieldMustBeInitialized key sets that flag to "true".
     */
    @SuppressWarnings("unchecked")
	public Map<String, String> getDescriptorParams(Map<String, Object> params)
    {
        // Create a map of the descriptor parameters
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params); // common parameters
        
        Collection<ProjectRole> allProjectRoles = projectRoleManager.getProjectRoles();
        // default, gli altri già salvati verranno messi qui sotto
        String fieldMustBeInitialized = "false";

        // selected project role ids
        StringBuffer selectedProjectRolesCommaSeparatedIds = new StringBuffer();
        
        // enumerate through params and populate data with relevant parameters
        Collection<String> paramIds = params.keySet();
        for (String element : paramIds)
        {
        	// see if the parameter is a project role id
            if (WorkflowToolbox.isValidProjectRoleId(element,allProjectRoles))
            {
            	// Ids are appended in the keySet iteration order, so the stored order follows that
            	// order and not the form layout.
            	selectedProjectRolesCommaSeparatedIds.append(element + ",");
            }
            else if (element.equals("fieldMustBeInitialized"))
            {
            	// An unchecked checkbox sends no key, which leaves the default "false".
            	fieldMustBeInitialized = "true";
            }
        }

        // Remove trailing comma
        String refinedSelectedProjectRolesCommaSeparatedIds = "";
        // Drops the last character, which is the comma appended after each id: "10002,10003,"
        // becomes "10002,10003", and with no roles the value stays empty.
        if (selectedProjectRolesCommaSeparatedIds.length() > 0) refinedSelectedProjectRolesCommaSeparatedIds = selectedProjectRolesCommaSeparatedIds.substring(0, selectedProjectRolesCommaSeparatedIds.length()-1);

        // ROli separati da virgola
        refinedParams.put("selectedProjectRolesCommaSeparatedIds", refinedSelectedProjectRolesCommaSeparatedIds);
        refinedParams.put("condition", extractSingleParam(params, "condition"));
        refinedParams.put("selectedUserGeneralizedField", extractSingleParam(params, "selectedUserGeneralizedField"));
        
        refinedParams.put("fieldMustBeInitialized", fieldMustBeInitialized);
    
        // return results
        return refinedParams;
    }
}
