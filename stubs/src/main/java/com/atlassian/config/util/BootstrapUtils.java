// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.config.util;

import com.atlassian.confluence.setup.BootstrapManager;
import standin.host.HostContext;

/** Static access to the host's bootstrap manager (homes, file path properties). */
public final class BootstrapUtils {
    private BootstrapUtils() {
    }

    public static BootstrapManager getBootstrapManager() {
        return HostContext.getComponent(BootstrapManager.class);
    }
}
