// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

/** What a conversion renders for. */
public enum ConversionContextOutputType {
    DISPLAY("display"), EMAIL("email"), PREVIEW("preview");

    private final String value;

    ConversionContextOutputType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
