// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.plugin;

/** Enables and disables plug-in modules ("pluginKey:moduleKey") on every node. */
public interface ClusterAwareJiraPluginController {
    void disablePluginModule(String completeModuleKey);

    void enablePluginModule(String completeModuleKey);
}
