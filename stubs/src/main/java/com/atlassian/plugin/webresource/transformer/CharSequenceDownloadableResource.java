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

/** Wraps a resource and replaces its text by transform(text). */
public abstract class CharSequenceDownloadableResource implements DownloadableResource {
    private final DownloadableResource original;

    protected CharSequenceDownloadableResource(DownloadableResource original) {
        this.original = original;
    }

    protected abstract CharSequence transform(CharSequence originalContent);

    public boolean isResourceModified(HttpServletRequest request, HttpServletResponse response) {
        return original.isResourceModified(request, response);
    }

    public void serveResource(HttpServletRequest request, HttpServletResponse response) throws DownloadException {
        try {
            response.setContentType(getContentType());
            streamResource(response.getOutputStream());
        } catch (IOException e) {
            throw new DownloadException(e);
        }
    }

    public void streamResource(OutputStream out) throws DownloadException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        original.streamResource(buffer);
        CharSequence result = transform(buffer.toString(StandardCharsets.UTF_8));
        try {
            out.write(String.valueOf(result).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DownloadException(e);
        }
    }

    public String getContentType() {
        return original.getContentType();
    }
}
