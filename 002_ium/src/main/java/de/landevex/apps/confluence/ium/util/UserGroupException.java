/*
 * Unchecked exception for user and group errors; since it extends RuntimeException, methods can
 * throw it without declaring it, with a message, a cause, both or neither.
 */
package de.landevex.apps.confluence.ium.util;

public class UserGroupException extends RuntimeException {
    private static final long serialVersionUID = -8644961998023925541L;

    public UserGroupException() {
    }

    public UserGroupException(final String message) {
        super(message);
    }

    public UserGroupException(final Throwable cause) {
        super(cause);
    }

    public UserGroupException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
