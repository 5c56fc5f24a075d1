// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.cluster;

/** Marks an event that is delivered to the other nodes, wrapped in a {@link ClusterEventWrapper}. */
public interface ClusterEvent {
}
