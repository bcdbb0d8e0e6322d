/*
 * Stores string and long values in the SAL plugin settings, all under the one namespace
 * PLUGIN_SETTINGS_KEY. Every method goes through getSettings, which fetches a fresh PluginSettings
 * on each call, so no state is held here. Longs are saved as decimal text and parsed back on read.
 */
package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginSettingsHelper
{
    // Plugin settings helpers
    private static final Logger log = LoggerFactory.getLogger( PluginSettingsHelper.class );
    /**
     * Namespace for every key; changing it hides all values saved under the old one.
     */
    public static final String PLUGIN_SETTINGS_KEY = "com.prirazo.jira.plugins.workflowToolbox";

    public static PluginSettings getSettings()
    {
        PluginSettingsFactory pluginSettingsFactory = ComponentAccessor.getOSGiComponentInstanceOfType( PluginSettingsFactory.class );
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey( PLUGIN_SETTINGS_KEY );

        return settings;
    }

    public static String getString ( String key )
    {
        PluginSettings settings = PluginSettingsHelper.getSettings();

        // ObjectUtils.toString maps a missing value to an empty string, so a missing key and a
        // saved empty value read the same.
        return ObjectUtils.toString( settings.get( key ) );
    }

    public static Long getLong( String key )
    {
        Long output = null;
        String longValue = null;

        try
        {
            PluginSettings settings = PluginSettingsHelper.getSettings();
            longValue = ObjectUtils.toString( settings.get( key ) );

            if ( StringUtils.isNotBlank( longValue ) )
            {
                // A non-numeric value throws NumberFormatException, a subclass of
                // IllegalArgumentException, so it is logged and null is returned: "42" gives 42, a
                // blank or missing value gives null, and "4x" gives null.
                output = Long.valueOf( longValue );
            }
        }
        catch ( IllegalArgumentException e )
        {
            log.error( "*** Couldn't retrieve long setting parameter for key '" + key + "' with value '" + longValue + "'.", e );
        }

        return output;
    }

    public static void save ( String key, String value )
    {
        try
        {
            PluginSettings settings = PluginSettingsHelper.getSettings();
            // Null is stored as an empty string, which getLong reads back as null.
            settings.put( key,  ( ( value != null ) ? value.toString() : "" ) );
        }
        catch ( IllegalArgumentException e )
        {
            log.error( "*** Couldn't save string setting parameter for key '" + key + "' with value '" + value + "'.", e );
        }
    }

    public static void save ( String key, Long value )
    {
        save( key, ( ( value != null ) ? value.toString() : "" ) );
    }

    public static void remove ( String key )
    {
        PluginSettings settings = PluginSettingsHelper.getSettings();
        settings.remove( key );
    }


}
