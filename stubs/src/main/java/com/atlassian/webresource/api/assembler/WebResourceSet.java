// Stand-in for the host's API (web resources): only the members the plug-ins call.
package com.atlassian.webresource.api.assembler;

import com.atlassian.webresource.api.UrlMode;

import java.io.Writer;

public interface WebResourceSet {
    /** Writes a script tag per JavaScript file and a link tag per style sheet. */
    void writeHtmlTags(Writer writer, UrlMode urlMode);
}
