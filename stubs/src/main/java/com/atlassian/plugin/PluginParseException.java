// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException() {
    }

    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
