// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.cluster;

import java.util.Collection;

public interface ClusterManager {
    boolean isClustered();

    ClusterInformation getClusterInformation();

    ClusterNodeInformation getThisNodeInformation();

    Collection<ClusterNodeInformation> getAllNodesInformation();
}
