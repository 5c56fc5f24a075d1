// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published by the host once the plug-in's components are up. */
public class PluginEnabledEvent {
    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
