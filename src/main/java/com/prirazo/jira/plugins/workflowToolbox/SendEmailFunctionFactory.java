/*
 * Builds the configuration pages of an email-sending post-function and turns the submitted form
 * into the string arguments stored in the workflow descriptor. getDescriptorParams flattens the
 * sender choice, the to and cc recipient lists, subject, body, attachment filters and checkbox
 * flags into one map of strings, and keeps only the sender value that matches fromType.
 * getVelocityParamsForView reads those same keys back and turns stored ids into field, role and
 * group objects for the template. getVelocityParamsForInput supplies the choices the form offers.
 * The edit page runs the input step and then the view step on one map, so stored values are added
 * on top of the option lists.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.TextForMixedParsingMode;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/*
 * Configuration factory for the "Send a custom email" post-function.
 * Recipients can be users in fields, emails in fields, project roles, groups and literal addresses.
 * Conditional execution 
 */
public class SendEmailFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory {
    /**
     * Reports a stored fileNames pattern that fails to compile and a sizeLimit that does not parse
     * as an integer.
     */
    private static Logger log = Logger.getLogger(SendEmailFunctionFactory.class);
    
    /**
     * Supplies the project roles offered as recipients on the input page.
     */
    private final ProjectRoleManager projectRoleManager;
    /**
     * Supplies all groups offered as recipients on the input page.
     */
    private final GroupManager groupManager;
    /**
     * Turns the stored sender user key back into an ApplicationUser for the view page.
     */
    private final UserManager userManager;
    
    public SendEmailFunctionFactory(ProjectRoleManager projectRoleManager, GroupManager groupManager, UserManager userManager, PluginLicenseManager licenseManager) {
        // Conditional execution is the only optional parameter declared for this post-function;
        // the license manager is handed to the base factory.
        super(new OptionalParameter[] {OptionalParameter.CONDITIONAL_EXECUTION}, licenseManager);
        this.projectRoleManager = projectRoleManager;
        this.groupManager = groupManager;
        this.userManager = userManager;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // The common and math parser parameters go in first because a later step copies
        // allGeneralizedFields out of the map; if no earlier call has put that key,
        // generalizedFields ends up null.
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 0);
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        // Option lists are wrapped read-only so the template cannot alter them.
        velocityParams.put("textFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralPurposeTextGeneralizedFieldsAndSelection(null)));
        
        ArrayList<GeneralizedField> userFields = GeneralizedFieldManager.getGeneralizedFieldObjects(5);
        // The user picker offers the fields from the first list plus the ephemeral string fields,
        // merged into one list.
        userFields = GeneralizedFieldManager.mergeGeneralizedFields(userFields, GeneralizedFieldManager.getEphemeralStringFields());
        velocityParams.put("userFields", Collections.unmodifiableCollection(userFields));
        // Kept apart from userFields, so the template gets two separate user-related lists.
        velocityParams.put("usersFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getUsersFields()));
        
        // Every project role and every group is offered as a possible to or cc recipient; the view
        // step later turns stored role ids and group strings back into these objects.
        velocityParams.put("projectRoles", Collections.unmodifiableCollection(projectRoleManager.getProjectRoles()));
        velocityParams.put("groups", Collections.unmodifiableCollection(groupManager.getAllGroups()));
     
        // Adds the insertable special values last; it writes only its own key, so its position
        // here does not affect the other entries.
        getVelocityParamsForSpecialValues(velocityParams);
    }

	@Override
	protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
		// Both steps write into the same map, first the option lists and then the stored values of
		// the descriptor, so for any key both set, the template sees the stored value.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
    @SuppressWarnings("unchecked")
	protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
		// The cast requires a FunctionDescriptor; any other descriptor type makes it throw
		// ClassCastException.
		FunctionDescriptor descriptor = (FunctionDescriptor)abstractDescriptor;
		
		getCommonParamsForView(velocityParams, descriptor);
		
        // Reads back the recipient lists that getDescriptorParams saved under the same keys; field
        // and role lists come back as Long ids, while the two group lists stay as strings.
        Collection<Long> toUsersInFieldIds      = WorkflowToolbox.commaSeparatedStringToLongList(descriptor, "toUsersInField");
        Collection<Long> toEmailsInFieldIds     = WorkflowToolbox.commaSeparatedStringToLongList(descriptor, "toEmailsInField");
        Collection<Long> toProjectRolesIds      = WorkflowToolbox.commaSeparatedStringToLongList(descriptor, "toProjectRoles");
        Collection<String> toGroupsIds          = WorkflowToolbox.commaSeparatedStringToStringList(descriptor, "toGroups");
        Collection<Long> ccUsersInFieldIds      = WorkflowToolbox.commaSeparatedStringToLongList(descriptor, "ccUsersInField");
        Collection<Long> ccEmailsInFieldIds     = WorkflowToolbox.commaSeparatedStringToLongList(descriptor, "ccEmailsInField");
        Collection<Long> ccProjectRolesIds      = WorkflowToolbox.commaSeparatedStringToLongList(descriptor, "ccProjectRoles");
        Collection<String> ccGroupsIds          = WorkflowToolbox.commaSeparatedStringToStringList(descriptor, "ccGroups");
        
    	velocityParams.put("fromType", (String) descriptor.getArgs().get("fromType"));  
    	// The stored value is a user key, and getDescriptorParams saves it blank unless fromType
    	// is userLiteral.
    	ApplicationUser fromUserLiteral = userManager.getUserByKey((String) descriptor.getArgs().get("fromUserLiteral"));
    	velocityParams.put("fromUserLiteral", fromUserLiteral);  
        String fromUserInField = (String) descriptor.getArgs().get("fromUserInField");
        // getDescriptorParams blanks this value unless the sender type is userInField, so an empty
        // value is replaced by a fixed default field id for the form to preselect.
        if (fromUserInField.isEmpty()) {
        	fromUserInField = Long.toString(20L);
        }
        String fromEmailAddressInField = (String) descriptor.getArgs().get("fromEmailAddressInField");
        // The same rule applies to the email-address field: any other sender type leaves it blank,
        // and a fixed default id takes its place.
        if (fromEmailAddressInField.isEmpty()) {
        	fromEmailAddressInField = Long.toString(61L);
        }
        GeneralizedField gfFromUserInField;
        try {
        	// The constructor throws NumberFormatException when the stored text is not a number,
        	// which the catch below handles.
        	gfFromUserInField = new GeneralizedField(fromUserInField);
        }
        catch (NumberFormatException ex) { // Stored id is not valid: fall back to the default field
        	gfFromUserInField = new GeneralizedField(GeneralizedFieldManager.ID_Current_user);
        }
    		velocityParams.put("fromUserInField", gfFromUserInField);  
    		velocityParams.put("fromEmailAddressInField", new GeneralizedField(fromEmailAddressInField));
    		velocityParams.put("fromEmailAddress", descriptor.getArgs().get("fromEmailAddress"));
        
        // Each id list is turned into objects so the template can show names rather than raw ids;
        // the to and cc lists go through the same conversions.
        velocityParams.put("toUsersInField", WorkflowToolbox.generalizedFieldsFromLongList(toUsersInFieldIds)); 
        velocityParams.put("toEmailsInField", WorkflowToolbox.generalizedFieldsFromLongList(toEmailsInFieldIds)); 
        velocityParams.put("toProjectRoles", WorkflowToolbox.projectRolesFromLongList(toProjectRolesIds)); 
        velocityParams.put("toGroups", WorkflowToolbox.groupsFromStringList(toGroupsIds));
        // Literal address lists are passed on as the raw text typed into the form.
        velocityParams.put("toEmails", descriptor.getArgs().get("toEmails"));
        velocityParams.put("ccUsersInField", WorkflowToolbox.generalizedFieldsFromLongList(ccUsersInFieldIds)); 
        velocityParams.put("ccEmailsInField", WorkflowToolbox.generalizedFieldsFromLongList(ccEmailsInFieldIds)); 
        velocityParams.put("ccProjectRoles", WorkflowToolbox.projectRolesFromLongList(ccProjectRolesIds)); 
        velocityParams.put("ccGroups", WorkflowToolbox.groupsFromStringList(ccGroupsIds));
        velocityParams.put("ccEmails", descriptor.getArgs().get("ccEmails"));
        velocityParams.put("sendingMode", descriptor.getArgs().get("sendingMode"));
        
        String emailSubject = (String) descriptor.getArgs().get("emailSubject");
        velocityParams.put("emailSubject", emailSubject);
        // The raw subject is kept for the edit form, and TextForMixedParsingMode builds the
        // version shown on the view page; the body below is handled the same way.
        TextForMixedParsingMode emailSubjectForMixedParsingMode = new TextForMixedParsingMode(emailSubject, 3);
        velocityParams.put("emailSubjectWithNames", emailSubjectForMixedParsingMode.getConfigurationForView());
        velocityParams.put("bodyFormat", (String) descriptor.getArgs().get("bodyFormat")); 
        String emailBody = (String) descriptor.getArgs().get("emailBody");
        velocityParams.put("emailBody", emailBody);
        TextForMixedParsingMode emailBodyForMixedParsingMode = new TextForMixedParsingMode(emailBody, 3);        
        velocityParams.put("emailBodyWithNames", emailBodyForMixedParsingMode.getConfigurationForView());   
        velocityParams.put("attachments", descriptor.getArgs().get("attachments"));
        
        velocityParams.put("sizeLimit", descriptor.getArgs().get("sizeLimit"));
        velocityParams.put("fileExtensions", descriptor.getArgs().get("fileExtensions"));
        String fileNames = (String)descriptor.getArgs().get("fileNames");
        String fileNamesError = "";
        // An empty pattern is left unchecked and produces no error marker.
        if (!fileNames.isEmpty()) {
	    	try {
	    		// The compiled pattern is discarded, because compiling only tests the syntax. For
	    		// example, "*.pdf" fails since a pattern cannot start with a bare asterisk: the
	    		// view gets the BAD_REGEXP_FORMAT marker, an error is logged, and the stored text
	    		// is still shown unchanged.
	    		Pattern.compile(fileNames);
	    	}
	        catch (IllegalArgumentException e) {
	        	fileNamesError = "BAD_REGEXP_FORMAT";
	        	log.error("*** Parameter 'fileNames' in post-function 'Send a custom email' is not a valir regular expression: "+fileNames);
	        }
        }
        velocityParams.put("fileNames", fileNames);
        velocityParams.put("fileNamesError", fileNamesError);
        String saveMailData = (String)descriptor.getArgs().get("saveMailData");
        // A descriptor without this argument is shown as unchecked, and the two watcher flags
        // below use the same default; getDescriptorParams writes all three keys on every save, so
        // null comes only from descriptors saved without them.
        if (saveMailData == null) {
        	saveMailData = "false";
        }
        String addToAsWatchers = (String)descriptor.getArgs().get("addToAsWatchers");
        if (addToAsWatchers == null) {
        	addToAsWatchers = "false";
        }
        String addCcAsWatchers = (String)descriptor.getArgs().get("addCcAsWatchers");
        if (addCcAsWatchers == null) {
        	addCcAsWatchers = "false";
        }
        velocityParams.put("saveMailData", saveMailData);
        velocityParams.put("addToAsWatchers", addToAsWatchers);
        velocityParams.put("addCcAsWatchers", addCcAsWatchers);
	}

	/**
	 * Each special value is a three-item list: an id, the label shown to the user and the
	 * expression text it corresponds to. The two HTML entries wrap the same field references in a
	 * link tag.
	 */
	private void getVelocityParamsForSpecialValues(Map<String, Object> velocityParams) {
		@SuppressWarnings("unchecked")
		ArrayList<Collection<String>> specialValues = new ArrayList<Collection<String>>();
		specialValues.add(Arrays.asList("recipients-user-name", "Recipient's user name", "%{00066}")); 
        specialValues.add(Arrays.asList("recipients-full-name", "Recipient's full name", "%{00067}")); 
        specialValues.add(Arrays.asList("current-issue-url", "Current issue's URL", "%{00169}/browse/%{00015}"));
        specialValues.add(Arrays.asList("jira-url", "JIRA's URL", "%{00169}"));
        specialValues.add(Arrays.asList("html-current-issue-url", "HTML Link to Current Issue", "<a href='%{00169}/browse/%{00015}' target='_blank'>%{00015}</a>"));
        specialValues.add(Arrays.asList("html-jira-url", "HTML Link to JIRA", "<a href='%{00169}' target='_blank'>JIRA</a>"));
		velocityParams.put("specialValues", Collections.unmodifiableCollection(specialValues));
	}
	
	@Override
	public Map<String, String> getDescriptorParams(Map<String, Object> params) {
		// Starts from the common parameters of the base factory and adds this post-function's own
		// keys to the same map.
		HashMap<String, String> refinedParams = getCommonDescriptorParams(params);
		
        // Extract parameters from Map
        String fromType						= extractSingleParam(params, "fromType"); // e.g. userLiteral, userInField, emailAddressInField, emailAddress
        String fromUserLiteral;			
        try {
        	// Each sender field is optional: a missing one surfaces as IllegalArgumentException
        	// and is saved as an empty string.
        	fromUserLiteral        			= extractSingleParam(params, "fromUserLiteral");        	
        }
        catch (IllegalArgumentException ex) {
        	fromUserLiteral = "";
        }
        // Only the field that matches the chosen sender type keeps its value. For example, with
        // fromType emailAddress and a user picked in fromUserLiteral, the user is dropped and only
        // fromEmailAddress is saved; this is why the view step finds empty values and substitutes
        // defaults.
        if (!fromType.equals("userLiteral")) {
        	fromUserLiteral = "";
        }
        String fromUserInField;			
        try {
        	fromUserInField        			= extractSingleParam(params, "fromUserInField");        	
        }
        catch (IllegalArgumentException ex) {
        	fromUserInField = "";
        }
        if (!fromType.equals("userInField")) {
        	fromUserInField = "";
        }
        String fromEmailAddressInField;			
        try {
        	fromEmailAddressInField 		= extractSingleParam(params, "fromEmailAddressInField");        	
        }
        catch (IllegalArgumentException ex) {
        	fromEmailAddressInField = "";
        }
        if (!fromType.equals("emailAddressInField")) {
        	fromEmailAddressInField = "";
        }
        String fromEmailAddress;			
        try {
        	fromEmailAddress        		= extractSingleParam(params, "fromEmailAddress");        	
        }
        catch (IllegalArgumentException ex) {
        	fromEmailAddress = "";
        }
        if (!fromType.equals("emailAddress")) {
        	fromEmailAddress = "";
        }
        
        String []toUsersInField    			= null; // ids of generalized fields
        try {
        	// Multi-select fields arrive as String arrays, and an absent key leaves the variable
        	// null because Map.get returns null rather than throwing.
        	toUsersInField     			= (String[])params.get("toUsersInField");
        }
        catch (IllegalArgumentException ex) {   	
        }

        String []toEmailsInField  			= null; // ids of generalized fields
        try {
        	toEmailsInField    			= (String[])params.get("toEmailsInField");
        }
        catch (IllegalArgumentException ex) {   	
        }
        
        String []toProjectRoles    			= null; // ids of project roles
        try {
        	toProjectRoles     			= (String[])params.get("toProjectRoles");
        }
        catch (IllegalArgumentException ex) {   	
        }
        
        String []toGroups          			= null; 
        try {
        	toGroups   			    	= (String[])params.get("toGroups");
        }
        catch (IllegalArgumentException ex) {   	
        }
        // Unlike the lists above, the literal address text is read with extractSingleParam outside
        // any try, so the form must send it; ccEmails below is read the same way.
        String toEmails						= extractSingleParam(params, "toEmails");
        
        String []ccUsersInField             = null; // ids of generalized fields
        try {
        	ccUsersInField     			= (String[])params.get("ccUsersInField");
        }
        catch (IllegalArgumentException ex) {   	
        }

        String []ccEmailsInField            = null; // ids of generalized fields
        try {
        	ccEmailsInField    			= (String[])params.get("ccEmailsInField");
        }
        catch (IllegalArgumentException ex) {   	
        }

        String []ccProjectRoles    			= null; // ids of project roles
        try {
        	ccProjectRoles     			= (String[])params.get("ccProjectRoles");
        }
        catch (IllegalArgumentException ex) {   	
        }
        
        String []ccGroups          			= null;
        try {
        	ccGroups   			    	= (String[])params.get("ccGroups");
        }
        catch (IllegalArgumentException ex) {   	
        }
        
        String ccEmails						= extractSingleParam(params, "ccEmails");
        
        String emailSubject 				= extractSingleParam(params, "emailSubject");
        String bodyFormat    				= extractSingleParam(params, "bodyFormat");
        String emailBody    				= extractSingleParam(params, "emailBody");
        String attachments              = extractSingleParam(params, "attachments");
        String sizeLimit                = "";
        String fileExtensions           = "";
        String fileNames                = "";
        // Size, extension and file-name filters are read only when attachments is not "none";
        // otherwise all three are saved empty.
        if (!attachments.equals("none")) {
	        try {
	        	// For example, " 250 " is trimmed to "250" and kept, while "2MB" fails
	        	// Integer.parseInt, is logged and is saved as an empty string.
	        	sizeLimit				= extractSingleParam(params, "sizeLimit").trim();
	        	try {
	        		Integer.parseInt(sizeLimit);
	        	}
	        	catch (NumberFormatException e) {
	        		log.error("*** ERROR: Parameter 'sizeLimit' in post-function 'Send a custom mail' has an invalid value: "+ sizeLimit+". No size limit will be assumed.");
	        		sizeLimit = "";
	        	}
	        	// If any of these three values is missing, the outer catch keeps whatever was read
	        	// before it and leaves the rest empty.
	        	fileExtensions			= extractSingleParam(params, "fileExtensions");
	        	fileNames				= extractSingleParam(params, "fileNames");
	        }
	        catch (IllegalArgumentException ex) {
	        }
        }
		// Checkboxes are sent only when ticked, so the presence of the key alone sets a flag to
		// "true" and its value is never read.
		String saveMailData = "false";
		String addToAsWatchers = "false";
		String addCcAsWatchers = "false";        
        Collection<String> paramIds    		= params.keySet();
        for (String element : paramIds) {
        	if (element.equals("saveMailData")) {
        		saveMailData = "true";
        	}
        	else if (element.equals("addToAsWatchers")) {
        		addToAsWatchers = "true";
        	}
        	else if (element.equals("addCcAsWatchers")) {
        		addCcAsWatchers = "true";
        	}
        }
        
        // Insert parameters in map to save
        refinedParams.put("fromType", fromType);
        refinedParams.put("fromUserLiteral", fromUserLiteral);
        refinedParams.put("fromUserInField", fromUserInField);
        refinedParams.put("fromEmailAddressInField", fromEmailAddressInField);
        refinedParams.put("fromEmailAddress", fromEmailAddress);
        // Each selected array is flattened into one string by StringToolbox; the view step reads
        // these keys back with commaSeparatedStringToLongList or commaSeparatedStringToStringList,
        // so the two formats must match.
        refinedParams.put("toUsersInField", StringToolbox.stringArraytoString(toUsersInField));
        refinedParams.put("toEmailsInField", StringToolbox.stringArraytoString(toEmailsInField));
        refinedParams.put("toProjectRoles", StringToolbox.stringArraytoString(toProjectRoles));
        refinedParams.put("toGroups", StringToolbox.stringArraytoString(toGroups));
        refinedParams.put("toEmails", toEmails);
        refinedParams.put("ccUsersInField", StringToolbox.stringArraytoString(ccUsersInField));
        refinedParams.put("ccEmailsInField", StringToolbox.stringArraytoString(ccEmailsInField));
        refinedParams.put("ccProjectRoles", StringToolbox.stringArraytoString(ccProjectRoles));
        refinedParams.put("ccGroups", StringToolbox.stringArraytoString(ccGroups));
        refinedParams.put("ccEmails", ccEmails);
        // sendingMode is read straight into the map and, being outside any try, must be present in
        // the form.
        refinedParams.put("sendingMode", extractSingleParam(params, "sendingMode"));
        refinedParams.put("emailSubject", emailSubject);
        refinedParams.put("bodyFormat", bodyFormat);
        refinedParams.put("emailBody", emailBody);
        refinedParams.put("attachments", attachments);
        refinedParams.put("sizeLimit", sizeLimit);
        // Extensions are trimmed and lowercased, so " PDF,Docx " is saved as "pdf,docx"; file
        // names are only trimmed.
        refinedParams.put("fileExtensions", fileExtensions.trim().toLowerCase());
        refinedParams.put("fileNames", fileNames.trim());
        refinedParams.put("saveMailData", saveMailData);
    		refinedParams.put("addToAsWatchers", addToAsWatchers);
    		refinedParams.put("addCcAsWatchers", addCcAsWatchers);
        
        return refinedParams;
	}
}
