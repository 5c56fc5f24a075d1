// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.event.api;

/** Delivers events to the @EventListener methods of registered listeners, by parameter type. */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);

    void unregisterAll();
}
