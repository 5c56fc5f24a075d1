// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.*;

/** Marks an injected host service; the stand-in host injects by type from its context. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ComponentImport {
    String value() default "";
}
