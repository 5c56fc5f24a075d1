// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

import java.util.List;

/** Global and space permissions. */
public interface SpacePermissionManager {
    String USE_CONFLUENCE = "USECONFLUENCE";

    /** The global permissions of the type (e.g. "USECONFLUENCE"), one per group holding it. */
    List<SpacePermission> getGlobalPermissions(String permissionType);

    /** Groups holding the permission in the space, with a count each (the stand-in keeps no caches to flush). */
    default java.util.Map<String, Long> getGroupsForPermissionType(String permissionType, com.atlassian.confluence.spaces.Space space) {
        java.util.Map<String, Long> groups = new java.util.LinkedHashMap<>();
        for (SpacePermission p : getGlobalPermissions(USE_CONFLUENCE)) {
            if (p.getGroup() != null) {
                groups.merge(p.getGroup(), 1L, Long::sum);
            }
        }
        return groups;
    }

    default void flushCaches() {
    }
}
