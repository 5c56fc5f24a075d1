/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.config.util;

import java.io.File;

public interface JiraHome {
    /** The shared home. */
    File getHome();

    File getLocalHome();

    default String getHomePath() {
        return getHome().getPath();
    }

    default String getLocalHomePath() {
        return getLocalHome().getPath();
    }

    default File getExportDirectory() {
        return new File(getHome(), "export");
    }

    default File getSharedCachesDirectory() {
        return new File(getHome(), "caches");
    }
}
