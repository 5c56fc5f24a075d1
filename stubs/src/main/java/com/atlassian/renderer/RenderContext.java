// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.renderer;

/** Where content is rendered (page context). */
public class RenderContext {
    private String outputType = "display";

    public String getOutputType() {
        return outputType;
    }

    /** e.g. "display", "email". */
    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
