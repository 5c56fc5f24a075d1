// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.beehive;

/** Locks shared by every node of a cluster, looked up by name. */
public interface ClusterLockService {
    ClusterLock getLockForName(String lockName);
}
