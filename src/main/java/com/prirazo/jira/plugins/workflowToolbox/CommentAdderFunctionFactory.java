/*
 * Builds the configuration forms and the stored arguments for a post-function whose settings are
 * text or a field, a user field, a visibility restriction by project role or group, and a notify
 * flag. getVelocityParamsForInput fills the template map with the choices the form offers.
 * getVelocityParamsForView reads the saved descriptor arguments and turns them into objects, with
 * defaults for missing keys. getVelocityParamsForEdit runs input and then view.
 * getDescriptorParams works the other way round: it turns the submitted form into the string map
 * that view later reads.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.TextForMixedParsingMode;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommentAdderFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {


    private static Logger log = Logger.getLogger(CommentAdderFunctionFactory.class);

  
  private final ProjectRoleManager projectRoleManager;
  private final GroupManager groupManager;

  /**
   * Receives the role and group managers it queries when building the forms. It passes the license
   * manager to the parent together with the single optional parameter CONDITIONAL_EXECUTION.
   */
  public CommentAdderFunctionFactory(ProjectRoleManager projectRoleManager, GroupManager groupManager, PluginLicenseManager licenseManager) {
      
      super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION }, licenseManager);
      
      this.projectRoleManager = projectRoleManager;
      this.groupManager = groupManager;
  }
	
	
   /**
    * Fills the lists offered by the form. getVelocityParamsForEdit also calls it, so every key put
    * here reaches the edit form as well.
    */
   protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
      
      getCommonParamsForInput(velocityParams);
      
      WorkflowToolbox.addMathParserFields(velocityParams, 1);
      
      // Copies whatever allGeneralizedFields holds at this point, so this line depends on running
      // after getCommonParamsForInput.
      velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
      
      // Read-only views are passed so the template cannot modify the managers' collections through
      // this map.
      velocityParams.put("allProjectRoles", Collections.unmodifiableCollection(projectRoleManager.getProjectRoles()));
      
      velocityParams.put("allGroups", Collections.unmodifiableCollection(groupManager.getAllGroups()));
      
      velocityParams.put("allStringGeneralizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));
      
      Collection<GeneralizedField> allUserGeneralizedFields;
      // The user-field list is the generalized fields selected by argument 5, with the ephemeral
      // string fields merged in after them.
      allUserGeneralizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects(5);
      allUserGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(allUserGeneralizedFields, GeneralizedFieldManager.getEphemeralStringFields());
      velocityParams.put("allUserGeneralizedFields", Collections.unmodifiableCollection(allUserGeneralizedFields));
      
      // Stored for the template as the string "true" or "false", depending on whether the plugin
      // with this key is active.
      String jsdInstalled = WorkflowToolbox.isPluginActive("com.atlassian.servicedesk") ? "true" : "false";
      
      velocityParams.put("jsdInstalled", jsdInstalled);
      
    }   
	
	

    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    	
        // Input runs first so the lists are present, and view then adds the saved selections; a
        // key written by both ends with the view value.
        getVelocityParamsForInput(velocityParams);
    	  
      getVelocityParamsForView(velocityParams, descriptor);
      
    }

    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
    	
        // The args map read below holds the strings that getDescriptorParams stored, so each step
        // supplies its own default when a key is missing.
        FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        
         getCommonParamsForView(velocityParams, descriptor);
         
         velocityParams.put("selectedStringGeneralizedField", new GeneralizedField((String) descriptor.getArgs().get("selectedStringGeneralizedField")));

         velocityParams.put("selectedUserGeneralizedField", new GeneralizedField((String) descriptor.getArgs().get("selectedUserGeneralizedField")));

         
         // Descriptors without this key show the restriction as "all".
         String visibilityRestrictionType = (String) descriptor.getArgs().get("visibilityRestrictionType");
         if (visibilityRestrictionType == null)
        	 visibilityRestrictionType = "all";
         velocityParams.put("visibilityRestrictionType", visibilityRestrictionType);

         
         String selectedProjectRoleId = (String) descriptor.getArgs().get("selectedProjectRole");
         
         ProjectRole selectedProjectRole;
         
         // A missing or empty id falls back to the first role the manager returns;
         // getDescriptorParams stores "" when the form sent no role. Any other value is parsed
         // with Long.valueOf, so a non-numeric id throws NumberFormatException.
         if((selectedProjectRoleId == null) || (selectedProjectRoleId.equals("")))
        	 selectedProjectRole = projectRoleManager.getProjectRoles().iterator().next();
         else
        	 selectedProjectRole = projectRoleManager.getProjectRole(Long.valueOf(selectedProjectRoleId));
         velocityParams.put("selectedProjectRole", selectedProjectRole);
         

         String selectedGroupName = (String) descriptor.getArgs().get("selectedGroup");
                  
         Group selectedGroup;
         
         // Groups use the same fallback: a missing or empty name shows the first group from
         // getAllGroups, and any other name is looked up directly.
         if((selectedGroupName == null) || (selectedGroupName.isEmpty()))
        	 selectedGroup = groupManager.getAllGroups().iterator().next();
         else
        	 selectedGroup = groupManager.getGroup(selectedGroupName);
         
         velocityParams.put("selectedGroup", selectedGroup);

         
         
         String typeOfInput = (String) descriptor.getArgs().get("typeOfInput");
         if (typeOfInput == null)
        	 typeOfInput = "field";
         
         String textToBeParsed = (String) descriptor.getArgs().get("textToBeParsed");
         if (textToBeParsed == null)
        	 textToBeParsed = "";
         

         String parsedTextToBeParsed = "";
         
         // Only input types other than "field" get a parsed rendering of the text; for field input
         // parsedTextToBeParsed stays empty.
         if(!typeOfInput.equals("field"))
         {
         
	         TextForMixedParsingMode textForMixedParsingMode = new TextForMixedParsingMode(textToBeParsed, 3);
	         
	         parsedTextToBeParsed = textForMixedParsingMode.getConfigurationForView();
         }
         
         velocityParams.put("typeOfInput", typeOfInput);
         velocityParams.put("textToBeParsed", textToBeParsed);
         velocityParams.put("parsedTextToBeParsed", parsedTextToBeParsed);
         
         // A missing notify shows as "false".
         String notify = (String) descriptor.getArgs().get("notify");
         if (notify == null)
        	 notify = "false";
         
         velocityParams.put("notify", notify);
         
         
    }

    /**
     * Turns the submitted form into the descriptor's argument map, starting from the common
     * parameters. Role, group, field id and text fall back to "", "", "0" and "" when extraction
     * throws IllegalArgumentException. typeOfInput, selectedUserGeneralizedField and
     * visibilityRestrictionType have no catch, so a failure extracting them leaves this method.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        
    	  HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
    	  
      String selectedProjectRoleId;
      
      try{
    	  selectedProjectRoleId = extractSingleParam(params, "selectedProjectRole");
      }catch (IllegalArgumentException e) {
    	  selectedProjectRoleId= "";
      } 
      
      String selectedGroupName;
      
      try{
    	  selectedGroupName = extractSingleParam(params, "selectedGroup");
      }catch (IllegalArgumentException e) {
    	  selectedGroupName= "";
      } 
      
      
      String selectedGeneralizedFieldId;
      
      String typeOfInput = extractSingleParam(params, "typeOfInput");
      
      String textToBeParsed;
      
      // Only one of the string field id and the text keeps the submitted value: field input blanks
      // the text, and any other input stores field id "0".
      if(typeOfInput.equals("field"))
      {
	      try{
	    	  selectedGeneralizedFieldId = extractSingleParam(params, "selectedStringGeneralizedField");
	      }catch (IllegalArgumentException e) {
	    	  selectedGeneralizedFieldId = "0";
	    	  log.debug("Parameter \"selectedStringGeneralizedField\" not initialized.");
	      } 
	      
	      textToBeParsed = "";
      }else{
	      
	      try{
	    	  textToBeParsed = extractSingleParam(params, "textToBeParsed");
	      }catch (IllegalArgumentException e) {
	    	  textToBeParsed = "";
	    	  log.debug("Parameter \"textToBeParsed\" not initialized.");
	      } 
	      
        selectedGeneralizedFieldId = "0";
        
      }
      
      String notify = "false";
      
      // Notify depends only on whether a notify key was submitted, not on its value; the loop
      // stops at the first match.
      for(String element : params.keySet()) {
    	  
    	  if(element.equals("notify"))
    	  {
    		  notify = "true";
    		  break;
    	  }

      }
	    
      // getVelocityParamsForView reads these same keys back, so renaming one here needs the same
      // change there.
      refinedParams.put("typeOfInput", typeOfInput);
      refinedParams.put("selectedStringGeneralizedField", selectedGeneralizedFieldId);
      refinedParams.put("textToBeParsed", textToBeParsed);
      refinedParams.put("selectedUserGeneralizedField", extractSingleParam(params, "selectedUserGeneralizedField"));
      refinedParams.put("visibilityRestrictionType", extractSingleParam(params, "visibilityRestrictionType"));
      refinedParams.put("selectedProjectRole", selectedProjectRoleId);
      refinedParams.put("selectedGroup", selectedGroupName);
      refinedParams.put("notify", notify);
      
      return refinedParams;
        
    }



}
