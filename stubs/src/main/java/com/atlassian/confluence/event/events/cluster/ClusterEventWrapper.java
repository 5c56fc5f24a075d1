// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.cluster;

import com.atlassian.confluence.event.events.ConfluenceEvent;

/** How a {@link ClusterEvent} published on one node reaches the listeners of the nodes. */
public class ClusterEventWrapper extends ConfluenceEvent {
    private final ConfluenceEvent event;

    public ClusterEventWrapper(Object source, ConfluenceEvent event) {
        super(source);
        this.event = event;
    }

    public ConfluenceEvent getEvent() {
        return event;
    }
}
