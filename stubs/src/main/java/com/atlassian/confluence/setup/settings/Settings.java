// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.setup.settings;

/** Global site settings. */
public class Settings {
    private String baseUrl;
    private String backupPath;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }
}
