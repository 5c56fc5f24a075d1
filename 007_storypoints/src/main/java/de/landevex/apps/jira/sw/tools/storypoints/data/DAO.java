package de.landevex.apps.jira.sw.tools.storypoints.data;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * The DAO for the stored configuration information.
 * We cache the results for speed.
 */
public class DAO {

	/**
	 * Each stored key is this prefix, a dot and the field tag, such as
	 * "de.landevex.apps.jira.sw.tools.StoryPoints.sideLicense".
	 */
	protected final static String PLUGIN_STORAGE_KEY = "de.landevex.apps.jira.sw.tools.StoryPoints";	
	
	private static PluginSettingsFactory pluginSettingsFactory = ComponentAccessor.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);
	
	
	/**
	 * Shared by all callers. Once a tag is cached, only updateStoredValue changes the value
	 * returned for it.
	 */
	static Map<String, String> cacheMap = new HashMap<String, String>();
	
	/**
	 * Retrieves the stored value behind a field tag
	 * @param field Field tag
	 * @return String String value for the field tag
	 */
	public static synchronized String retrieveStoredValue(String field) {
			
		String ourVal = cacheMap.get(field);
		
		if (ourVal == null) {
			PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		
			
			// A missing key is first written as an empty string, so the read below finds a stored
			// value.
			if (pluginSettings.get(PLUGIN_STORAGE_KEY + "." + field) == null) {
				pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, "");
			}
			
			String sres = String.valueOf(pluginSettings.get(PLUGIN_STORAGE_KEY + "." + field));
			
			// A value reading as "null" is returned empty and is not cached, so the next call
			// reads the settings again.
			if ("null".equals(sres)) {
				return "";
			} 
			
			cacheMap.put(field, String.valueOf(sres));
			
			return sres;
		} else {
			return ourVal;
		}
	}
	
	/**
	 * Updates a field tag with a value and caches it
	 * @param field The field tag
	 * @param value The value for the field tag
	 */
	public static synchronized void updateStoredValue(String field, String value) {
		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, value);
		// The value goes to the settings first, then to the cache, so the next retrieve returns it
		// without a settings read.
		cacheMap.put(field, value);
	}
	
	
	/**
	 * Updates the side license value
	 * @param value Value for the field tag
	 */
	public static void updateSideLicense(String value) {
		updateStoredValue("sideLicense", value);
	}
	
	/**
	 * Returns the value behind the side license field tag
	 * @return Value for the field tag
	 */
	public static String getSideLicense() {
		
		String sideLicense = retrieveStoredValue("sideLicense");
		
		return sideLicense == null ? "" : sideLicense;
	}
	
	/**
	 * Updates the id of the referenced custom field
	 * @param value Id of the referenced custom field
	 */
	public static void updateCustomFieldReference(String value) {
		updateStoredValue("customFieldReference", value);
	}
	
	/**
	 * Returns the id of the referenced custom field
	 * @return String Id of the referenced custom field
	 */
	public static String getCustomFieldReference() {
		
		String customFieldReference = retrieveStoredValue("customFieldReference");
		
		return customFieldReference == null ? "" : customFieldReference;
	}
	
}
