// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.search.v2;

public class InvalidSearchException extends Exception {
    public InvalidSearchException(String message) {
        super(message);
    }
}
