/*
 * Condition-specific layer over JWTAbstractWorkflowPluginFactory. Its three protected helpers
 * forward to the parent's getAllCommon methods for input, view and descriptor parameters. The view
 * helper is typed to ConditionDescriptor. The two constructors differ only in whether an
 * OptionalParameter array is handed to the parent.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConditionFactory extends JWTAbstractWorkflowPluginFactory
{
  
  public AbstractConditionFactory(OptionalParameter[]optionalParameters,PluginLicenseManager licenseManager)
  {
    super(optionalParameters,licenseManager);
  }
  
  public AbstractConditionFactory(PluginLicenseManager licenseManager)
  {
    super(licenseManager);
  }

  protected void getCommonParamsForInput(Map<String, Object> velocityParams)
  {
    getAllCommonParamsForInput(velocityParams);
  }

  /**
   * Only a ConditionDescriptor is accepted here, so other descriptor kinds can't be passed through
   * this helper.
   */
  protected void getCommonParamsForView(Map<String, Object> velocityParams, ConditionDescriptor descriptor)
  {
    getAllCommonParamsForView(velocityParams, descriptor);
  }

  protected HashMap<String, String> getCommonDescriptorParams(Map<String, Object> params)
  {
    // The parent's map is returned as is, so callers receive that same instance.
    HashMap<String, String> refinedParams = getAllCommonDescriptorParams(params);
    return refinedParams;
  }

}
