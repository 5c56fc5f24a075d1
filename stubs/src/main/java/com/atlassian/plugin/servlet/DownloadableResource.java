// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.servlet;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A resource the host can serve to a response or stream to an output stream. */
public interface DownloadableResource {
    boolean isResourceModified(HttpServletRequest request, HttpServletResponse response);

    void serveResource(HttpServletRequest request, HttpServletResponse response) throws DownloadException;

    void streamResource(OutputStream out) throws DownloadException;

    String getContentType();
}
