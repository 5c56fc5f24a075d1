// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin;

/** The loaded plug-in (key and name from its atlassian-plugin.xml). */
public interface Plugin {
    String getKey();

    String getName();
}
