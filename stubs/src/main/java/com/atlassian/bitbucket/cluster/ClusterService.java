// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.cluster;

public interface ClusterService {
    String getNodeId();
}
