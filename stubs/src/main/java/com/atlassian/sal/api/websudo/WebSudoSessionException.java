// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
    public WebSudoSessionException() {
    }

    public WebSudoSessionException(String message) {
        super(message);
    }
}
