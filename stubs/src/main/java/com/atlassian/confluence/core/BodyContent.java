// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** The body of a content item and its format. */
public class BodyContent {
    private final String body;
    private final BodyType bodyType;

    public BodyContent(String body, BodyType bodyType) {
        this.body = body;
        this.bodyType = bodyType;
    }

    public String getBody() {
        return body;
    }

    public BodyType getBodyType() {
        return bodyType;
    }
}
