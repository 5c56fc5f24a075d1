// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events;

import java.util.EventObject;

/** Base of the host's events; the source is whatever published it. */
public abstract class ConfluenceEvent extends EventObject {
    private final long timestamp = System.currentTimeMillis();

    public ConfluenceEvent(Object source) {
        super(source);
    }

    public long getTimestamp() {
        return timestamp;
    }
}
