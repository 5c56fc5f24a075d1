// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.renderer.RenderContext;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;

    public DefaultConversionContext(RenderContext renderContext) {
        this.renderContext = renderContext;
    }

    private final java.util.Map<String, Object> properties = new java.util.HashMap<>();

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public RenderContext getPageContext() {
        return renderContext;
    }
}
