// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

/** Turns storage format into view HTML. */
public interface Renderer {
    String render(String storage, ConversionContext context);

    String render(ContentEntityObject content, ConversionContext context);
}
