// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published by the host before it stops the plug-in's components. */
public class PluginDisablingEvent {
    private final Plugin plugin;

    public PluginDisablingEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
