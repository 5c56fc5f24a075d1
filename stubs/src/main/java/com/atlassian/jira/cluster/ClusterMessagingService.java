/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(String channel, ClusterMessageConsumer consumer);

    /** Delivers the message to the consumers of the channel on every other node. */
    void sendRemote(String channel, String message);
}
