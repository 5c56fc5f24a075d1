// Stand-in for the host's API (atlassian-core): only the members the plug-ins call.
package com.atlassian.core.util;

import java.io.InputStream;

public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
    }

    /** Loads a resource by name (with or without a leading slash) via the thread and caller class loaders; null if missing. */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        InputStream in = context == null ? null : context.getResourceAsStream(name);
        if (in == null) {
            in = callingClass.getClassLoader().getResourceAsStream(name);
        }
        return in;
    }
}
