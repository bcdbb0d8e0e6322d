/*
 * Builds the configuration screens and the stored string arguments for a workflow post-function.
 * The stored arguments say how issues are picked (a JQL query or an issue list), whether a
 * transition or a status is the target, and which link types, issue types, sub-task types,
 * statuses and resolutions are selected. getDescriptorParams flattens the submitted form into
 * strings and joins multi-selects with commas. getVelocityParamsForView reads those strings back,
 * checks the JQL and turns the stored ids into objects for the template. The edit screen reuses
 * both the input and the view builders.
 */
package com.prirazo.jira.plugins.workflowToolbox.postfunctions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.TransitionOptionsHelper;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TransitionIssuesFactory extends AbstractPostfunctionFactory implements WorkflowPluginFunctionFactory 
{
    private static Logger log = Logger.getLogger(TransitionIssuesFactory.class);
    private final JqlQueryParser parser;
    /**
     * Shown as the parse error when the JQL parser rejects the query with an
     * IllegalArgumentException instead of a JqlParseException.
     */
    private final String IllegalArgumentParseError = "A valid JQL Query must be entered.";
    private IssueLinkTypeManager issueLinkTypeManager;

    public TransitionIssuesFactory(IssueLinkTypeManager issueLinkTypeManager, JqlQueryParser parser, PluginLicenseManager licenseManager) 
    {
        // Registers conditional execution and run-as as the optional parameters the base factory
        // handles alongside this function's own arguments.
        super(new OptionalParameter[] {
                OptionalParameter.CONDITIONAL_EXECUTION,
                OptionalParameter.RUN_AS}, licenseManager, true);

        this.parser = parser;
        this.issueLinkTypeManager =  issueLinkTypeManager;
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) 
    {
        getCommonParamsForInput(velocityParams);
        // A null argument map puts the transition options with no saved configuration behind them,
        // as on a new post-function.
        TransitionOptionsHelper.putTransitionOptions(velocityParams, null);
        WorkflowToolbox.addMathParserFields(velocityParams, 1);
        
        // Copies whatever an earlier call put under allGeneralizedFields; if nothing did, null is
        // stored under generalizedFields.
        velocityParams.put("generalizedFields", velocityParams.get("allGeneralizedFields"));
        velocityParams.put("workflows", ComponentAccessor.getWorkflowManager().getActiveWorkflows()); 
        velocityParams.put("statuses", ComponentAccessor.getConstantsManager().getStatusObjects());
        // Wrapped read-only so the template cannot change the collection returned by the link type
        // manager.
        velocityParams.put("issueLinkTypes", Collections.unmodifiableCollection(issueLinkTypeManager.getIssueLinkTypes()));
        velocityParams.put("subtaskIssueTypes", ComponentAccessor.getConstantsManager().getSubTaskIssueTypeObjects());
        velocityParams.put("issueTypes", ComponentAccessor.getConstantsManager().getAllIssueTypeObjects());
        velocityParams.put("resolutions", ComponentAccessor.getConstantsManager().getResolutionObjects());
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor){
        // Input runs before view, so every key the view also writes is overwritten with the saved
        // values. For example, the transition options built from null arguments are replaced by
        // those built from the descriptor's arguments.
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) 
    {
        FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);
        TransitionOptionsHelper.putTransitionOptions(velocityParams,descriptor.getArgs());
        
        String issueSelectionMode = (String) descriptor.getArgs().get("issueSelectionMode");
        // Descriptors saved without a selection mode are treated as JQL queries.
        if(issueSelectionMode == null) issueSelectionMode = "jql";
        String jqlQuery = (String) descriptor.getArgs().get("jqlQuery");
        String parseError="";
        String jqlQueryWithNames="";
        String jqlQueryWithLiterals="";
        if(issueSelectionMode.equals("jql"))
        {
            // Normalized the same way getDescriptorParams does before saving, so the display
            // matches what was stored.
            jqlQuery=StringToolbox.perfectJQLQueryInConfigurationTime(jqlQuery);
            // Resolve generalized field ids as literals and as names
            jqlQueryWithLiterals=ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 3);
            jqlQueryWithNames=ParsingService.replaceGeneralizedFieldIdsWithNames(jqlQuery, 4);
            // When parsing is skipped, parseError stays empty and the query is shown without any
            // check.
            if(!StringToolbox.avoidJQLParsingAtConfigurationTime(jqlQuery))
            {
                try 
                {
                    // The parsed query is thrown away; the call only finds out whether the literal
                    // form is valid JQL.
                    parser.parseQuery(jqlQueryWithLiterals);    // Parse JQL query with field ids resolved
                } 
                catch (JqlParseException e)
                {
                    I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                    JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
                    parseError = jqlParseErrorMessage.getLocalizedErrorMessage(i18nHelper);
                }
                catch (IllegalArgumentException e)
                {
                    parseError = IllegalArgumentParseError;
                }
            }
        }
        else if(issueSelectionMode.equals("issueList"))
        {
            // In issue-list mode only the name form is built, and jqlQueryWithLiterals stays an
            // empty string.
            jqlQueryWithNames=ParsingService.verifyExpressionWithoutHTML(0,0,1,jqlQuery,4,3);
        }
        // All five keys are always set, so the template gets empty strings instead of missing
        // values for the mode that is not in use.
        velocityParams.put("parseError", parseError);
        velocityParams.put("jqlQuery", jqlQuery);
        velocityParams.put("jqlQueryWithNames", jqlQueryWithNames);
        velocityParams.put("jqlQueryWithLiterals", jqlQueryWithLiterals);
        velocityParams.put("issueSelectionMode", issueSelectionMode);
        
        // The instanceof test also fails for null, so a missing actionType skips both the
        // transition lookup and the status lookup.
        if(descriptor.getArgs().get("actionType") instanceof String)
        {
            String actionType = (String) descriptor.getArgs().get("actionType");
            if("transition".equals(actionType))
            {
                // Selection is stored as "<workflow name>_X_X_<action id>"
                String command = (String) descriptor.getArgs().get("transitionSelection");
                // The stored selection must contain the separator. For example, "Main Flow_X_X_31"
                // gives the workflow "Main Flow" and the action id "31"; without the separator,
                // index 1 does not exist and this throws.
                String wfName=command.split("_X_X_")[0];
                String wfAction=command.split("_X_X_")[1];
                Collection<ActionDescriptor> allActions = ComponentAccessor.getWorkflowManager().getWorkflow(wfName).getAllActions();
                for(ActionDescriptor ad: allActions)
                {
                    // Every action is checked and none breaks the loop, so if several share the id
                    // the last one names the transition. If none matches, transitionName is never
                    // set.
                    if(ad.getId() == Integer.valueOf(wfAction).intValue())
                    {
                        velocityParams.put("transitionName", ad.getName()+" ("+ad.getId()+")");
                    }
                }
            }
            else
            {
                // Any actionType string other than "transition" is read as a status id.
                String command = (String) descriptor.getArgs().get("statusSelection");
                velocityParams.put("statusName", ComponentAccessor.getConstantsManager().getStatusObject(command).getName());
            }
        }
        else if(descriptor.getArgs().get("actionType") != null)
        {
            // Logs the runtime type of actionType when it is present but not a String.
            log.debug(descriptor.getArgs().get("actionType").getClass().getName());
        }
        
        // Both lists come from the same issueLinkTypes argument and are split by the direction
        // prefix on each token.
        Collection<Long> selectedInwardLinkTypesIds = getSelectedLinkTypesIds(descriptor,true);
        Collection<Long> selectedOutwardLinkTypesIds = getSelectedLinkTypesIds(descriptor,false);
        Collection<String> selectedIssueTypesIds = getSelectedIds(descriptor,"issueTypes");
        Collection<String> selectedSubtaskIssueTypesIds = getSelectedIds(descriptor,"subtaskIssueTypes");
        Collection<String> selectedStatusesIds = getSelectedIds(descriptor,"statuses");
        Collection<String> selectedResolutionIds = getSelectedIds(descriptor,"resolutions");
        
        List<IssueLinkType> selectedInwardIssueLinkTypes = new LinkedList<IssueLinkType>();
        List<IssueLinkType> selectedOutwardIssueLinkTypes = new LinkedList<IssueLinkType>();
        List<IssueType> selectedIssueTypes = new LinkedList<IssueType>();
        List<IssueType> selectedSubtaskIssueTypes = new LinkedList<IssueType>();
        List<Status> selectedStatuses = new LinkedList<Status>();
        List<Resolution> selectedResolutions = new LinkedList<Resolution>();
        
        for(Long issueLinkTypeId: selectedInwardLinkTypesIds)
        {
            // Ids for which the manager returns null are dropped without a message. The same holds
            // for the issue type, status and resolution lookups below.
            IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(issueLinkTypeId);
            if(issueLinkType != null)
                selectedInwardIssueLinkTypes.add(issueLinkType);
        }
        for(Long issueLinkTypeId: selectedOutwardLinkTypesIds)
        {
            IssueLinkType issueLinkType = issueLinkTypeManager.getIssueLinkType(issueLinkTypeId);
            if(issueLinkType != null)
                selectedOutwardIssueLinkTypes.add(issueLinkType);
        }
        for(String issueTypeId: selectedIssueTypesIds)
        {
            IssueType issueType = constantsManager.getIssueTypeObject(issueTypeId);
            if(issueType != null)
                selectedIssueTypes.add(issueType);
        }
        for(String issueTypeId: selectedSubtaskIssueTypesIds)
        {
            IssueType issueType = constantsManager.getIssueTypeObject(issueTypeId);
            if(issueType != null)
                selectedSubtaskIssueTypes.add(issueType);
        }
        for(String statusId: selectedStatusesIds)
        {
            Status status = constantsManager.getStatusObject(statusId);
            if(status != null)
                selectedStatuses.add(status);
        }
        for(String resolutionId: selectedResolutionIds)
        {
            Resolution resolution = constantsManager.getResolutionObject(resolutionId);
            if(resolution != null)
                selectedResolutions.add(resolution);
        }

        velocityParams.put("selectedIssueTypes", Collections.unmodifiableCollection(selectedIssueTypes));
        velocityParams.put("selectedSubtaskIssueTypes", Collections.unmodifiableCollection(selectedSubtaskIssueTypes));
        velocityParams.put("selectedInwardIssueLinkTypes", Collections.unmodifiableCollection(selectedInwardIssueLinkTypes));
        velocityParams.put("selectedOutwardIssueLinkTypes", Collections.unmodifiableCollection(selectedOutwardIssueLinkTypes));
        velocityParams.put("selectedStatuses", Collections.unmodifiableCollection(selectedStatuses));
        velocityParams.put("selectedResolutions", Collections.unmodifiableCollection(selectedResolutions));
    }

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> params) 
    {
        HashMap<String,String> refinedParams = getCommonDescriptorParams(params);
        refinedParams.put("issueSelectionMode", extractSingleParam(params, "issueSelectionMode"));
        // The query is normalized before it is stored, and again when it is viewed.
        refinedParams.put("jqlQuery", StringToolbox.perfectJQLQueryInConfigurationTime(extractSingleParam(params, "jqlQuery")));
        TransitionOptionsHelper.putTransitionOptions(refinedParams, params);
        refinedParams.put("statuses", extractSelect2Param(params, "statuses"));
        refinedParams.put("resolutions", extractSelect2Param(params, "resolutions"));
        refinedParams.put("issueTypes", extractSelect2Param(params, "issueTypes"));
        refinedParams.put("subtaskIssueTypes", extractSelect2Param(params, "subtaskIssueTypes"));
        // Link types are stored as one comma-joined string of direction-prefixed ids, which
        // getSelectedLinkTypesIds later splits by direction.
        refinedParams.put("issueLinkTypes", extractSelect2Param(params, "issueLinkTypes"));
        return refinedParams;
    }
    
    /**
     * A one-element array is returned as its element; more elements are joined, so
     * {"10000","10001"} becomes "10000,10001". A missing key gives null, which the view's id
     * parsers treat as no selection. Any value that is not a String array throws.
     */
    private String extractSelect2Param(Map<String, Object> params, String paramName) {
        if (params.containsKey(paramName)) {
            Object argument = params.get(paramName);
            if (argument instanceof String[]) {
                String[] args = (String[]) argument;
                if (args.length == 1){
                    return args[0];
                }
                else{
                    return StringUtils.join(args, "," );
                }
            } else
                throw new IllegalArgumentException("Argument '" + paramName + "' is not a String array.");
        } else
            return null;
    }
    
    /**
     * Picks the numeric ids carrying the requested direction prefix. From
     * "inward_10000,outward_10001,inward_10002", inward gives [10000, 10002] and outward gives
     * [10001]. Tokens with neither prefix are ignored, and a suffix that is not a number throws
     * NumberFormatException.
     */
    private Collection<Long> getSelectedLinkTypesIds(FunctionDescriptor descriptor, boolean inward)
    {
        Collection<Long> selectedIssueLinkTypesIds = new LinkedList<Long>();
        //Link type selection
        String issueLinkTypes = (String) descriptor.getArgs().get("issueLinkTypes");
        if(issueLinkTypes != null)
        {
            StringTokenizer st = new StringTokenizer(issueLinkTypes,",");
            while(st.hasMoreTokens())
            {
                String id = st.nextToken();
                if(inward && id.startsWith("inward_"))
                {
                    selectedIssueLinkTypesIds.add(Long.valueOf(id.replace("inward_", "")));
                }
                else if(!inward && id.startsWith("outward_"))
                {
                    selectedIssueLinkTypesIds.add(Long.valueOf(id.replace("outward_", "")));
                }
            }
        }
        return selectedIssueLinkTypesIds;
    }
    
    /**
     * Splits the named comma-separated argument into ids, keeping their order and any duplicates.
     * StringTokenizer skips empty tokens, so "1,,2" gives ["1","2"]. A missing argument gives an
     * empty list.
     */
    private Collection<String> getSelectedIds(FunctionDescriptor descriptor, String paramName)
    {
        Collection<String> selectedIds = new LinkedList<String>();
        // Despite its name, this variable holds the value of whichever parameter was requested,
        // not only statuses.
        String statuses = (String) descriptor.getArgs().get(paramName);
        if(statuses != null)
        {
            StringTokenizer st = new StringTokenizer(statuses,",");
            while(st.hasMoreTokens())
            {
                selectedIds.add(st.nextToken());
            }
        }
        return selectedIds;
    }
}
