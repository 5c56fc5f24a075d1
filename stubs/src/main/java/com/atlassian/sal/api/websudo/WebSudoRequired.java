// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.websudo;

import java.lang.annotation.*;

/** Marks an action (class or method) that needs a secure administrator session. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WebSudoRequired {
}
