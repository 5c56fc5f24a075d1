/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
