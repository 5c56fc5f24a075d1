// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Load all columns with each query (the stand-in always does). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Preload {
    String[] value() default {};
}
