/*
 * Keeps one PluginSettings instance in a static field and reads and writes the side license
 * through it. setSettings must be called first: getConfig returns null until then, and
 * updateSideLicense would throw NullPointerException.
 */
package de.landevex.apps.confluence.webhookgen.ao;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAO {
	private final static String MYUNIQUENAME="WEBHOOKGEN";
	private static final Logger log = LoggerFactory.getLogger(DAO.class);
	
	private static PluginSettings settings = null;

	public static void setSettings(PluginSettings settings) {
		DAO.settings = settings;
	}

	public static PluginSettings getSettings() {
		return settings;
	}

	/**
	 * Assumes the stored value is a String, or the cast throws. A missing key gives "" rather than
	 * null.
	 */
	private static String getValueByKey(String key) {
		String res = (String) settings.get(key);
		if(res==null) res = "";
		return res;
	}
	
    public static ConfigResource.ConfigData getConfig(){
    	// don't work if settings are not yet set
    	if(settings==null)return null;
    	ConfigResource.ConfigData config = new ConfigResource.ConfigData();
        // Key example:
        // "WEBHOOKGENde.landevex.apps.confluence.webhookgen.ao.ConfigResource$ConfigData.sideLicense".
        // updateSideLicense writes this same key.
        config.setSideLicense(getValueByKey(MYUNIQUENAME + ConfigResource.ConfigData.class.getName() + ".sideLicense"));
        return config;
    }

	//
	// We always keep only one license the latest one
	//
	public static void updateSideLicense(String value) {
		// Uses the same composed key that getConfig reads, overwriting any earlier value.
		settings.put(MYUNIQUENAME + ConfigResource.ConfigData.class.getName() + ".sideLicense", value);
	}
	
}
