package com.prirazo.jira.plugins.workflowToolbox.shared;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.prirazo.jira.plugins.workflowToolbox.parser.ParsingService;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *
 *  This is a general class for validator factories.  
 *  JWT validator classes require to extend this class.
 *  
 *  @see com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory
 *      (http://docs.atlassian.com/atlassian-jira/latest/com/atlassian/jira/plugin/workflow/AbstractWorkflowPluginFactory.html)
 *  
 */
public abstract class AbstractValidatorFactory extends JWTAbstractWorkflowPluginFactory {
	private static Logger log = Logger.getLogger(AbstractValidatorFactory.class);

	/**
	 * Looked up once in each constructor and used for every install-locale lookup.
	 */
	protected final LocaleManager localeManager;

	/**
	 * <p>Constructor for validators which accepts optional parameters</p>
	 * @param pluginLicenseManager License manager required to check if the plugin is licensed or not
	 * @param optionalParameters Array of optional parameters (see {@link OptionalParameter})
	 */
	public AbstractValidatorFactory(OptionalParameter[] optionalParameters, PluginLicenseManager pluginLicenseManager) {
		super(optionalParameters, pluginLicenseManager);
		
		localeManager = ComponentAccessor.getLocaleManager();
	}

	/**
	 * <p>Constructor for validators with no optional parameters</p>
	 * @param pluginLicenseManager License manager required to check if the plugin is licensed or not
	 */
	public AbstractValidatorFactory(PluginLicenseManager pluginLicenseManager) {
		super(pluginLicenseManager);
		
		localeManager = ComponentAccessor.getLocaleManager();
	}
	
	/************************** AUXILIARY FUNCTIONS ************************/
	
	/**
	 * <p>Generates a map with all velocity parameters that must be rendered in validator's input form.</p>
	 * @param velocityParams Parameters sent to velocity as part of the current context
	 */
	protected void getCommonParamsForInput(Map<String, Object> velocityParams) {
		getAllCommonParamsForInput(velocityParams);

		velocityParams.put("generalizedFields", Collections.unmodifiableCollection(GeneralizedFieldManager.getGeneralizedFieldObjects()));
		// A null descriptor gives only the code and the name for each language, with no
		// translation column.
		velocityParams.put("installedLanguages", getInstalledLanguagesWithTranslations(null));
	}

	/**
	 * <p>Generates a map with all velocity parameters that must be rendered in validator's view screen.</p>
	 * @param velocityParams Parameters sent to velocity as part of the current context
	 * @param descriptor JIRA's descriptor object for this workflow validator
	 */
	protected void getCommonParamsForView(Map<String, Object> velocityParams, ValidatorDescriptor descriptor) {
		getAllCommonParamsForView(velocityParams, descriptor);

		// Failure Message and possible translations
		getVelocityParamsForFailureMessage(velocityParams, descriptor);
		// Runs after the failure message, on top of the common view keys.
		getViewVelocityParamsForDisableFeature(velocityParams, descriptor);
	}

	/**
	 * <p>Collects typeParameters from velocity's context and refines them to build a hashmap to be put in 
	 * the validator's descriptor arguments</p>
	 * @param params Parameters sent from velocity (Map<key,value>)
	 * @return An Hashmap with all descriptor's arguments 
	 */
	protected HashMap<String, String> getCommonDescriptorParams(Map<String, Object> params) {
		HashMap<String, String> refinedParams = getAllCommonDescriptorParams(params);
		
		// Failure Message and possible translations
		getDescriptorParamsForFailureMessage(params, refinedParams);
		// Runs after the failure message keys, so it can add its own keys to the same map.
		getDescriptorParamsForDisableFeature(params, refinedParams);
		
		return refinedParams;
	}
	
	/**
	 * <p>Returns an array containing each language installed in JIRA instance and its translation</p>
	 * @param descriptor If this parameter is null no translations are added. 
	 * 	      It must be non-null if there are translations that should be retrieved.
	 * @return ArrayList<ArrayList<String>> with an arraylist per language.<p> 
	 *         Each language arraylist contains <b>language code (pt_BR, en_US, etc...), language name</b> and, if a descriptor is given, <b>translation</b>
	 */
	protected ArrayList<ArrayList<String>> getInstalledLanguagesWithTranslations(ValidatorDescriptor descriptor) {
		// Each entry is [code, display name] plus, when a descriptor is given, [translation]. For
		// example, "pt_BR" and, in an English default locale, "Portuguese (Brazil)".
		ArrayList<ArrayList<String>> output = new  ArrayList<ArrayList<String>>();
		Set<Locale> locales = localeManager.getInstalledLocales();
		for (Locale l: locales) {
			ArrayList<String> locale = new  ArrayList<String>();
			// This key must match the one AbstractValidator.getFailureMessage builds, or saved
			// translations are never found.
			String parameterName = l.getLanguage() + "_" + l.getCountry(); 
			locale.add(parameterName);
			locale.add(l.getDisplayLanguage() + " (" + l.getDisplayCountry() + ")");
			if (descriptor != null) {
				String translatedMessage = (String) descriptor.getArgs().get(parameterName);
				if (translatedMessage == null) {
					// A missing translation becomes "", so getNumberOfTranslations can trim it
					// without a null check.
					translatedMessage = "";
				}
				locale.add(translatedMessage);
			}
			output.add(locale);
		}
		return output;
	}	
	
	/************ Specific Functions for FailureMessage parameter ********/
	
	/**
	 * <p>Extracts valid arguments from the typeParameters sent from velocity and returns them as a HashMap</p>
	 * @param params, All current velocity context's typeParameters to identify the expected parameters.
	 * @param refinedParams HashMap to store the params sent from velocity (valid string arguments).
	 */
	private void getDescriptorParamsForFailureMessage (Map<String, Object> params, HashMap<String, String> refinedParams) {
		// The default message is extracted without a catch, so an exception here stops the save.
		// Translations below fall back to "".
		refinedParams.put("failureMessage", extractSingleParam(params, "failureMessage"));
		Set<Locale> locales = localeManager.getInstalledLocales();
		for (Locale l: locales) {
			// Every installed locale gets a key, even when no translation was submitted.
			String parameterName = l.getLanguage() + "_" + l.getCountry(); 
			String translatedMessage;
			try {
				translatedMessage = extractSingleParam(params, parameterName);
			} catch (IllegalArgumentException e) {
				translatedMessage  = "";
			}
			refinedParams.put(parameterName, translatedMessage);
		}
	}

	/**
	 * <p>Sets all validator's velocity parameters (built from descriptor's arguments) for rendering related controls in view screen</p>
	 * @param velocityParams All current velocity context's typeParameters.<p> 
	 * 	      Add new, persistent typeParameters here by using velocityParams.put("key", "value") 
	 * @param descriptor JIRA's descriptor object for this workflow validator
	 */	
	private void getVelocityParamsForFailureMessage (Map<String, Object> velocityParams, ValidatorDescriptor descriptor) {
		String failureMessage = (String) descriptor.getArgs().get("failureMessage");
		velocityParams.put("failureMessage", failureMessage);
		// The raw message is kept for editing, and a copy with field ids replaced by names is made
		// for display.
		velocityParams.put("failureMessageWithFieldNames", ParsingService.replaceGeneralizedFieldIdsWithNames(failureMessage, 4)) ;
		ArrayList<ArrayList<String>> installedLanguagesWithTranslations = getInstalledLanguagesWithTranslations(descriptor);
		velocityParams.put("installedLanguagesWithTranslations", installedLanguagesWithTranslations);
		
		velocityParams.put("numberOfTranslations", getNumberOfTranslations(installedLanguagesWithTranslations));
	}


	/**
	 * <p>Returns the number of translations found in the installedLanguagesWithTranslations arraylist</p>
	 * @param installedLanguagesWithTranslations arraylist with all installed languages and its translations
	 */
	private static int getNumberOfTranslations (ArrayList<ArrayList<String>> installedLanguagesWithTranslations) {
		// Only non-blank translations are counted. Every entry must have index 2, so the list must
		// be built with a non-null descriptor.
		int output = 0;
		for (ArrayList<String> l: installedLanguagesWithTranslations) {   // each element of installedLanguagesWithTranslations has [key, name, translation]
			if (!l.get(2).trim().isEmpty()) {
				output ++;
			}
		}
		return output;
	}
	
}
