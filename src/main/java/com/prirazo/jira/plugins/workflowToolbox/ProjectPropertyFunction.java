/*
 * Post function that writes a property, in the form {name=value}, into the description of the
 * issue's project. The name and the value each come from a text expression parsed against the
 * issue or, when that argument is absent, from a selected generalized field read as a string. An
 * existing property of that name has its first occurrence replaced; a missing one is appended only
 * when behaviour is "create". The project is saved through ProjectManager only when a new
 * description was built.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ProjectPropertyFunction extends AbstractPostfunction implements FunctionProvider {
    private static Logger log = Logger.getLogger(ProjectPropertyFunction.class);    
    /**
     * Used only to save the project once its description has been rewritten.
     */
    private final ProjectManager projectManager;
    
    public ProjectPropertyFunction(ProjectManager projectManager, PluginLicenseManager licenseManager) {
        super(licenseManager);
        this.projectManager = projectManager;
    }
 
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        if (!initialize(transientVars, args, ps)) { return; }
        
        String propertyName = (String) args.get("propertyName");
        // A missing propertyName argument means the name comes from the generalized field id
        // stored under selectedProperty.
        if (propertyName == null) {
            GeneralizedField selectedProperty = new GeneralizedField((String) args.get("selectedProperty"));
            propertyName = selectedProperty.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
            
        } else {
            propertyName = ParsingService.parseInBasicMode(propertyName, sesionIssue, 3, sesionIssue, transientVars);
        }
        
        String propertyValue = (String) args.get("propertyValue");
        if (propertyValue == null) {
            GeneralizedField selectedSource = new GeneralizedField((String) args.get("selectedSource"));
            propertyValue = selectedSource.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
            
        } else {
            propertyValue = ParsingService.parseInBasicMode(propertyValue, sesionIssue, 3, sesionIssue, transientVars);
        }
        
        String behaviour = (String) args.get("behaviour");
        Project project = sesionIssue.getProjectObject();
        String projectDescription = project.getDescription();
        // A null description is treated as empty so the regex and the concatenation below work;
        // creating size=L then gives "<br>{size=L}".
        if (projectDescription == null) { projectDescription = ""; }
        
        String newDescription = null;
        String newPropertyValue = "{" + propertyName + "=" + propertyValue + "}";
     
        // Check if property exists in the project description
        if (projectDescription.matches("(?s)^.*\\{" + Pattern.quote(propertyName) + "=[^{]*\\}.*$")) {
            // Matcher.quoteReplacement keeps $ and \ in the new value literal; replaceFirst
            // changes only the first match, so "Team<br>{size=M}" becomes "Team<br>{size=L}".
            newDescription = projectDescription.replaceFirst("(?s)\\{" + Pattern.quote(propertyName) + "=[^{]*\\}", Matcher.quoteReplacement(newPropertyValue));
            
        } else if (behaviour.equals("create")) {
            newDescription = projectDescription + "<br>" + newPropertyValue;
        }
        
        // Check if it is necessary to update the project
        if (newDescription != null) {
            // Name, lead, URL and assignee type are read back from the project and passed
            // unchanged; only the description differs.
            projectManager.updateProject(project,project.getName(), newDescription, project.getLeadUserKey(), project.getUrl(), project.getAssigneeType());
        }
    }    
}
