// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;

    public DefaultConversionContext(RenderContext renderContext) {
        this.renderContext = renderContext;
    }

    @Override
    public RenderContext getPageContext() {
        return renderContext;
    }
}
