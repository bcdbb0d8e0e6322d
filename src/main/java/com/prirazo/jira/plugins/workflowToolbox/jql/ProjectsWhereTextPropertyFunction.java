/*
 * Selects projects by comparing a named text property, read from each project's description, with
 * a string literal or regular expression under one of ten operators, and returns their ids. The
 * operators fall into four groups: exact equality, trimmed case-insensitive equality ("~", "!~"),
 * full-string regular expression matching ("matches", "doesn't match") and lexicographic ordering.
 * validate checks the argument count and the operator, and for the two regex operators it checks
 * that the pattern compiles. getValues filters every project in memory.
 */
package com.prirazo.jira.plugins.workflowToolbox.jql;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.LTool;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

public class ProjectsWhereTextPropertyFunction extends AbstractJqlFunction
{
    /**
     * Serves as the minimum count reported to Jira and as the exact count validateNumberOfArgs
     * checks in validate.
     */
    private final int NUMBER_OF_ARGUMENTS = 3;
    private final String OPERATOR_Equal       = "=";
    private final String OPERATOR_Not_Equal   = "!=";
    private final String OPERATOR_Seems       = "~";
    private final String OPERATOR_Doesnt_Seem = "!~";
    /**
     * The regex operator tokens are words, and "doesn't match" includes its space and apostrophe,
     * so the argument must contain them exactly.
     */
    private final String OPERATOR_Regexp      = "matches";
    private final String OPERATOR_No_Regexp   ="doesn't match";
    private final String OPERATOR_Greater     = ">";
    private final String OPERATOR_Lower       = "<";
    private final String OPERATOR_GreaterOrEqual = ">=";
    private final String OPERATOR_LowerOrEqual   = "<=";
    private final String USAGE = "USAGE: projectsWhereTextProperty( project_property, operator, string_literal|regular_expression ). More details in: https://help.example/x/FYcb";

    private final ProjectManager       projectManager;
    private final PluginLicenseManager licenseManager;

    public ProjectsWhereTextPropertyFunction (ProjectManager projectManager, PluginLicenseManager licenseManager) {
        this.projectManager = projectManager;
        this.licenseManager = licenseManager;
    }

    private static final Logger log = Logger.getLogger(ProjectsWhereTextPropertyFunction.class);

    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.PROJECT;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        return NUMBER_OF_ARGUMENTS;
    }

    /**
     * Returns one project id literal per project whose property satisfies the operator, in
     * getProjectObjects order. It returns an empty list when the guard fails or nothing matches.
     */
    @Override
    public List<QueryLiteral> getValues(QueryCreationContext context, FunctionOperand operand, TerminalClause terminalClause) {
        List<String> arguments = operand.getArgs();
        
        // An empty argument list, an empty property name or a failed LTool.check skips to the
        // empty list.
        if (!arguments.isEmpty() && !arguments.get(0).equals("") && LTool.check(licenseManager)) {
        	String   propertyName          = arguments.get(0);
            String   operator              = arguments.get(1);
            String   expectedPropertyValue = arguments.get(2);
            List<Project> projects = projectManager.getProjectObjects();
            ArrayList<Project> selectedProjects = new ArrayList<Project>();
            for (Project p : projects) {
                // The named property is read from the project's description; a null result skips
                // the project.
                String propertyValue = WorkflowToolbox.getProjectPropertyValue(propertyName, p.getDescription());
                if (propertyValue != null) {
                	// "=" and "!=" are case-sensitive and do not trim. "~" trims both sides and
                	// ignores case, so " Alpha " seems equal to "alpha". String.matches must match
                	// the whole value, so "alpha" does not match "ph" but does match ".*ph.*". The
                	// ordering operators compare by UTF-16 code unit, so "10" < "9" because '1'
                	// sorts before '9', and "Z" < "a". An operator outside the ten selects
                	// nothing.
                	if ((operator.equals(OPERATOR_Equal)         && propertyValue.equals(expectedPropertyValue))     ||
                		(operator.equals(OPERATOR_Not_Equal)     && !propertyValue.equals(expectedPropertyValue))    ||
                		(operator.equals(OPERATOR_Seems)         && (propertyValue.trim().compareToIgnoreCase(expectedPropertyValue.trim()) == 0)) ||
                		(operator.equals(OPERATOR_Doesnt_Seem)   && (propertyValue.trim().compareToIgnoreCase(expectedPropertyValue.trim()) != 0)) ||
                		(operator.equals(OPERATOR_Regexp)        && propertyValue.matches(expectedPropertyValue))    ||
                		(operator.equals(OPERATOR_No_Regexp)     && ! propertyValue.matches(expectedPropertyValue))  ||
                		(operator.equals(OPERATOR_Greater)       && propertyValue.compareTo(expectedPropertyValue) > 0)  ||
                		(operator.equals(OPERATOR_GreaterOrEqual)&& propertyValue.compareTo(expectedPropertyValue) >= 0) ||
                		(operator.equals(OPERATOR_Lower)         && propertyValue.compareTo(expectedPropertyValue) < 0)  ||
                		(operator.equals(OPERATOR_LowerOrEqual)  && propertyValue.compareTo(expectedPropertyValue) <= 0)
                	) 
                		selectedProjects.add(p);
                }
            }
            // Each selected project becomes a QueryLiteral holding its id.
            List<QueryLiteral> literals =  new ArrayList<QueryLiteral>(selectedProjects.size());
            for (Project p : selectedProjects) {
                literals.add(new QueryLiteral(operand, p.getId()));
            }
            return literals;
        }
        return Collections.emptyList();
    }

    /**
     * Both public overloads ignore the user and the clause and defer to the private validate.
     */
    public MessageSet validate(final User currentUser, final FunctionOperand operand, final TerminalClause clause) {
        return validate(operand);
    }

    public MessageSet validate(final ApplicationUser currentUser, final FunctionOperand operand, final TerminalClause clause) {
        return validate(operand);
    }

    /**
     * Collects all errors in the set seeded by validateNumberOfArgs, so a bad operator and a bad
     * pattern are reported together.
     */
    private MessageSet validate(FunctionOperand operand) {
        MessageSet   messages  = validateNumberOfArgs(operand, NUMBER_OF_ARGUMENTS);
        List<String> arguments = operand.getArgs();

        // with too few arguments only the argument count error is reported
        if (arguments.size() >= NUMBER_OF_ARGUMENTS) {
            String operator = arguments.get(1);
            if (! operator.equals(OPERATOR_Equal)   &&
            	! operator.equals(OPERATOR_Not_Equal)&&
            	! operator.equals(OPERATOR_Seems)    &&
            	! operator.equals(OPERATOR_Doesnt_Seem)&&
            	! operator.equals(OPERATOR_Regexp)   &&
            	! operator.equals(OPERATOR_No_Regexp)&&
            	! operator.equals(OPERATOR_Greater)  &&
                ! operator.equals(OPERATOR_GreaterOrEqual)&&
                ! operator.equals(OPERATOR_Lower)   &&
                ! operator.equals(OPERATOR_LowerOrEqual)
            		) {
                messages.addErrorMessage( "\""+operator+"\" is not a valid operator. Valid operators are \""+
                                          OPERATOR_Equal+"\", \""+
                                          OPERATOR_Not_Equal+"\", \""+
                                          OPERATOR_Seems+"\", \""+
                                          OPERATOR_Doesnt_Seem+"\", \""+
                                          OPERATOR_Regexp+"\", \""+
                                          OPERATOR_No_Regexp+"\", \""+
                                          OPERATOR_Greater+"\", \""+
                                          OPERATOR_GreaterOrEqual+"\", \""+
                                          OPERATOR_Lower+"\", \""+
                                          OPERATOR_LowerOrEqual+"\". Be sure to use quote-marks (\").");
            }
            // Only the two regex operators need a compilable pattern; for the other operators the
            // third argument may be any string and is not checked. Pattern.compile accepts exactly
            // the syntax that String.matches later compiles.
            if (operator.equals(OPERATOR_Regexp) || operator.equals(OPERATOR_No_Regexp)) {
                try {
                    Pattern.compile(arguments.get(2));
                } catch (PatternSyntaxException e) {
                    // getDescription gives the parser's reason alone, without the index and
                    // pattern text that getMessage would add.
                    messages.addErrorMessage("\""+arguments.get(2)+"\" is not a valid regular expression: "+e.getDescription());
                }
            }
        }

        // USAGE follows only earlier errors, not the license error added below.
        if (messages.hasAnyMessages())
            messages.addErrorMessage(USAGE);
        
        if (! LTool.check(licenseManager))
			messages.addErrorMessage("A VALID LICENSE FOR JIRA WORKFLOW TOOLBOX PLUGIN IS REQUIRED. PLEASE, CONTACT YOUR JIRA ADMINISTRATOR.");
        
        return messages;
    }
}
