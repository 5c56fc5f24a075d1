// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** The id of a content item. */
public final class ContentId {
    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(long id) {
        return new ContentId(id);
    }

    public long asLong() {
        return id;
    }
}
