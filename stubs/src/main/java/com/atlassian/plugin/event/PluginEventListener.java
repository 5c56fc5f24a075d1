// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.event;

import java.lang.annotation.*;

/** Marks a method that receives plug-in framework events (enabled, disabling ...). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginEventListener {
}
