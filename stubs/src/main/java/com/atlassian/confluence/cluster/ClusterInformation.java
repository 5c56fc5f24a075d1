// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.cluster;

public interface ClusterInformation {
    String getName();
}
