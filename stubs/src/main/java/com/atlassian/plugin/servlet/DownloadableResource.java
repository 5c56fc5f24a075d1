// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.servlet;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A web-resource file as the download servlet serves it. */
public interface DownloadableResource {
    boolean isResourceModified(HttpServletRequest request, HttpServletResponse response);

    void serveResource(HttpServletRequest request, HttpServletResponse response) throws DownloadException;

    void streamResource(OutputStream out) throws DownloadException;

    String getContentType();
}
