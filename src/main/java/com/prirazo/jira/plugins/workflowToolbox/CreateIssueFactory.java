/*
 * Builds the configuration screens and stored arguments for a workflow post-function that creates
 * one or more new issues. getDescriptorParams turns the submitted form fields into the string map
 * kept on the function descriptor, and clears choices that cannot apply, such as the project
 * selector for sub-tasks and the parent selector for other issue types. getVelocityParamsForView
 * reads those same arguments back and renders each expression for display, checking JQL with the
 * injected parser and other expressions through ParsingService. getVelocityParamsForInput supplies
 * the choice lists for the form, and getVelocityParamsForEdit runs input and then view so an edit
 * form gets both. The argument keys written by getDescriptorParams must match the keys read by the
 * view method.
 */
package com.prirazo.jira.plugins.workflowToolbox;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.shared.AbstractPostfunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedFieldManager;
import com.prirazo.jira.plugins.workflowToolbox.shared.OptionalParameter;
import com.prirazo.jira.plugins.workflowToolbox.shared.StringToolbox;
import com.prirazo.jira.plugins.workflowToolbox.shared.WorkflowToolbox;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Factory for the post-function that creates new issues.
 *
 */

public class CreateIssueFactory extends AbstractPostfunctionFactory
        implements WorkflowPluginFunctionFactory {

    /**
     * Used only to report URL-decoding failures while rendering the stored rows.
     */
    private static Logger log = Logger.getLogger(CreateIssueFactory.class);
    private final ProjectManager projectManager;
    private final IssueTypeManager issueTypeManager;
    private final IssueLinkTypeManager issueLinkTypeManager;
    /**
     * Only used to parse JQL at configuration time so syntax errors can be shown next to the
     * expression; no query is executed here.
     */
    private final JqlQueryParser parser;

    /**
     * Registers conditional execution and run-as as the optional parameters handled by the shared
     * base class, and keeps the managers needed to build choice lists and resolve stored ids.
     */
    public CreateIssueFactory(final ProjectManager projectManager,
            final IssueTypeManager issueTypeManager,
            final IssueLinkTypeManager issueLinkTypeManager,
            final PluginLicenseManager licenseManager,
            final JqlQueryParser parser) {
        super(new OptionalParameter[] { OptionalParameter.CONDITIONAL_EXECUTION, OptionalParameter.RUN_AS },
                licenseManager, true);
        this.projectManager = projectManager;
        this.issueTypeManager = issueTypeManager;
        this.issueLinkTypeManager = issueLinkTypeManager;
        this.parser = parser;
    }

    /**
     * Fills the template context for a new configuration with the shared parameters, the math
     * parser fields, and read-only collections of link types, issue types, projects and settable
     * fields.
     */
    protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
        getCommonParamsForInput(velocityParams);
        WorkflowToolbox.addMathParserFields(velocityParams, 0);

        velocityParams.put("issueLinkTypes",
                Collections.unmodifiableCollection(this.issueLinkTypeManager.getIssueLinkTypes()));
        velocityParams.put("issueTypes",
                Collections.unmodifiableCollection(this.issueTypeManager.getIssueTypes()));
        velocityParams.put("projects",
                Collections.unmodifiableCollection(this.projectManager.getProjectObjects()));

        // Writable fields that can be set on the new issue, excluding a fixed set of field ids and ephemeral/sub-task-only fields
        ArrayList<GeneralizedField> writableFields = GeneralizedFieldManager.getWritableGeneralizedFieldObjects();
        // A field is offered only if its id is not in the excluded list and it is neither a
        // sub-task-only field nor numeric or string ephemeral.
        ArrayList<GeneralizedField> settableFields = new ArrayList<>();
        for (GeneralizedField f : writableFields) {
            if (f.getIdAsLong() != GeneralizedFieldManager.ID_Summary && f.getIdAsLong() != GeneralizedFieldManager.ID_Description &&
                    f.getIdAsLong() != GeneralizedFieldManager.ID_Execute_transition_delayed_execution && f.getIdAsLong() != GeneralizedFieldManager.ID_Issue_status_delayed_writing && f.getIdAsLong() != GeneralizedFieldManager.ID_Last_comment && f.getIdAsLong() != GeneralizedFieldManager.ID_Last_comment_visibility &&
                    f.getIdAsLong() != GeneralizedFieldManager.ID_Attachments_replace &&
                    f.getIdAsLong() != GeneralizedFieldManager.ID_New_comment_with_notifications &&
                    f.getIdAsLong() != GeneralizedFieldManager.ID_Labels &&
                    f.getIdAsLong() != GeneralizedFieldManager.ID_Watchers &&
                    f.getIdAsLong() != GeneralizedFieldManager.ID_Time_spent &&
                    !f.isSubtaskOnlyField() && !f.isNumericEphemeral() && !f.isStringEphemeral()) {
                settableFields.add(f);
            }
        }
        settableFields.remove(new GeneralizedField(GeneralizedFieldManager.ID_Summary));
        settableFields.remove(new GeneralizedField(GeneralizedFieldManager.ID_Description));
        velocityParams.put("settableFields", Collections.unmodifiableCollection(settableFields));
    }

    /**
     * Input runs first so the form has its choice lists, then view adds the values already stored
     * on the descriptor.
     */
    protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * Renders every stored argument for display, converting field ids to names and verifying each
     * expression so problems appear in the summary. It expects the arguments quantity,
     * parentIssueSelector or projectSelectorType, summaryParsingMode, descriptionParsingMode,
     * fieldsToBeSetData and issueLinksData to be present, because they are dereferenced without
     * null checks.
     */
    protected void getVelocityParamsForView(final Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        final FunctionDescriptor descriptor = (FunctionDescriptor) abstractDescriptor;
        getCommonParamsForView(velocityParams, descriptor);

        String quantity = (String) descriptor.getArgs().get("quantity");
        String multipleMode = (String) descriptor.getArgs().get("multipleMode");
        String multipleExpression = (String) descriptor.getArgs().get("multipleExpression");
        velocityParams.put("quantity", quantity);
        velocityParams.put("multipleMode", multipleMode);
        velocityParams.put("multipleExpression", multipleExpression);
        String multipleExpressionWithNames = "";
        String multipleExpressionWithLiterals = "";
        String multipleExpressionJQLParseError = "";
        // Counters passed to every later verifyExpression call; a string-list seed raises strings
        // to 1 and a numeric seed raises numbers to 1, so later expressions are checked with that
        // extra value.
        int numbers = 0;
        int strings = 0;

        // Each level is 0 or 1 and is added to the base of 1 passed as the third verification
        // argument, so later expressions are checked knowing a seed issue or a parent issue is in
        // play.
        int seedIssueLevel = 0;
        int parentIssueLevel = 0;
        // The multiple-issue block only runs when quantity is "multiple"; otherwise the three
        // multipleExpression display keys are never put and the template sees them as absent.
        if (quantity.equals("multiple")) {
            if (multipleMode.equals("jqlQuery")) {
                // The literal form is what gets parsed as JQL, while the name form is the readable
                // version shown to the administrator.
                multipleExpressionWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(multipleExpression, 3);
                multipleExpressionWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(multipleExpression, 4);
                // Some expressions are not parsed at configuration time as decided by
                // StringToolbox; in that case no error text is produced and the expression is
                // shown as written.
                if (!StringToolbox.avoidJQLParsingAtConfigurationTime(multipleExpression)) {
                    try {
                        parser.parseQuery(multipleExpressionWithLiterals);
                    } catch (JqlParseException e) {
                        // Parse errors are translated with the current user's I18nHelper so the
                        // message matches the administrator's language.
                        I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                        multipleExpressionJQLParseError = e.getParseErrorMessage().getLocalizedErrorMessage(i18nHelper);
                    } catch (IllegalArgumentException e) {
                        // The parser signals an unusable input with IllegalArgumentException
                        // rather than a parse error, so a fixed explanation is shown instead.
                        multipleExpressionJQLParseError = "A JQL query was expected for generating seed issues for the creation of multiple issues.";
                    }
                }
                // JQL and issue-list seeds both yield issues, so later expressions get one more
                // level; string and numeric seeds instead bump the strings or numbers counter.
                seedIssueLevel = 1;
            } else if (multipleMode.equals("issueList")) {
                multipleExpressionWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1, multipleExpression, 4, 3);
                seedIssueLevel = 1;
            } else if (multipleMode.equals("stringList")) {
                multipleExpressionWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1, multipleExpression, 5, 3);
                strings++;
            } else {
                multipleExpressionWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1, multipleExpression, 2, 3);
                numbers++;
            }
            velocityParams.put("multipleExpressionJQLParseError", multipleExpressionJQLParseError);
            velocityParams.put("multipleExpressionWithNames", ParsingService.reduce(multipleExpressionWithNames));
            velocityParams.put("multipleExpressionWithLiterals", multipleExpressionWithLiterals);

        }

        // The stored issue type id may not resolve, in which case issueType is null and the
        // sub-task branch is skipped.
        IssueType issueType = issueTypeManager.getIssueType((String) descriptor.getArgs().get("newIssueType"));
        velocityParams.put("newIssueType", issueType);
        String parentIssueSelector = (String) descriptor.getArgs().get("parentIssueSelector");
        String projectSelectorType = (String) descriptor.getArgs().get("projectSelectorType");

        String parentIssueExpression = (String) descriptor.getArgs().get("parentIssueExpression");
        String parentExpressionWithNames = "";
        String parentExpressionWithLiterals = "";
        String parentExpressionJQLParseError = "";
        String projectExpression = (String) descriptor.getArgs().get("projectExpression");
        String projectExpressionWithNames = "";

        // Only sub-task types use a parent selector; the parent expression is verified with 1 plus
        // seedIssueLevel, so for a multiple issue-list seed the third argument is 2.
        if (issueType!= null && issueType.isSubTask()) {
            if (parentIssueSelector.equals("jqlQuery")) {
                parentExpressionWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(parentIssueExpression, 3);
                parentExpressionWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(parentIssueExpression, 4);
                if (!StringToolbox.avoidJQLParsingAtConfigurationTime(parentIssueExpression)) {
                    try {
                        parser.parseQuery(parentExpressionWithLiterals);
                    } catch (JqlParseException e) {
                        I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                        parentExpressionJQLParseError = e.getParseErrorMessage().getLocalizedErrorMessage(i18nHelper);
                    } catch (IllegalArgumentException e) {
                        parentExpressionJQLParseError = "A JQL query was expected for selecting new sub-task's parent.";
                    }
                }
            } else if (parentIssueSelector.equals("issueList")) {
                parentExpressionWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1 + seedIssueLevel, parentIssueExpression, 4, 3);
            } else if (parentIssueSelector.equals("stringIssueKey")) {
                parentExpressionWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1 + seedIssueLevel, parentIssueExpression, 3, 3);
            }
            // Marks that a parent issue is available to the summary, description, field and link
            // expressions verified below.
            parentIssueLevel = 1;
        } else if (projectSelectorType.equals("stringProjectKey")) {
            projectExpressionWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1 + seedIssueLevel, projectExpression, 3, 3);
        }

        // These keys are put regardless of the branch taken, so unused ones reach the template as
        // empty strings.
        velocityParams.put("parentExpressionJQLParseError", parentExpressionJQLParseError);
        velocityParams.put("parentExpressionWithNames", ParsingService.reduce(parentExpressionWithNames));
        velocityParams.put("parentExpressionWithLiterals", parentExpressionWithLiterals);
        velocityParams.put("parentIssueSelector", parentIssueSelector);
        velocityParams.put("parentIssueExpression", parentIssueExpression);
        velocityParams.put("projectSelectorType", projectSelectorType);
        // The selected project is resolved by its current key and may be null if no project has
        // that key.
        velocityParams.put("selectedProject", projectManager.getProjectByCurrentKey((String) descriptor.getArgs().get("selectedProject")));
        velocityParams.put("projectExpression", projectExpression);
        velocityParams.put("projectExpressionWithNames", projectExpressionWithNames);

        String summaryParsingMode = (String) descriptor.getArgs().get("summaryParsingMode");
        velocityParams.put("summaryParsingMode", summaryParsingMode);
        String newSummary = (String) descriptor.getArgs().get("newSummary");
        velocityParams.put("newSummary", newSummary);
        String newSummaryWithNames;
        // Basic mode only swaps field ids for names, while advanced mode runs full verification
        // with both levels added; with a multiple JQL seed and a sub-task this is 1 + 1 + 1 = 3.
        if (summaryParsingMode.equals("basic")) {
            newSummaryWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(newSummary, 4);
        } else if (summaryParsingMode.equals("advanced")) {
            newSummaryWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1 + seedIssueLevel + parentIssueLevel, newSummary, 3, 3);
        } else {
            // Any other stored mode is shown as an error text in place of the summary, so a bad
            // argument is visible in the function summary instead of failing.
            newSummaryWithNames = "*** ERROR IN PARAMETER 'summaryParsingMode'. PLEASE NOTIFY THE BUG TO JIRA WORKFLOW TOOLBOX VENDOR: support@vendor.example";
        }
        velocityParams.put("newSummaryWithNames", newSummaryWithNames);
        String descriptionParsingMode = (String) descriptor.getArgs().get("descriptionParsingMode");
        velocityParams.put("descriptionParsingMode", descriptionParsingMode);
        String newDescription = (String) descriptor.getArgs().get("newDescription");
        velocityParams.put("newDescription", newDescription);
        String newDescriptionWithNames;
        // Same handling as the summary: basic mode replaces ids with names, advanced mode
        // verifies, any other value shows an error text.
        if (descriptionParsingMode.equals("basic")) {
            newDescriptionWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(newDescription, 4);
        } else if (descriptionParsingMode.equals("advanced")) {
            newDescriptionWithNames = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1 + seedIssueLevel + parentIssueLevel, newDescription, 3, 3);
        } else {
            newDescriptionWithNames = "*** ERROR IN PARAMETER 'descriptionParsingMode'. PLEASE NOTIFY THE BUG TO JIRA WORKFLOW TOOLBOX VENDOR: support@vendor.example";
        }
        velocityParams.put("newDescriptionWithNames", newDescriptionWithNames);
        String fieldsToBeSetData = (String) descriptor.getArgs().get("fieldsToBeSetData");
        velocityParams.put("fieldsToBeSetData", fieldsToBeSetData);
        // Each non-blank line of fieldsToBeSetData becomes one display row of three cells: target
        // field name, the raw fifth column, and either the rendered expression or the source field
        // name.
        ArrayList<ArrayList<String>> fieldsToBeSetDataRows = new ArrayList<>();
        for (String s : fieldsToBeSetData.split("\\n")) {
            if (!s.trim().isEmpty()) {
                // The limit of -1 keeps trailing empty columns, so a line ending in ", " still
                // yields its empty last value and cols[5] or cols[6] exists.
                String cols[] = s.split(", ", -1); // with trailing empty values
                ArrayList<String> row = new ArrayList<>();
                // Column 1 holds the URL-encoded target field name; if decoding fails the encoded
                // text is shown as is, for example "My%20Field" decodes to "My Field".
                String decodedTargetFieldName = cols[1];
                try {
                    decodedTargetFieldName = URLDecoder.decode(decodedTargetFieldName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("*** Error while decoding expression value '" + decodedTargetFieldName + "'.");
                }
                row.add(decodedTargetFieldName);
                row.add(cols[4]);
                // The expression falls back to an empty string when decoding fails, unlike the
                // field names, which fall back to their encoded form.
                String decodedExpression = "";
                try {
                    decodedExpression = URLDecoder.decode(cols[5], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("*** Error while decoding expression value '" + cols[5] + "'.");
                }
                // Column 3 chooses how the value is produced: basic text only maps ids to names,
                // advanced text and math are verified with both levels, and any other mode copies
                // from a source field.
                if (cols[3].equals("textBasicMode")) {
                    row.add(ParsingService.replaceGeneralizedFieldIdsWithNames(decodedExpression, 0));
                } else if (cols[3].equals("textAdvancedMode")) {
                    // These rows use verifyExpression rather than the WithoutHTML variant and wrap
                    // the result in a code element for display.
                    row.add("<code>" + ParsingService.verifyExpression(numbers, strings, 1 + seedIssueLevel + parentIssueLevel, decodedExpression,
                            3, 3) + "</code>");
                } else if (cols[3].equals("mathExpression")) {
                    row.add("<code>" + ParsingService.verifyExpression(numbers, strings, 1 + seedIssueLevel + parentIssueLevel, decodedExpression,
                            2, 3) + "</code>");
                } else {
                    // Column 6 is only read in this branch, where the value comes from another
                    // field whose URL-encoded name is stored there.
                    String decodedSourceFieldName = cols[6];
                    try {
                        decodedSourceFieldName = URLDecoder.decode(decodedSourceFieldName, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        log.error("*** Error while decoding expression value '" + decodedSourceFieldName + "'.");
                    }
                    row.add(decodedSourceFieldName);
                }
                fieldsToBeSetDataRows.add(row);
            }
        }
        velocityParams.put("fieldsToBeSetDataRows", fieldsToBeSetDataRows);

        // cloneFrom is passed through untouched; the four inherit flags below get defaults when
        // absent.
        velocityParams.put("cloneFrom", descriptor.getArgs().get("cloneFrom"));
        // An absent comments or issue-links flag shows as "false", while an absent attachments or
        // rest-of-fields flag shows as "true".
        String inheritComments = (String) descriptor.getArgs().get("inheritComments");
        if (inheritComments == null) {
            inheritComments = "false";
        }
        velocityParams.put("inheritComments", inheritComments);
        String inheritIssueLinks = (String) descriptor.getArgs().get("inheritIssueLinks");
        if (inheritIssueLinks == null) {
            inheritIssueLinks = "false";
        }
        velocityParams.put("inheritIssueLinks", inheritIssueLinks);
        String inheritAttachments = (String) descriptor.getArgs().get("inheritAttachments");
        if (inheritAttachments == null) {
            inheritAttachments = "true";
        }
        velocityParams.put("inheritAttachments", inheritAttachments);
        String inheritRestOfFields = (String) descriptor.getArgs().get("inheritRestOfFields");
        if (inheritRestOfFields == null) {
            inheritRestOfFields = "true";
        }
        velocityParams.put("inheritRestOfFields", inheritRestOfFields);
        String issueLinksData = (String) descriptor.getArgs().get("issueLinksData");
        velocityParams.put("issueLinksData", issueLinksData);
        // Each non-blank line of issueLinksData becomes a row of link direction text, a
        // description of the issues to link, and the rendered condition.
        ArrayList<ArrayList<String>> issueLinksDataRows = new ArrayList<>();
        for (String s : issueLinksData.split("\\n")) {
            if (!s.trim().isEmpty()) {
                String cols[] = s.split(", ", -1); // with trailing empty values
                ArrayList<String> row = new ArrayList<>();
                // Column 0 is the link type id with a direction prefix, for example "inward_10000"
                // becomes "10000" and selects the inward description; a non-numeric remainder
                // makes Long.valueOf throw NumberFormatException.
                String linkId = cols[0].replaceFirst("^(inward|outward)_", "");
                IssueLinkType issueLinkType = this.issueLinkTypeManager.getIssueLinkType(Long.valueOf(linkId));
                String issueLinkTypeDescription;
                if (issueLinkType != null) {
                    if (cols[0].matches("^inward_.*")) {
                        issueLinkTypeDescription = issueLinkType.getInward();
                    } else {
                        issueLinkTypeDescription = issueLinkType.getOutward();
                    }
                } else {
                    // An id that no longer resolves is shown as a message naming the stored column
                    // instead of failing the whole view.
                    issueLinkTypeDescription = "Issue Link type '" + cols[0] + "' doesn't exist.";
                }
                row.add(issueLinkTypeDescription);
                String decodedLinksExpression = "";
                String decodedConditionExpression = "";
                try {
                    // Columns 2 and 3 hold the URL-encoded issues expression and condition; each
                    // stays empty if decoding fails.
                    decodedLinksExpression = URLDecoder.decode(cols[2], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("*** Error while decoding issue links expression '" + cols[2] + "'.");
                }
                try {
                    decodedConditionExpression = URLDecoder.decode(cols[3], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    log.error("*** Error while decoding issue links condition expression '" + cols[3] + "'.");
                }

                String issuesToBeLinkedDescription;
                // Column 1 chooses how the issues to link are picked; only the JQL and issue-list
                // modes carry an expression to render.
                if (cols[1].equals("jqlQuery")) {
                    String decodedLinksExpressionWithLiterals = ParsingService.replaceGeneralizedFieldIdsWithNames(decodedLinksExpression, 3);
                    String decodedLinksExpressionWithNames = ParsingService.replaceGeneralizedFieldIdsWithNames(decodedLinksExpression, 0);
                    // Stays null unless parsing fails, which is how the branch below decides
                    // whether to show the error or the readable expression.
                    String issueLinksExpressionJQLParseError = null;
                    if (!StringToolbox.avoidJQLParsingAtConfigurationTime(decodedLinksExpression)) {
                        try {
                            parser.parseQuery(decodedLinksExpressionWithLiterals);
                        } catch (JqlParseException e) {
                            I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
                            issueLinksExpressionJQLParseError = e.getParseErrorMessage().getLocalizedErrorMessage(i18nHelper);
                        } catch (IllegalArgumentException e) {
                            issueLinksExpressionJQLParseError = "A JQL query was expected for selecting new sub-task's parent.";
                        }
                    }
                    issuesToBeLinkedDescription = "<div><strong>JQL Query</strong></div>";
                    issuesToBeLinkedDescription += "<div><code>";
                    // On a parse error the literal query is shown with the message after " >>> ";
                    // otherwise the name form is shown.
                    if (issueLinksExpressionJQLParseError != null) {
                        issuesToBeLinkedDescription += decodedLinksExpressionWithLiterals + " >>> " + issueLinksExpressionJQLParseError;
                    } else {
                        issuesToBeLinkedDescription += decodedLinksExpressionWithNames;
                    }
                    issuesToBeLinkedDescription += "</code></div>";
                } else if (cols[1].equals("issueList")) {
                    issuesToBeLinkedDescription = "<div><strong>Issue List expression</strong></div>";
                    issuesToBeLinkedDescription += "<div><code>";
                    // Issue-list expressions are verified with both levels added, like the other
                    // per-issue expressions.
                    issuesToBeLinkedDescription += ParsingService.verifyExpression(numbers, strings, 1 + seedIssueLevel + parentIssueLevel, decodedLinksExpression,
                            4, 3);
                    issuesToBeLinkedDescription += "</code></div>";
                } else if (cols[1].equals("currentIssue")) {
                    issuesToBeLinkedDescription = "Current issue";
                } else if (cols[1].equals("seedIssue")) {
                    issuesToBeLinkedDescription = "Seed issue";
                } else if (cols[1].equals("parentIssue")) {
                    issuesToBeLinkedDescription = "Parent of current issue";
                } else if (cols[1].equals("parentOfNewIssue")) {
                    issuesToBeLinkedDescription = "Parent of new sub-task";
                } else {
                    issuesToBeLinkedDescription = "Epic of current issue";
                }
                row.add(issuesToBeLinkedDescription);
                String parsedConditionExpression = "";
                // A blank condition is not verified and renders as an empty code element.
                if (!decodedConditionExpression.trim().isEmpty()) {
                    parsedConditionExpression = ParsingService.verifyExpressionWithoutHTML(numbers, strings, 1 + seedIssueLevel + parentIssueLevel, decodedConditionExpression,
                            1, 3);
                }
                row.add("<code>" + parsedConditionExpression + "</code>");
                issueLinksDataRows.add(row);
            }
        }
        // The template must read the rows under the key "issueLinksDataRowsRows".
        velocityParams.put("issueLinksDataRowsRows", issueLinksDataRows);
        velocityParams.put("saveIssueKeys", descriptor.getArgs().get("saveIssueKeys"));
    }

    /**
     * Turns the submitted form into the argument map stored on the descriptor, starting from the
     * shared arguments and storing empty strings for expressions that do not apply to the chosen
     * modes.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> params) {
        final HashMap<String, String> refinedParams = getCommonDescriptorParams(params);

        String quantity = extractSingleParam(params, "quantity");
        refinedParams.put("quantity", quantity);

        // When extracting multipleMode throws IllegalArgumentException it is stored as "jqlQuery"
        // instead of failing the save.
        String multipleMode;
        try {
            multipleMode = extractSingleParam(params, "multipleMode");
        } catch (IllegalArgumentException e) {
            // Parameter missing: use a default mode
            multipleMode = "jqlQuery";
        }
        refinedParams.put("multipleMode", multipleMode);
        String multipleExpression;
        // With a single issue no seed expression is read, so an empty string is stored.
        if (quantity.equals("one")) {
            multipleExpression = "";
        } else {
            multipleExpression = extractSingleParam(params, "multipleExpression");
        }
        refinedParams.put("multipleExpression", multipleExpression);

        String summaryParsingMode = extractSingleParam(params, "summaryParsingMode");
        refinedParams.put("summaryParsingMode", summaryParsingMode);
        String newSummary = extractSingleParam(params, "newSummary");
        refinedParams.put("newSummary", newSummary);
        String descriptionParsingMode = extractSingleParam(params, "descriptionParsingMode");
        refinedParams.put("descriptionParsingMode", descriptionParsingMode);
        String newDescription = extractSingleParam(params, "newDescription");
        refinedParams.put("newDescription", newDescription);

        String issueTypeId = extractSingleParam(params, "newIssueType");
        refinedParams.put("newIssueType", issueTypeId);
        // The issue type is resolved here to decide below which of parent and project settings are
        // kept.
        IssueType newIssueType = issueTypeManager.getIssueType(issueTypeId);

        String parentIssueSelector = extractSingleParam(params, "parentIssueSelector");
        String parentIssueExpression;
        // These three selectors name a fixed issue, so any submitted parent expression is dropped.
        if ( parentIssueSelector.equals("currentIssue" ) || parentIssueSelector.equals("parentIssue") || parentIssueSelector.equals("seedIssue")) {
            parentIssueExpression = "";
        } else {
            parentIssueExpression = extractSingleParam(params, "parentIssueExpression");
        }

        String projectSelectorType = extractSingleParam(params, "projectSelectorType");
        // The selected project is stored for every selector type, even when another type is
        // chosen.
        refinedParams.put("selectedProject", extractSingleParam(params, "selectedProject"));
        String projectExpression;
        // The project expression is only kept when the project is given by a key expression.
        if (projectSelectorType.equals("stringProjectKey")) {
            projectExpression = extractSingleParam(params, "projectExpression");
        } else {
            projectExpression = "";
        }

        // A sub-task always goes in the current project, and any other type never has a parent; if
        // the type id does not resolve, both settings are stored as submitted.
        if (newIssueType != null) {
            if (newIssueType.isSubTask()) {
                projectSelectorType = "currentProject";
                projectExpression = "";
            } else {
                parentIssueSelector = "currentIssue";
                parentIssueExpression = "";
            }
        }

        refinedParams.put("parentIssueSelector", parentIssueSelector);
        refinedParams.put("parentIssueExpression", parentIssueExpression);
        refinedParams.put("projectSelectorType", projectSelectorType);
        refinedParams.put("projectExpression", projectExpression);

        refinedParams.put("fieldsToBeSetData", extractSingleParam(params, "fieldsToBeSetData"));

        refinedParams.put("cloneFrom", extractSingleParam(params, "cloneFrom"));
        String cloneFrom = extractSingleParam(params, "cloneFrom");
        // All inherit flags are stored as "false" unless cloning is chosen, and only then are the
        // submitted check boxes read.
        String inheritComments = "false";
        String inheritAttachments = "false";
        String inheritIssueLinks = "false";
        String inheritRestOfFields = "false";
        if (!cloneFrom.equals("dontClone")) {
            inheritComments = extractBooleanParameter(params, "inheritComments");
            inheritAttachments = extractBooleanParameter(params, "inheritAttachments");
            inheritIssueLinks = extractBooleanParameter(params, "inheritIssueLinks");
            inheritRestOfFields = extractBooleanParameter(params, "inheritRestOfFields");
        }
        refinedParams.put("inheritComments", inheritComments);
        refinedParams.put("inheritAttachments", inheritAttachments);
        refinedParams.put("inheritIssueLinks", inheritIssueLinks);
        refinedParams.put("inheritRestOfFields", inheritRestOfFields);
        refinedParams.put("issueLinksData", extractSingleParam(params, "issueLinksData"));
        // saveIssueKeys is read as a boolean parameter and stored like the inherit flags.
        refinedParams.put("saveIssueKeys", extractBooleanParameter(params, "saveIssueKeys"));
        return refinedParams;
    }
}
