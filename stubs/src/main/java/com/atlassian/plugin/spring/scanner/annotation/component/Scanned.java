// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.*;

/** Marker only: the class is built by the host from the descriptor (servlet, condition, ...). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Scanned {
}
