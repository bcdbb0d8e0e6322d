package com.prirazo.jira.plugins.workflowToolbox.fields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves parametrization for custom field types.
 */
public class PluginSettingForJWTFields {

	private static final Logger log = LoggerFactory
			.getLogger(PluginSettingForJWTFields.class);

	/**
	 * Gets a configuration parameter from the plugin settings.
	 * 
	 * @param customFieldId
	 * @param fieldConfigId
	 * @param paramKey
	 */
	public static String getParamFromCFConfig(Long customFieldId,
			Long fieldConfigId, String paramKey) {
		// Single-key wrapper. It returns null when the settings cannot be created, and "" when the
		// key is not stored (see getCFConfigFromSetting).
		ArrayList<String> configKeys = new ArrayList<String>();
		configKeys.add(paramKey);
		return getCFConfigFromSetting(customFieldId, fieldConfigId, configKeys)
				.get(paramKey);
	}

	/**
	 * Saves a configuration parameter to the plugin settings.
	 * 
	 * @param customFieldId
	 * @param fieldConfigId
	 * @param paramKey
	 * @param paramValue
	 */
	public static void saveParamToCFConfig(Long customFieldId,
			Long fieldConfigId, String paramKey, String paramValue) {
		Map<String, String> config = new HashMap<String, String>();
		config.put(paramKey, paramValue);
		saveCFConfigToSettings(customFieldId, fieldConfigId, config);
	}

	/**
	 * Removes configuration parameters from the plugin settings.
	 * 
	 * @param customFieldId
	 * @param fieldConfigId
	 * @param keys
	 *            - the keys of the parameters to be removed.
	 */
	public static void removeParamFromCFConfig(Long customFieldId,
			Long fieldConfigId, List<String> keys) {
		removeCFConfigFromSettings(customFieldId, fieldConfigId, keys);
	}

	private static void removeCFConfigFromSettings(Long customFieldId,
			Long fieldConfigId, List<String> keys) {
		PluginSettings settings = getCFPluginSettings(customFieldId,
				fieldConfigId);
		// If the settings cannot be created, nothing is removed. Only the log in
		// getCFPluginSettings records it.
		if (settings != null) {
			for (String key : keys) {
				settings.remove(key);
			}
		}
	}

	/**
	 * @param customFieldId
	 * @param fieldConfigId
	 * @param keys
	 *            a list with all the keys of the parameters to be retrieved.
	 * @return - A map with the keys and values of the retrieved parameters.
	 */
	private static Map<String, String> getCFConfigFromSetting(
			Long customFieldId, Long fieldConfigId, List<String> keys) {
		Map<String, String> result = new HashMap<String, String>();
		PluginSettings settings = getCFPluginSettings(customFieldId,
				fieldConfigId);
		if (settings != null) {
			for (String key : keys) {
				// ObjectUtils.toString turns a missing entry into "", so unset keys read as empty,
				// not null.
				result.put(key, ObjectUtils.toString(settings.get(key)));
			}
		}

		return result;
	}

	private static void saveCFConfigToSettings(Long customFieldId,
			Long fieldConfigId, Map<String, String> config) {

		PluginSettings settings = getCFPluginSettings(customFieldId,
				fieldConfigId);

		// If the settings cannot be created, the values are not saved and the caller is not told.
		// Only getCFPluginSettings logs the failure.
		if (config != null && settings != null) {
			for (Map.Entry<String, String> entry : config.entrySet()) {
				settings.put(entry.getKey(),
						entry.getValue() != null ? entry.getValue().toString()
								: null);
			}
		}

	}

	/**
	 * Settings are stored under the key
	 * "com.prirazo.jira.plugins.workflowToolbox@[CF-ID]@[FieldConfigID]".
	 * 
	 * @param customFieldId
	 * @param fieldConfigId
	 */
	private static PluginSettings getCFPluginSettings(Long customFieldId,
			Long fieldConfigId) {
		// Each field and configuration pair gets its own namespace. For example, field 10100 with
		// configuration 10200 uses "com.prirazo.jira.plugins.workflowToolbox@10100@10200". A null id
		// appears as "null" in the key.
		PluginSettings output = null;
		PluginSettingsFactory pluginSettingsFactory = (PluginSettingsFactory) ComponentAccessor
				.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);
		try {
			output = pluginSettingsFactory
					.createSettingsForKey("com.prirazo.jira.plugins.workflowToolbox@"
							+ customFieldId + "@" + fieldConfigId);
		} catch (Exception e) {
			// Errors are logged and null is returned. Callers treat null as having no settings.
			log.error("*** Error while retrieving setting for field with ID "
					+ customFieldId + " and configuration " + fieldConfigId
					+ ".", e);
		}
		return output;
	}
}
