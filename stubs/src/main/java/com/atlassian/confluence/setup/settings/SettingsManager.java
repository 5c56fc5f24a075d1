// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {
    Settings getGlobalSettings();
}
