// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public interface ConversionContext {
    RenderContext getPageContext();

    void setProperty(String name, Object value);

    Object getProperty(String name);
}
