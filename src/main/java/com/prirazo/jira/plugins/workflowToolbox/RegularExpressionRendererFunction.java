/*
 * Post-function that replaces every match of a regular expression in one field's value with
 * another field's value, then writes the result back to the same field. execute reads both values
 * as strings, parses the stored expression in basic mode, compiles it and applies replaceAll. The
 * three arguments are the ones saved by RegularExpressionRendererFunctionFactory.
 */
package com.prirazo.jira.plugins.workflowToolbox;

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

public class RegularExpressionRendererFunction extends AbstractPostfunction implements FunctionProvider {

    private static Logger log = Logger.getLogger(RegularExpressionRendererFunction.class);

    public RegularExpressionRendererFunction(final PluginLicenseManager licenseManager) {
        super(licenseManager);
    }

	
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {

        // A false result from initialize ends the function with no change.
        if(!this.initialize(transientVars, args, ps)){
            return;
        }

        GeneralizedField targetGeneralizedField = new GeneralizedField((String)args.get("targetGeneralizedField"));
        GeneralizedField substitutorGeneralizedField = new GeneralizedField((String)args.get("substitutorGeneralizedField"));
        String regularExpression = (String)args.get("regularExpression");

        String targetValue = targetGeneralizedField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
        String substitutorValue = substitutorGeneralizedField.getStringValue(sesionIssue, 3, sesionIssue, transientVars);
        // The null check covers the stored expression, not its parsed form.
        if( targetValue == null || substitutorValue == null || regularExpression == null ){
            // *** A NULL parameter is included
            log.error("*** ERROR - Some of the input paremeters of regular-expression-renderer-functions is NULL.");
        }else{
            // DOTALL lets "." match line breaks, so a multi-line value is matched as one text.
            // UNICODE_CASE matters only with case-insensitive matching, for example an expression
            // starting with (?i). An invalid expression makes compile throw
            // PatternSyntaxException, which this method does not catch.
            Pattern p = Pattern.compile( ParsingService.parseInBasicMode(regularExpression, sesionIssue, 3, sesionIssue, transientVars), Pattern.DOTALL | Pattern.UNICODE_CASE );
            // substitutorValue is taken literally, "$" and "\" included. Example: target "a1b2",
            // expression "\d", substitutor "#" gives "a#b#".
            targetValue = p.matcher( targetValue ).replaceAll( Matcher.quoteReplacement( substitutorValue ) );
            // Only reached in the else branch. With a null target, substitutor or expression, the
            // field is left unchanged.
            targetGeneralizedField.setValue(sesionIssue, targetValue, sesionIssue, 3, transientVars);
                
        }
    }
}
