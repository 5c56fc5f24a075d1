/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.cluster;

public class Node {
    private final String nodeId;

    public Node(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
