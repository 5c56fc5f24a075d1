// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.plugins.rest.jackson2.entities;

import java.net.URI;

/** A link of a REST entity: href, rel and media type. */
public class Link {
    private final URI href;
    private final String rel;
    private final String type;

    private Link(URI href, String rel, String type) {
        this.href = href;
        this.rel = rel;
        this.type = type;
    }

    public static Link link(URI uri, String rel, String type) {
        return new Link(uri, rel, type);
    }

    public URI getHref() {
        return href;
    }

    public String getRel() {
        return rel;
    }

    public String getType() {
        return type;
    }
}
