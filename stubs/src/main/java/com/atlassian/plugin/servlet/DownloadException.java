// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.servlet;

public class DownloadException extends Exception {
    public DownloadException(String message) {
        super(message);
    }

    public DownloadException(Exception cause) {
        super(cause);
    }

    public DownloadException(String message, Exception cause) {
        super(message, cause);
    }
}
