package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class contains all license logic to manage the add-on's
 * free version.
 *
 */
public class LTool {

	private static Logger log = Logger.getLogger(LTool.class);
	
	// Error message when the workflow has more than 3 statuses and there isn't a valid license.
	public static final String LICENSE_WARNING = "A VALID LICENSE FOR JIRA WORKFLOW TOOLBOX"
								                 + " PLUGIN IS REQUIRED. PLEASE, CONTACT YOUR"
								                 + " JIRA ADMINISTRATOR.";
	
	// Maximum number of statuses allowed by a workflow when there isn't a valid license.
	private static final int MAXS = 3;

	// Remainder of the day of month modulo 2 on which the add-on works without restrictions.
	private static final int HAPPY_DAY = 1;

	public static final boolean DEMO = false;

	// Support URL
	public static final String SUPPORT_URL = "https://support.example/servicedesk/customer/portal/2";
    
	/**
	 * Checks the status of the license.
	 * @return list of warnings that must be displayed at UI.
	 */
	public static List<String> getConfigLicenseWarnings(PluginLicenseManager licenseManager) {
		List<String> output = new ArrayList<String>();

		PluginLicense pluginLicense;

		// Checking installed license
		if (licenseManager.getLicense().isDefined())
		{
			pluginLicense = licenseManager.getLicense().get();
					
			// Checking license's validity
			final Option<LicenseError> errors = pluginLicense.getError();
			if (errors.isDefined())
			{
				// Option yields zero or one error; each error adds one message.
				for (LicenseError e : errors)
				{
					boolean jobFinished = false;
					
					switch (e)
					{
						case EXPIRED:
							if (!pluginLicense.isValid()) {
								output.add("The license installed is time-limited and its expiration "
										   + "date has passed. You should get a new trial license.");
							}
							// Otherwise, ignore this (since you can "expire" and still be valid!)
							jobFinished = true;
							break;
						case TYPE_MISMATCH:
							output.add("The license type of the add-on installed is incompatible with "
									   + "the license type of this JIRA instance." );
							jobFinished = true;
							break;
						case USER_MISMATCH:
							output.add("The license installed supports fewer users than this JIRA instance.");
							jobFinished = true;
							break;
						case VERSION_MISMATCH:
							output.add("The license installed is not valid for the current version of the add-on.");
							jobFinished = true;
							break;
						default:
							break;
					}
					// Any error not handled by a case above, including the default branch, gets
					// the generic message.
					if (!jobFinished) {
						output.add("The license is not valid for an unknown reason."
					               + " Please, report this issue at <a href=\""
								   + "http://help.example"
								   + "\" target=\"_blank\">" + "help.example"
								   + "</a>.");
					}
				}
			}
		}
		else {
			output.add("There isn't any license installed for the add-on."
				       + " You can get a trial or commercial license at <a href=\""
				       + "https://marketplace.atlassian.com/29496" + "\" target=\"_blank\">"
				       + "Atlassian's Marketplace" + "</a>.");
		}
		// Any warning also appends the restrictions note. A non-empty list therefore means "not
		// fully licensed", and callers test only its size.
		if (output.size()>0) {
			output.add("The add-on will only work in workflows with <strong>"
					   + MAXS + " statuses</strong> at most. Nevertheless <strong>on odd days"
					   + " of the month</strong> you will be able to try it without restrictions.");
		}
		
		return output;
	}

	/**
	 * If necessary, builds the warning message about the missing license
	 * to be displayed on the UI, under the configuration section.
	 * @return warning string
	 */
	public static String getViewLicenseWarning(PluginLicenseManager licenseManager) {
		String output = "";

		// The full list is built just to test whether it is empty.
		if (getConfigLicenseWarnings(licenseManager).size() > 0) {
			if (isHappyDay()) {
				output = "<span style=\"color:#088A08\">A valid license for <a href=\""
						 + "https://marketplace.atlassian.com/29496" + "\" target=\"_blank\">JIRA Workflow Toolbox</a>"
						 + " hasn't been found, anyway <u><b>odd days of the week,"
						 + " like today</b></u>, you can keep trying the add-on"
						 + " without restrictions. <u><b>Even days it won't work</b></u>.</span>";
			}
			else {
				output = "<span style=\"color:#FF0000\"><a href=\""
						 + "https://marketplace.atlassian.com/29496" + "\" target=\"_blank\">JIRA Workflow Toolbox"
						 + "</a> <b>valid license not found</b>. Today the add-on will work in workflows"
						 + " with only <b>" + MAXS + " statuses</b>. <b>Odd days</b> of the week,"
						 + " like <b>tomorrow</b>, you will be able to try it without restrictions.</span>";
			}
		}
		
		return output;
	}

	/**
	 * If it's not an odd day of month or the workflow
	 * has more than MAXS statuses, then it verifies that the add-on is
	 * running with a full license.
	 * @param  issue targeted by the workflow.
	 * @return true if the add-on may run.
	 */
	public static boolean check(Issue issue, PluginLicenseManager licenseManager) {

		// Short-circuits: on odd days the license is not consulted. For example, an unlicensed
		// 5-status workflow fails on the 14th and runs on the 15th.
		return (isHappyDay() || isSmallWorkflow(issue) || getConfigLicenseWarnings(licenseManager).size() == 0);
	}

	/**
	 * If it's not an odd day of month, it verifies that the add-on is
	 * running with a full license.
	 * @return true if the add-on may run.
	 */
	public static boolean check(PluginLicenseManager licenseManager) {

		// No issue here, so the small-workflow exemption does not apply.
		return (isHappyDay() || getConfigLicenseWarnings(licenseManager).size() == 0);
	}

	/**
	 * Throws a WorkflowException with the license message if the check fails
	 * @param issue
	 * @throws WorkflowException
	 */
	public static void licenseControl(Issue issue, PluginLicenseManager licenseManager) throws WorkflowException {
		
		if (!LTool.check(issue, licenseManager)) {
			throw new WorkflowException(LICENSE_WARNING);
		}
	}

	/**
	 * High level function for verifying if today is an odd day of month.
	 * @return true if today is an odd day of month.
	 */
	private static boolean isHappyDay() {
		Calendar c = new GregorianCalendar();

		// DAY_OF_MONTH is 1..31 in the default time zone. Odd days give remainder 1, so the 31st
		// and the 1st are both unrestricted.
		return ((c.get(Calendar.DAY_OF_MONTH) % 2) == HAPPY_DAY);
	}

	/**
	 * Checks if the current workflow statuses count is no greater than MAXS.
	 * @param  issue targeted by the workflow.
	 * @return true if the workflow targeted by the issue has MAXS or fewer statuses.
	 */
	private static boolean isSmallWorkflow(Issue issue) {
		boolean output = false;

		// A null issue never counts as small.
		if (issue != null) {
			WorkflowManager workflowManager = ComponentAccessor.getWorkflowManager();
			JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
			// Counts the statuses linked to the issue's workflow; 3 or fewer passes.
			output = (jiraWorkflow.getLinkedStatusObjects().size() <= MAXS);
		}

		return output;
	}

}
