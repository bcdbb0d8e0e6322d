/*
 * Writes a property onto a user held in a chosen field of the current issue. The property name and
 * the value are both parsed in basic mode against sesionIssue and the transition's transient
 * variables. The value is stored in that user's property set under the name prefixed with
 * jira.meta. Nothing is written when initialize fails, when the parsed name is empty or when the
 * field holds no user.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class SetUserPropertyFunction extends AbstractPostfunction implements FunctionProvider  
{    
    private static Logger log = Logger.getLogger(SetUserPropertyFunction.class);
    /**
     * Gives access to the property set of the target user.
     */
    private final UserPropertyManager userPropertyManager;

    public SetUserPropertyFunction(UserPropertyManager userPropertyManager, PluginLicenseManager licenseManager) {
    	super (licenseManager);
        this.userPropertyManager= userPropertyManager;
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see
     * com.opensymphony.workflow.FunctionProvider#execute(java.util.Map,
     * java.util.Map, com.opensymphony.module.propertyset.PropertySet)
     */
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException 
    {
    	if (!initialize(transientVars, args, ps)) {
    		return;
    	}
    	
    	// Do actual setup
        String property = ParsingService.parseInBasicMode((String)args.get("property"), sesionIssue, 3, sesionIssue, transientVars);
        if (property == null || property.isEmpty()) {
            return; // no property name. Do nothing
        }
        String textToParse = (String)args.get("textToParse"); 
        
        String userGeneralizedFieldId = (String)args.get("selectedUserGeneralizedField");
   		GeneralizedField userGeneralizedField = new GeneralizedField(userGeneralizedFieldId);        
        // The configured field is read from sesionIssue and cast to ApplicationUser, so it must
        // hold a user or nothing.
        ApplicationUser user = (ApplicationUser)userGeneralizedField.getValue(sesionIssue, 3, sesionIssue, transientVars);
        if (user == null) {
            return; // no user in the field. Do nothing
        }

        // Update
  		PropertySet ofbizPs = userPropertyManager.getPropertySet(user);
        // The key is the parsed name with a jira.meta. prefix, so a name that parses to "team"
        // writes "jira.meta.team". A missing textToParse stores an empty string instead of a
        // parsed value.
        ofbizPs.setString("jira.meta."+property, textToParse==null?"":ParsingService.parseInBasicMode(textToParse, sesionIssue, 3, sesionIssue, transientVars));
    }
}
