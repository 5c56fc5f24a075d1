// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.pluginsettings;

/** Key/value settings; put(key, null) and remove(key) delete. Values: String, List or Map. */
public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);

    Object remove(String key);
}
