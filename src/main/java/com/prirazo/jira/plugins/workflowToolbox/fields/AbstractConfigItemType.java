package com.prirazo.jira.plugins.workflowToolbox.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for config items whose values are stored per custom field and field configuration.
 * getConfigurationObject hands out the item itself.
 */
public abstract class AbstractConfigItemType implements FieldConfigItemType {

	protected final String displayName;
	protected final String identity;
	protected final String propKey;

	private static final Logger log = LoggerFactory
			.getLogger(AbstractConfigItemType.class);

	public AbstractConfigItemType(String propKey, String displayName) {
		// The identity becomes "", so getBaseEditUrl still appends "&identity=" with an empty
		// value.
		this(propKey, displayName, "");
	}

	public AbstractConfigItemType(String propKey, String displayName,
			String identity) {
		this.propKey = propKey;
		this.displayName = displayName;
		this.identity = identity;
	}

	public abstract String getConfigAction();

	/**
	 * @return identity.
	 */
	public String getIdentity() {
		return identity;
	}

	/**
	 * @return URL to jump to edit page.
	 */
	public String getBaseEditUrl() {
		// Only a null identity leaves out the identity parameter. Values are appended without URL
		// encoding.
		return getConfigAction() + "?displayName=" + displayName
				+ (identity != null ? "&identity=" + identity : "");
	}

	/**
	 * @return displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return displayName
	 */
	public String getDisplayNameKey() {
		return displayName;
	}

	@Override
	public Object getConfigurationObject(Issue issue, FieldConfig config) {
		return this;
	}
	
	public String getPropKey() {
		return propKey;
	}

	/**
	 * Loads a String parameter from the plugin settings.
	 * 
	 * @param customFieldId
	 * @param fieldConfigId
	 * @param paramKey
	 * @param defaultValue
	 * @return - The value of the parameter or the default value if the
	 *         parameter is not set.
	 */
	protected static String loadStringParameter(Long customFieldId,
			Long fieldConfigId, String paramKey, String defaultValue) {
		String output = PluginSettingForJWTFields.getParamFromCFConfig(
				customFieldId, fieldConfigId, paramKey);
		// A missing key and an empty stored value both fall back to the default, so "" cannot be
		// kept as a saved value.
		if (output == null || output.isEmpty()) {
			output = defaultValue;
		}
		// This method never returns null: a null default becomes "".
		if (output == null) {
			output = "";
		}
		return output;
	}
	
	/**
	 * Loads an Integer parameter from the plugin settings.
	 * 
	 * @param customFieldId
	 * @param fieldConfigId
	 * @param paramKey
	 * @param defaultValue
	 * @return - The value of the parameter or the default value if the
	 *         parameter is not set.
	 */
	protected static Integer loadIntegerParameter(Long customFieldId,
			Long fieldConfigId, String paramKey, Integer defaultValue) {
		String paramValue = PluginSettingForJWTFields.getParamFromCFConfig(
				customFieldId, fieldConfigId, paramKey);
		Integer output = null;
		if (paramValue != null && !paramValue.isEmpty()) {
			try {
				output = Integer.valueOf(paramValue);
			} catch (NumberFormatException e) {
				// Unparseable text is logged and treated as unset, so the default is used. A null
				// default gives null.
				log.error("*** Couldn't parse '" + paramValue + "' as number.");
			}
		}
		if (output == null) {
			output = defaultValue;
		}
		return output;
	}

	/**
	 * Saves a parameter in the plugin settings.
	 * 
	 * @param customFieldId
	 * @param fieldConfigId
	 * @param paramKey
	 * @param paramValue
	 */
	protected static void saveParameter(Long customFieldId, Long fieldConfigId,
			String paramKey, String paramValue) {
		PluginSettingForJWTFields.saveParamToCFConfig(customFieldId,
				fieldConfigId, paramKey, paramValue);
	}
}
