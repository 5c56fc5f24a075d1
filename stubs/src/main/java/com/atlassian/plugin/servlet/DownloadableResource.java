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

    /** jakarta form, for the jakarta web layer (002): the same answer as the javax one would give. */
    default boolean isResourceModified(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
        return true;
    }

    /** jakarta form: sets the content type and streams the resource. */
    default void serveResource(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response)
            throws DownloadException {
        try {
            response.setContentType(getContentType());
            streamResource(response.getOutputStream());
        } catch (java.io.IOException e) {
            throw new DownloadException(e);
        }
    }
}
