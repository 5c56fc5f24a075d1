// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.pluginsettings;

/** Hands out global or keyed settings; the stand-in host keeps them in a database table. */
public interface PluginSettingsFactory {
    PluginSettings createGlobalSettings();

    PluginSettings createSettingsForKey(String key);
}
