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
}
