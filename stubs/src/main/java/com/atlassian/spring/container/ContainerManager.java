// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.spring.container;

import standin.host.HostContext;

/** Static access to host components by bean name; answers from the stand-in host's context. */
public class ContainerManager {
    /** The component of that name, or null. */
    public static Object getComponent(String name) {
        org.springframework.context.ApplicationContext c = HostContext.getContext();
        return c != null && c.containsBean(name) ? c.getBean(name) : null;
    }
}
