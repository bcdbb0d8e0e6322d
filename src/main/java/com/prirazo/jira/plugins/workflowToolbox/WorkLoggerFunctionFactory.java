/*
 * Supplies the Velocity screens and stored arguments for the worklog post-function. The input
 * screen gets the fields usable in formulas and a list of candidate user fields.
 * getDescriptorParams saves the user field, time formula, comment text, estimate adjustment and
 * start-date expression as strings. The view screen reads them back and adds readable versions in
 * which field ids are replaced by names, and the edit screen reuses the input and view steps in
 * that order.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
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

public class WorkLoggerFunctionFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory
{
    /**
     * The log4j logger for this class.
     */
    private static Logger log = Logger.getLogger(WorkLoggerFunctionFactory.class);
    
    public WorkLoggerFunctionFactory(PluginLicenseManager licenseManager)
    {
    	// Declares conditional execution as the one optional parameter this function supports,
    	// alongside the license manager.
    	super(new OptionalParameter[] {OptionalParameter.CONDITIONAL_EXECUTION},licenseManager); 
    }
 
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
        getCommonParamsForInput(velocityParams);

        // Function to add fields for the mathParser object
        WorkflowToolbox.addMathParserFields(velocityParams,1);
        // Exposes the allGeneralizedFields entry, already placed in the map by the calls above,
        // under the generalizedFields key as well.
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        
        // Costruisco lista di campi personalizzati utente
        // I campi utente possono contenere username, per questo li ho inseriti
        Collection<GeneralizedField> allUserGeneralizedFields = GeneralizedFieldManager.getGeneralizedFieldObjects(5);
        // Candidate users come from the code-5 field list merged with the ephemeral string fields,
        // whose text may also hold a user name.
        allUserGeneralizedFields = GeneralizedFieldManager.mergeGeneralizedFields(allUserGeneralizedFields,GeneralizedFieldManager.getEphemeralStringFields());
        // Rendo disponibile l'elenco di tutti i campi personalizzati utente alla schermata
        velocityParams.put("allUserGeneralizedFields", Collections.unmodifiableCollection(allUserGeneralizedFields));
    }
    
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
    {
        // Input runs first and view second, so the edit screen has the option lists as well as the
        // saved values.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }
 
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor)
    {
    	FunctionDescriptor descriptor =(FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
 
        velocityParams.put("selectedUserGeneralizedField", new GeneralizedField((String)descriptor.getArgs().get("selectedUserGeneralizedField")));
        velocityParams.put("adjustment", descriptor.getArgs().get("adjustment"));

        // Formula
        String formula = (String)descriptor.getArgs().get("formula");
        velocityParams.put("formula", formula);
        // A display form of the formula comes from verifyExpressionWithoutHTML, next to the raw
        // formula used for editing.
        velocityParams.put("formulaWithNames", ParsingService.verifyExpressionWithoutHTML(formula, 2, 3));
        
        // Descrizione
        String textToParse = (String)descriptor.getArgs().get("textToParse");
        velocityParams.put("textToParse", textToParse);
        // The comment text is also shown with generalized field ids replaced by names, while the
        // raw text stays available for editing.
        velocityParams.put("textToParseWithNames", ParsingService.replaceGeneralizedFieldIdsWithNames(textToParse, 4));
        
        // data
        String dateStarted = (String)descriptor.getArgs().get("dateStarted");
        String dateStartedWithNames = "";
        
        // A missing or blank start date becomes "", and its display form is computed only when
        // there is an expression, so the screen gets empty strings rather than null.
        if (dateStarted == null || dateStarted.trim().isEmpty()) dateStarted = "";
        else dateStartedWithNames = ParsingService.verifyExpressionWithoutHTML(dateStarted, 2, 3);
        
        velocityParams.put("dateStarted", dateStarted);
        velocityParams.put("dateStartedWithNames", dateStartedWithNames);
    }
    
    /**
     * Each argument is taken as a single value from the form, and the keys match those that
     * execute and getVelocityParamsForView read.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params)
    {
        // Create a map and pass it to the postfunction factory class
        HashMap<String, String> refinedParams = getCommonDescriptorParams(params); // common parameters
        
        refinedParams.put("selectedUserGeneralizedField", extractSingleParam(params, "selectedUserGeneralizedField"));
        refinedParams.put("formula", extractSingleParam(params ,"formula"));
        refinedParams.put("textToParse", extractSingleParam(params ,"textToParse"));
        refinedParams.put("adjustment", extractSingleParam(params ,"adjustment"));
        refinedParams.put("dateStarted", extractSingleParam(params ,"dateStarted"));
 
        // return results
        return refinedParams;
    }
}
