// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.cluster;

import java.net.InetSocketAddress;
import java.util.Optional;

public interface ClusterNodeInformation {
    String getAnonymizedNodeIdentifier();

    Optional<String> humanReadableNodeName();

    InetSocketAddress getLocalSocketAddress();
}
