package com.prirazo.jira.plugins.workflowToolbox.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.util.I18nHelper;
import com.prirazo.jira.plugins.workflowToolbox.ConditionalValueSettingFunctionFactory;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParserCheckResult;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.prirazo.jira.plugins.workflowToolbox.parser.TextForMixedParsingMode;
import com.prirazo.jira.plugins.workflowToolbox.shared.GeneralizedField;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * This class tests the parsing of expressions depending on the given parsing mode and result type.
 */
@Path("/parser")
@Consumes({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
public class RESTParserService
{ 
  // Fixed text returned as errorDetails when the JQL parser rejects the sample-value query with an
  // IllegalArgumentException.
  private final String IllegalArgumentParseError = "Parse error due to illegal argument in the JQL query.";  
  private static Logger log = Logger.getLogger( RESTParserService.class );
  
  // The mode strings are matched exactly and case-sensitively by getMode; any other value counts
  // as post-function.
  public static final String MODE_POST_FUNCTION   = "post-function";
  public static final String MODE_VALIDATION      = "validation";
  public static final String MODE_CONDITION       = "condition";
  public static final String TYPE_BOOLEAN         = "boolean";   
  public static final String TYPE_MATH            = "math";  
  public static final String TYPE_TEXT_ADVANCED   = "textAdvanced";  
  // For calling directly the java function of text parsing instead of going throug the text-advanced wrapper
  public static final String TYPE_TEXT_BASIC      = "textBasic";  
  // For the mixed text in string function  
  public static final String TYPE_TEXT_MIXED      = "textMixed";      
  // Of the type strings, jql and settingRules are handled before getType is reached, and getType
  // maps them to -1.
  public static final String TYPE_ISSUE_LIST      = "issues";  
  public static final String TYPE_STRING_LIST     = "strings";
  public static final String TYPE_JQL             = "jql";
  public static final String TYPE_SETTING_RULES   = "settingRules";
  
  /**
   * Test correctness of an expression depending on the parsing mode.
   * @param expression expression to test.
   * @param type expected result type.
   * @param numbersDepth nested depth of arrays of numbers.
   * @param stringsDepth nested depth of arrays of strings.
   * @param issuesDepth nested depth of arrays of issues.
   * @param mode parsing mode: post-function, validation or condition (see constants in this class )
   * @param targetFieldId id of the target field, used when checking setting rules.
   * @return response with the result of the check.
   */
  @GET
  @Path( "/check-expression" )
  public Response checkExpression( @QueryParam( "expression" ) String expression,  @QueryParam( "type" ) String type,
    @QueryParam( "numbers" ) int numbersDepth, @QueryParam( "strings" ) int stringsDepth, @QueryParam( "issues" ) int issuesDepth,
    @QueryParam( "mode" ) String mode, @QueryParam( "target" ) String targetFieldId )
  {    
    // Every branch assigns result, including the decoding failure, so a body is always sent when
    // no other exception escapes.
    ParserCheckResult result;
    
    try
    {
      // The expression arrives URL-encoded, so it is decoded before parsing.
      String unscapedExpression = URLDecoder.decode( expression, "UTF-8" );

      // Dispatch order is textBasic, jql, settingRules, textMixed, then the general parser. The
      // type parameter is dereferenced here, so a request must supply it. Absent int depth
      // parameters arrive as 0 under JAX-RS.
      if ( type.equals( TYPE_TEXT_BASIC ) )
      {
        // Text-basic only substitutes field ids and never runs a parser, so it always reports
        // success.
        String parsedText = ParsingService.replaceGeneralizedFieldIdsWithNames( unscapedExpression, 4 );
        result = new ParserCheckResult( "success", "", unscapedExpression, parsedText, type );
      }
      else if ( type.equals( TYPE_JQL ) )
      {
        // Check if it is valid representing sample values for the custom fields.
        JqlQueryParser parser = ComponentAccessor.getComponentOfType( JqlQueryParser.class );        
        // The same decoded expression is rendered twice: the version built with argument 3 is what
        // gets parsed, and the version built with argument 4 is what is shown.
        String jqlQueryWithSampleValues = ParsingService.replaceGeneralizedFieldIdsWithNames( unscapedExpression, 3 );
        String jqlQueryWithFieldNames = ParsingService.replaceGeneralizedFieldIdsWithNames( unscapedExpression, 4 );
          
        // Check if the parsing has success using the sampling values.  
        String error = "success";
        // These defaults stay unchanged only when parseQuery throws nothing.
        String errorDetails = "";
        
        try
        {
          // The returned query is discarded; only whether parsing throws matters.
          parser.parseQuery( jqlQueryWithSampleValues );
        }
        catch ( JqlParseException e )
        {
          // If there is a parsing exception, we get the localized error message to show it in the input. 
          I18nHelper i18nHelper = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
          // These error codes go into the result verbatim, so callers match on their exact
          // spelling.
          error = "parsing_error";
          JqlParseErrorMessage jqlParseErrorMessage = e.getParseErrorMessage();
          errorDetails = jqlParseErrorMessage.getLocalizedErrorMessage( i18nHelper );
        }
        catch( IllegalArgumentException e )
        {
          // An illegal argument in the query is reported with a fixed error message.
          error = "ilegal_argument";
          errorDetails = IllegalArgumentParseError;
        }
          
        // Both renderings are returned so the client can show the readable text and the text that
        // was actually parsed.
        result = new ParserCheckResult( error, errorDetails, unscapedExpression, jqlQueryWithFieldNames, 
          jqlQueryWithSampleValues, type );   
      }
      else if( type.equals( TYPE_SETTING_RULES ) )
      {
        // targetFieldId is read only on this branch.
        result = ConditionalValueSettingFunctionFactory.verifySettingRules( new GeneralizedField( targetFieldId ), 
          unscapedExpression );
      }
      else if ( type.equals( TYPE_TEXT_MIXED ) )
      {
        // Mixed text uses the mode but ignores the three depth parameters.
        result = new TextForMixedParsingMode( unscapedExpression, getMode( mode ) ).verify();
      }
      else result = ParsingService.checkExpression( numbersDepth, stringsDepth, issuesDepth, unscapedExpression,
        getType( type ), getMode( mode ), 5 );
    }
    catch ( UnsupportedEncodingException e )
    {
      // In case of error, we return the given expression without transformations and issue an error message.
      result = new ParserCheckResult( "unexpected_error", "", expression, expression, type );
      // UTF-8 is a charset every Java platform must support. On this path the raw, still-encoded
      // expression is echoed back as both input and output.
      log.error( "*** ERROR: Unsupported encoding in 'check-expression' rest service for expression: " + expression,
        e );
    }
    // Parse failures are reported inside the result with status 200, not as an HTTP error.
    return Response.ok( result ).build();
  }    

  /**
   * Translates the parsing mode into the number.    
   * @param mode parsing mode.
   * @return value corresponding to the constant that identifies the parsing mode.
   */
  private int getMode( String mode )
  {
    // mode is dereferenced, so it must not be null. Unknown values fall through to 3, the
    // post-function mode.
    int output;
    
    if ( mode.equals( MODE_CONDITION ) ) output = 1;
    else if ( mode.equals( MODE_VALIDATION ) ) output = 2;
    else output = 3;
    
    return output;
  }
  
  /**
   * Translates the result type into the number.
   * @param type type to translate.
   * @return value corresponding to the constant that identifies the parsing result type.
   */
  private int getType( String type )
  {
    // Stays -1 for any unrecognised type. Text-advanced, text-mixed and text-basic all map to 3.
    int output = -1;

    if ( type.equals( TYPE_BOOLEAN ) ) output = 1;
    else if ( type.equals( TYPE_MATH ) ) output = 2;
    else if ( type.equals( TYPE_TEXT_ADVANCED ) || type.equals( TYPE_TEXT_MIXED ) || 
      type.equals( TYPE_TEXT_BASIC )) output = 3;
    else if ( type.equals( TYPE_ISSUE_LIST ) ) output = 4;
    else if ( type.equals( TYPE_STRING_LIST ) ) output = 5;
    
    return output;
  }        
}
