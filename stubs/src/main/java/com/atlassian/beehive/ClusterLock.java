// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.beehive;

import java.util.concurrent.locks.Lock;

/** A lock held across the nodes of a cluster. */
public interface ClusterLock extends Lock {
}
