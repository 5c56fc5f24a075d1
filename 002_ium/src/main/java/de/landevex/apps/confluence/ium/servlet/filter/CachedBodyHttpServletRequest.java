/*
 * Wraps a request whose body bytes are read once in the constructor. getBody, getInputStream and
 * getReader then each replay those same bytes from the start, decoded with the request's character
 * encoding or UTF-8.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Reads the request body once, so a filter can look at it and the chain still gets it. */
public class CachedBodyHttpServletRequest extends HttpServletRequestWrapper {

    private final byte[] body;

    public CachedBodyHttpServletRequest(HttpServletRequest request) throws IOException {
        super(request);
        // Parameters are parsed before the stream is drained, so form fields stay readable through
        // getParameter. A container that takes a form body for its parameters may leave the cached
        // bytes empty.
        request.getParameterMap();
        this.body = request.getInputStream().readAllBytes();
    }

    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // Each call builds a fresh in-memory stream at offset 0. isReady is always true because
        // nothing blocks, and async read listeners are refused.
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    /**
     * An unknown encoding name makes Charset.forName throw, which fails getBody and getReader.
     */
    private Charset charset() {
        String encoding = getCharacterEncoding();
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
