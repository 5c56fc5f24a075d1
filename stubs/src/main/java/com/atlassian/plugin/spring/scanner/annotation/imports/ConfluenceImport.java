// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.*;

/** Confluence-only variant of ComponentImport. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface ConfluenceImport {
    String value() default "";
}
