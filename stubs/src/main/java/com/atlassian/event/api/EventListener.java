// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.event.api;

import java.lang.annotation.*;

/** Marks a one-parameter method the EventPublisher calls for events of that parameter's type. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventListener {
}
