/*
 * String helpers: comma-list membership tests, number formatting, small JQL text adjustments,
 * tokenizing with escaped delimiters, splitting expressions into signed fragments, and a 0 to 100
 * similarity score. The methods are static and independent, except that getTokens relies on
 * isDelimiter and the normalized similarity relies on normalize.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class StringToolbox
{
    private static Logger log = Logger.getLogger( StringToolbox.class );

    /**
     * Sentinel meaning the previous character was not an escape; it is only ever compared with
     * ESCAPE_CHAR.
     */
    private static final char NO_ESCAPE_CHAR    = 'A';
    private static final char ESCAPE_CHAR       = '\\';

    // Check if a string list contains certain string
    public static boolean contains ( String list, String element )
    {
        // StringTokenizer skips empty tokens and does not trim, so in "a, b" the second token is "
        // b", which does not equal "b".
        StringTokenizer st = new StringTokenizer( list, "," );

        while ( st.hasMoreTokens() )
        {
            String token = st.nextToken();

            if ( element.equals( token ) )
            {
                return true;
            }
        }

        return false;
    }

    // Check if a string list contains certain numeric value
    public static boolean contains ( String list, Long element )
    {
        StringTokenizer st = new StringTokenizer( list, "," );

        while ( st.hasMoreTokens() )
        {
            String token = st.nextToken();

            // Each token must parse as a long without surrounding spaces; otherwise Long.valueOf
            // throws NumberFormatException.
            if ( element.equals( Long.valueOf( token ) ) )
            {
                return true;
            }
        }

        return false;
    }

    public static String doubleToString ( Double d )
    {
        // Drops only a trailing ".0": 3.0 gives "3", 3.5 stays "3.5", and null gives an empty
        // string.
        return ( d != null ? ( Double.toString( d ) ).replaceFirst("\\.0\\z",  "") : "" );
    }

    public static String doubleToString ( Double d, Double decimals )
    {
        String output = "";

        if ( d != null && decimals != null )
        {
            DecimalFormat decimalFormat = new DecimalFormat();
            // decimals is truncated by intValue and used as both minimum and maximum, so 2.7
            // decimals on 1.5 gives "1.50"; DecimalFormat uses the default locale with grouping,
            // e.g. "1,234.50" in an English locale.
            decimalFormat.setMaximumFractionDigits( decimals.intValue() );
            decimalFormat.setMinimumFractionDigits( decimals.intValue() );

            output = decimalFormat.format( d );
        }

        return output;
    }

    public static String perfectJQLQueryInRunTime( String parsedQuery )
    {
        // Replaces an empty list such as "IN ( )", in any letter case, with in ("") so the list is
        // never empty, then removes a leading "//" marker.
        String query = parsedQuery.replaceAll( "(?i)\\bin\\s*\\(\\s*\\)", "in (\"\")" );
        return query.replaceFirst("^//", "");
    }

    public static String perfectJQLQueryInConfigurationTime( String query )
    {
        return query.trim();
    }

    public static boolean avoidJQLParsingAtConfigurationTime( String query )
    {
        // True when the query starts with "//", the marker that perfectJQLQueryInRunTime strips
        // later.
        return query.matches( "^//.*" );
    }

    public static ArrayList<String> getTokens( String input, String delimiters )
    {
        ArrayList<String> output = new ArrayList<String>();

        if ( input != null  )
        {
            if ( delimiters != null )
            {
                int length = input.length();
                char c;
                char previousChar = NO_ESCAPE_CHAR;
                StringBuilder token = new StringBuilder();
                String tokenCandidate;

                for ( int i = 0; i < length; i++ )
                {
                    c = input.charAt( i );

                    // A delimiter preceded by a backslash is kept as text with the backslash
                    // removed: "a\,b, c" with "," gives [a,b] and [c]; tokens are trimmed and
                    // empty ones dropped.
                    if ( isDelimiter( c, delimiters ) && previousChar != ESCAPE_CHAR )
                    {
                        tokenCandidate = token.toString().trim();
                        if ( ! tokenCandidate.isEmpty() )
                        {
                            output.add( tokenCandidate );
                        }
                        token = new StringBuilder();
                        previousChar = NO_ESCAPE_CHAR;
                    }
                    else
                    {
                        if ( isDelimiter( c, delimiters ) && previousChar == ESCAPE_CHAR )
                        {
                            token.deleteCharAt( token.length() - 1 );
                        }
                        token.append( c );
                        // After an escaped delimiter, previousChar is that delimiter, so a
                        // following delimiter splits normally.
                        previousChar = c;
                    }
                }

                // Flushes the last token, which has no trailing delimiter.
                tokenCandidate = token.toString().trim();
                if ( ! tokenCandidate.isEmpty() )
                {
                    output.add( tokenCandidate );
                }
            }
        }

        return output;
    }

    public static String stringArraytoString ( String[] array )
    {
        StringBuilder output = new StringBuilder();

        if ( array != null )
        {
            int length = array.length;

            for ( int i = 0; i < length; i++ )
            {
                output.append( array[ i ] );

                if ( i < length - 1 )
                {
                    output.append( ", " );
                }
            }
        }

        return output.toString();
    }

    private static boolean isDelimiter( char c, String delimiters )
    {
        return delimiters.contains( c + "" );
    }

    public static Collection<String> getFragments( String input, int fieldType )
    {
        ArrayList<String> fragments = new ArrayList<String>();
        StringBuffer inputBuffer = new StringBuffer ( input );
        StringBuffer fragmentBuffer = new StringBuffer ( "" );
        int i = 0;

        while ( inputBuffer.length() > 0 && i < inputBuffer.length() )
        {
            // Grows the fragment one character at a time and tests after each step whether it now
            // ends with a separator followed by a sign.
            fragmentBuffer.append( inputBuffer.charAt( i ) );

            // When fieldType is 15, a split needs whitespace, a sign and one whitespace: "1 + 2"
            // gives [1] and [+ 2].
            if ( fieldType == 15 )
            {
                if ( fragmentBuffer.toString().matches( "^.*(\\s+[+-]\\s$)" ) )
                {
                    String fragment = fragmentBuffer.toString().replaceFirst( "\\s+[+-]\\s$", "" );
                    fragments.add ( fragment );
                    // Removes the fragment plus one following character, so the sign stays at the
                    // start of the remaining input and joins the next fragment.
                    inputBuffer.delete( 0, fragment.length() + 1 );
                    i = 0;
                    fragmentBuffer = new StringBuffer ( "" );
                }
                else
                {
                    i++;
                }
            }
            else
            {
                // Otherwise a split needs an unescaped comma or semicolon, optional spaces and a
                // sign: "a,+b" gives [a] and [+b], while "a\,+b" stays whole.
                if ( fragmentBuffer.toString().matches( "^.*([^\\\\][,;]\\s*[+-]$)" ) )
                {
                    String fragment = fragmentBuffer.toString().replaceFirst( "[,;]\\s*[+-]$", "" );
                    fragments.add ( fragment );
                    inputBuffer.delete( 0, fragment.length() + 1 );
                    i = 0;
                    fragmentBuffer = new StringBuffer ( "" );
                }
                else
                {
                    i++;
                }
            }
        }

        // Whatever remains after the last split is the final fragment; an empty input gives a
        // single empty fragment.
        if ( inputBuffer.length() > 0 )
        {
            fragments.add ( inputBuffer.toString() );
        }
        else if ( fragments.size() == 0 )
        {
            fragments.add ( "" );
        }

        return fragments;
    }

    public static double stringSimilarity ( String s1, String s2 )
    {
        if ( s1 == null )
        {
            s1 = "";
        }

        if ( s2 == null )
        {
            s2 = "";
        }

        double output;

        if ( s1.equals( s2 ) )
        {
            // Equal strings, including two nulls, score 100; otherwise the commons-lang3
            // Jaro-Winkler similarity, between 0 and 1, is scaled to 0 to 100.
            output = 100;
        }
        else
        {
            output = 100 * StringUtils.getJaroWinklerDistance( s1, s2 );
        }

        return output;
    }

    public static double stringSimilarityAfterNormalization ( String s1, String s2 )
    {
        if ( s1 == null )
        {
            s1 = "";
        }

        if ( s2 == null )
        {
            s2 = "";
        }

        double output;

        if ( s1.equals( s2 ) )
        {
            output = 100;
        }
        else
        {
            // Raw equality is checked first; differing strings are compared after whitespace
            // removal and lowercasing, so "A b" against "ab" is scored as "ab" against "ab".
            output = 100 * StringUtils.getJaroWinklerDistance( normalize( s1 ), normalize( s2 ) );
        }

        return output;
    }

    private static String normalize ( String s )
    {
        String output = "";

        if ( s != null )
        {
            output = s.replaceAll( "\\s", "" ).toLowerCase();
        }

        return output;
    }
}
