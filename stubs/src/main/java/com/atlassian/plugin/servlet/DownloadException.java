// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.servlet;

public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }

    public DownloadException(Throwable cause) {
        super(cause);
    }
}
