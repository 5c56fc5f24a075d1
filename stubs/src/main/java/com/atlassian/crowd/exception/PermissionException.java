// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.crowd.exception;

public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
