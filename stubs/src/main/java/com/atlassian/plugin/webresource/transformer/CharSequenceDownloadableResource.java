// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.plugin.webresource.transformer;

import com.atlassian.plugin.servlet.DownloadException;
import com.atlassian.plugin.servlet.DownloadableResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Serves the original resource's text as changed by transform (older transformer API). */
public abstract class CharSequenceDownloadableResource implements DownloadableResource {
    private final DownloadableResource originalResource;

    protected CharSequenceDownloadableResource(DownloadableResource originalResource) {
        this.originalResource = originalResource;
    }

    protected abstract CharSequence transform(CharSequence originalContent);

    public boolean isResourceModified(HttpServletRequest request, HttpServletResponse response) {
        return originalResource.isResourceModified(request, response);
    }

    public void serveResource(HttpServletRequest request, HttpServletResponse response) throws DownloadException {
        String contentType = getContentType();
        if (contentType != null) {
            response.setContentType(contentType);
        }
        try {
            streamResource(response.getOutputStream());
        } catch (IOException e) {
            throw new DownloadException(e);
        }
    }

    public void streamResource(OutputStream out) throws DownloadException {
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        originalResource.streamResource(original);
        try {
            out.write(transform(original.toString(StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DownloadException(e);
        }
    }

    public String getContentType() {
        return originalResource.getContentType();
    }
}
