/*
 * Base class for workflow conditions. Its inherited issue, args, property set and
 * transient-variable fields are filled only when initialize runs. initialize takes the issue from
 * the "issue" transient variable and returns LTool.check's result for that issue and the license
 * manager.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractCondition extends JWTAbstractWorkflowFeature
{
  /* Logging */
  private static Logger log = Logger.getLogger(AbstractValidator.class);

  public AbstractCondition(PluginLicenseManager licenseManager)
  {
    super(licenseManager);
  }

  protected boolean initialize(Map<String, Object> transientVars, Map args, PropertySet ps) throws WorkflowException
  {
    boolean output = true;
    // Default transient variables
    sesionIssue = (MutableIssue) transientVars.get("issue");
    this.args = args;
    this.ps = ps;
    this.transientVars = transientVars;
    output = LTool.check(sesionIssue, licenseManager);
    return output;
  }

}
