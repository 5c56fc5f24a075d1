// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.setup;

import java.io.File;

/** Home directories and database facts of the running host. */
public interface BootstrapManager {
    File getLocalHome();

    File getSharedHome();

    String getConfiguredLocalHome();

    String getConfluenceHome();

    String getApplicationHome();

    String getHibernateDialect();

    /** A folder setting of the host, e.g. "struts.multipart.saveDir" (the local home's temp folder). */
    default String getFilePathProperty(String key) {
        java.io.File dir = new java.io.File(getLocalHome(), "struts.multipart.saveDir".equals(key) ? "temp" : key);
        dir.mkdirs();
        return dir.getPath();
    }
}
