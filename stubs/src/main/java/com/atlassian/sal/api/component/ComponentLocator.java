// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.component;

import standin.host.HostContext;

/** Static access to host and plug-in components; answers from the stand-in host's context. */
public abstract class ComponentLocator {
    public static <T> T getComponent(Class<T> type) {
        return HostContext.getComponent(type);
    }
}
