// Stand-in for the host's API: only the members the plug-ins call.
package com.opensymphony.xwork2;

import java.util.HashMap;
import java.util.Map;

/** Per-thread context of the action (or host request) being run; null outside one. */
public class ActionContext {
    private static final ThreadLocal<ActionContext> CURRENT = new ThreadLocal<>();
    private final Map<String, Object> values = new HashMap<>();

    public static ActionContext getContext() {
        return CURRENT.get();
    }

    public static void setContext(ActionContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }
}
