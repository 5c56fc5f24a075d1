/*
 * Buffers the whole request body in the constructor. Every getInputStream() and getReader() call
 * is then served from a fresh stream over that byte array, so the body can be read any number of
 * times, including through getBody(). Text is decoded with the request's character encoding, or
 * UTF-8 when none is set.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the request body once, so a filter can inspect it while the rest of the chain still
 * reads it through getInputStream() or getReader().
 */
public class LandevexRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public LandevexRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // The original stream is drained here, so all later reading must go through this wrapper.
        // The whole body is held in memory.
        this.body = request.getInputStream().readAllBytes();
    }

    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call starts over at byte 0, so one reader never consumes the body for another.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // Finished once every buffered byte has been read.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are offered, and asynchronous reading through a listener is
                // rejected.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                // Returns -1 at the end of the buffer, as ByteArrayInputStream does.
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        // An encoding name the JVM does not know makes Charset.forName throw.
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
