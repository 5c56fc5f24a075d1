/*
 * Replaces the response's output stream and writer with ones that write into an in-memory buffer,
 * so output of the wrapped resource does not reach the client. Status, headers and other response
 * methods still go to the wrapped response through HttpServletResponseWrapper.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps everything written to it in memory instead of sending it, so an included resource
 * (e.g. the SAML consumer) can run without writing to the real response.
 */
public class LandevexResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream capture = new ByteArrayOutputStream();
    /**
     * All writes, single bytes or array slices, land in capture.
     */
    private final ServletOutputStream output = new ServletOutputStream() {
        @Override
        public void write(int b) {
            capture.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            capture.write(b, off, len);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        // Left empty since isReady is always true, so a listener would have nothing to wait for.
        @Override
        public void setWriteListener(WriteListener writeListener) {
        }
    };
    private PrintWriter writer;

    public LandevexResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return output;
    }

    @Override
    public PrintWriter getWriter() {
        // Created once and reused, so every getWriter call shares one writer over the same stream.
        // Autoflush is on for println.
        if (writer == null) {
            writer = new PrintWriter(output, true);
        }
        return writer;
    }

    /**
     * Overrides the wrapped flushBuffer, so flushing never commits the real response. Only pending
     * writer text is pushed into the buffer.
     */
    @Override
    public void flushBuffer() {
        if (writer != null) {
            writer.flush();
        }
    }
}
