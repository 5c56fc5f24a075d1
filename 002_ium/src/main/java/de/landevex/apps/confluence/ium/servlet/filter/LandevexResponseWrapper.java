/*
 * Wraps a response so that everything written to its body goes into an in-memory buffer instead of
 * the wrapped response. A caller reads the buffer afterwards through getCachedContent or
 * getCaptureAsString. Both getOutputStream and getWriter feed the same buffer through the inner
 * stream class, and the writer encodes text with the response's character encoding. sendRedirect
 * only records the location, which getRedirectLocation returns.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class LandevexResponseWrapper extends HttpServletResponseWrapper{

        /**
         * Receives every byte written through either getOutputStream or getWriter. Its initial
         * size is the wrapped response's buffer size, and it grows as more is written.
         */
        private final ByteArrayOutputStream capture;
        private ServletOutputStream output;
        private PrintWriter writer;
        /**
         * Holds the last location passed to sendRedirect; empty until one is sent.
         */
        private String redirLocation="";

        public LandevexResponseWrapper(HttpServletResponse response)
        {
            super(response);
            capture = new ByteArrayOutputStream(response.getBufferSize());
            output =  new CachedServletOutputStream();
        }

        @Override
        public ServletOutputStream getOutputStream()
        {
            return output;
        }

        @Override
        public PrintWriter getWriter() throws IOException
        {
            if (writer == null)
            {
                // Created once and then reused. PrintWriter autoflush only fires on println,
                // printf and format, so plain print output can stay in the OutputStreamWriter
                // until getCachedContent flushes it.
                writer = new PrintWriter(new OutputStreamWriter(output, getCharacterEncoding()), true);
            }

            return writer;
        }

        public byte[] getCachedContent()
        {
            if (writer != null) writer.flush(); // text written through getWriter() sits in the writer until flushed
            return capture.toByteArray();
        }

        public String getCaptureAsString() throws IOException
        {
            // Decodes with the same charset the writer used to encode, so text written through
            // getWriter comes back unchanged.
            return new String(getCachedContent(), getCharacterEncoding());
        }

        @Override
        public void sendRedirect(String location) throws IOException {
            redirLocation =location;
        }

        public String getRedirectLocation() throws IOException {
            return redirLocation;
        }

        /**
         * An inner class, so its writes go straight into the enclosing wrapper's capture buffer.
         */
        private class CachedServletOutputStream extends ServletOutputStream
        {
            @Override
            public void write(int b) throws IOException
            {
                capture.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                capture.write(b, off, len);
            }

            @Override
            public void flush() throws IOException
            {
                capture.flush();
            }

            @Override
            public void close() throws IOException
            {
                // Closing a ByteArrayOutputStream has no effect, so later writes still land in the
                // buffer.
                capture.close();
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {

            }

        }
}
