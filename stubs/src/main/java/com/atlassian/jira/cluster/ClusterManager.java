/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.cluster;

import java.util.Collection;
import java.util.Set;

public interface ClusterManager {
    boolean isClustered();

    String getNodeId();

    /** Every node known to the cluster, including offline ones. */
    Set<Node> getAllNodes();

    /** The nodes that are alive. */
    Collection<Node> findLiveNodes();
}
