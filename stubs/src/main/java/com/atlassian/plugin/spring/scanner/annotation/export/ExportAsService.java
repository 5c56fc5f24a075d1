// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.*;

/** The stand-in host builds such a class as a component and registers it under these interfaces. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {
    Class<?>[] value() default {};
}
