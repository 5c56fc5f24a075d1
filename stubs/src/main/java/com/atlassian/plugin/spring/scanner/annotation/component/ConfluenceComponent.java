// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.*;

/** A component in Confluence; the stand-in host treats it like @Named. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfluenceComponent {
    String value() default "";
}
