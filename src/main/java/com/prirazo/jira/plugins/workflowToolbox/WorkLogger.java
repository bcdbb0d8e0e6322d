/*
 * Logs work on the current issue as a post-function, on behalf of the user named in a configured
 * field. It resolves that user, works out a start date from an optional expression, evaluates a
 * formula whose result is taken as minutes, and renders a comment text. It then asks
 * WorklogService to validate the worklog and create it with the chosen remaining-estimate
 * handling. Formula errors and validation errors abort the transition with a WorkflowException,
 * while a bad start-date expression only falls back to the current time.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParseException;
import com.prirazo.jira.plugins.workflowToolbox.parser.Parser;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunction;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

public class WorkLogger extends AbstractPostfunction implements FunctionProvider
{
    /**
     * The log4j logger.
     */
    private static Logger log = Logger.getLogger(WorkLogger.class);
    
    private final WorklogService worklogService;
    private final UserManager userManager;

    public WorkLogger(WorklogService worklogService,UserManager userManager, PluginLicenseManager licenseManager)
    {
    	super(licenseManager);
        this.worklogService = worklogService;
        this.userManager = userManager;
    }
    
    @SuppressWarnings("unchecked")
	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
    	// When initialize from the base post-function returns false, nothing is logged.
    	if (!initialize(transientVars,args,ps)) return;
    	
		GeneralizedField gf = new GeneralizedField((String)args.get("selectedUserGeneralizedField"));
		
    	String userName = gf.getStringValue(sesionIssue,3,sesionIssue,transientVars);

    	// The exact name is tried first and the trimmed name second, so a value like " user1 "
    	// still resolves.
    	Object user = userManager.getUserByName(userName);
    	if (user==null)
    	{
    		user= userManager.getUserByName(userName.trim());
    	}
    	if (user==null)
    	{

    		// Throwing here stops the transition, so an empty or unknown user blocks it rather
    		// than logging work without a user.
    		throw new WorkflowException("Work time can't be logged since \"" + gf.getName() + "\" isn't initialized or doesn't contain a valid user.");
    	}
    	if (user instanceof ApplicationUser)
    	{
    		ApplicationUser logger= (ApplicationUser) user;
	        String dateStarted = (String)args.get("dateStarted");
	        Date startDate = new Date();
	       
	        // With no expression the start date is the current time; otherwise the expression
	        // result is read as milliseconds since the epoch, as new Date(long) expects.
	        if (dateStarted == null || dateStarted.trim().isEmpty())  startDate = new Date();
	        else
	        {
	        	Parser parser = ParsingService.newParser(sesionIssue, dateStarted,3,sesionIssue,transientVars);
		        // A parse failure here is only logged, and startDate keeps the current time set
		        // above.
		        try
		        {
		        	double result = parser.getMathValue();
		        	startDate = new Date((long)result);
		        } 
		        catch (ParseException ex) {log.error("*** ERROR IN FORMULA FOR START DATE '" + dateStarted + "'. CURRENT DATE-TIME WILL BE USED.",ex); }
	        }
	        String formula= (String)args.get("formula");
	        Parser parser = ParsingService.newParser(sesionIssue, formula,3,sesionIssue,transientVars);
	        try
	        {
	        	log.debug("*** FORMULA TO BE EVALUATED: " + formula);
	            // The result is taken as minutes: 90.6 rounds to 91 and becomes the time-spent
	            // text "91m".
	            double result = parser.getMathValue();
	            log.debug("*** FORMULA RESULT: " + result);
	
	            String adjustment = (String)args.get("adjustment");
	            
	            // build worklog
	            String textToParse = (String)args.get("textToParse");
	            String worklogDescription = ParsingService.parseInBasicMode(textToParse,sesionIssue,3,sesionIssue,transientVars);
	            
				// create worklog
				String timeSpent= Math.round(result)+ "m";
	            // The context is built for the resolved user, so the worklog is validated and
	            // created as that user, and the context collects any errors.
	            JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(logger);
	            // Group level and role level are both null, so no visibility level is requested
	            // for the worklog.
	            WorklogInputParametersImpl.Builder builder = WorklogInputParametersImpl.issue(sesionIssue).timeSpent(timeSpent).startDate(startDate).comment(worklogDescription).groupLevel(null).roleLevelId(null);

	            WorklogResult worklogResult = worklogService.validateCreate(jiraServiceContext, builder.build());
	            // Validation errors land in the context rather than in an exception, so they are
	            // checked here before anything is created.
	            if (jiraServiceContext.getErrorCollection().hasAnyErrors())
	            {
	            	throw new WorkflowException("Work time can't be logged: " + jiraServiceContext.getErrorCollection());
	            }
	             
	            // "auto" lowers the remaining estimate by the time spent and "retain" keeps it;
	            // any other value creates no worklog. The false argument turns off event dispatch.
	            if (adjustment.equals("auto")) worklogService.createAndAutoAdjustRemainingEstimate(jiraServiceContext, worklogResult, false);
	            else if (adjustment.equals("retain")) worklogService.createAndRetainRemainingEstimate(jiraServiceContext, worklogResult, false);
	            
	           
	        } catch (ParseException ex) {log.error("*** ERROR IN FORMULA '" + formula + "'",ex); throw new WorkflowException("Work time can't be logged since formula '" + formula + "' can't be evaluated.", ex); }
    	}
    	else
    	{
    		// A non-ApplicationUser result is only logged, so the transition continues without a
    		// worklog.
    		log.error("*** FIELD \"" + gf.getName() + "\" DOESN'T CONTAIN A VALID USER.");
    	}
    }
}
