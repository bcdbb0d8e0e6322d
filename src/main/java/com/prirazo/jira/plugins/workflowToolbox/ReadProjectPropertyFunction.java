/*
 * Post-function that reads a named property from a project's description and writes it into a
 * target field of the transitioning issue. The key comes from the projectKey argument, or the
 * older project argument if that is missing. It is expanded against the current issue, trimmed and
 * upper-cased, and an empty result selects the current issue's project. The property name is
 * expanded the same way. The value from WorkflowToolbox.getProjectPropertyValue is written only
 * when it is not null.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ReadProjectPropertyFunction extends AbstractPostfunction implements FunctionProvider {
    private static Logger log = Logger.getLogger(ReadProjectPropertyFunction.class);
    private final ProjectManager projectManager;
    
    public ReadProjectPropertyFunction(ProjectManager projectManager, PluginLicenseManager licenseManager) {
        super(licenseManager); // This class is a Post-Function
        this.projectManager = projectManager;
    }

    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // Executing always the code to initialize for all post-functions
        if (! initialize(transientVars, args, ps)) return;
        
        // Project key
        String projectKey = (String) args.get("projectKey"); // could be null
        if (projectKey == null) {
        	// Getting old parameter for ensuring compatibility (could be null)
        	String oldParameterProject = (String) args.get("project");
        	if (oldParameterProject != null) {
        		projectKey = oldParameterProject;
        	} else {
        		// With neither argument present, the key becomes empty, which selects the current
        		// issue's project below.
        		projectKey = "";
        		log.error("*** PARAMETER \"projectKey\" and \"project\" not found. Please, notify this error to JIRA Workflow Toolbox vendor.");
        	}
        }
        // Because the expanded key is trimmed and upper-cased, a configured value such as "abc "
        // looks up project ABC.
        projectKey = ParsingService.parseInBasicMode(projectKey, sesionIssue, 3, sesionIssue, transientVars).trim().toUpperCase();
        Project project;
        if (projectKey.equals("")) {
        	project = sesionIssue.getProjectObject(); // current project
        } else {
            project = projectManager.getProjectObjByKey(projectKey);
        }

        // An unknown key leaves project null, and the post-function then ends without writing
        // anything.
        if (project != null) {
            String property = ParsingService.parseInBasicMode((String) args.get("property"), sesionIssue, 3, sesionIssue, transientVars).trim();
            GeneralizedField selectedTarget = new GeneralizedField((String) args.get("selectedTarget"));
            
            // The value is taken from the project's description text. If getProjectPropertyValue
            // returns null, the target field is left unchanged.
            String propertyValue = WorkflowToolbox.getProjectPropertyValue(property, project.getDescription());
            if (propertyValue != null) {
                selectedTarget.setValue(sesionIssue, propertyValue, sesionIssue, 3, transientVars);
            }
        }
    }
}
