// Stand-in for the host's API (ActiveObjects): only the members the plug-ins call.
package net.java.ao.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Length of a string column; UNLIMITED makes it a text column. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StringLength {
    int UNLIMITED = -1;
    int MAX_LENGTH = 450;

    int value();
}
