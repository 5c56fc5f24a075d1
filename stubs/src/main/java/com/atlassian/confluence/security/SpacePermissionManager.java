// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

import java.util.List;

/** Global and space permissions. */
public interface SpacePermissionManager {
    /** The global permissions of the type (e.g. "USECONFLUENCE"), one per group holding it. */
    List<SpacePermission> getGlobalPermissions(String permissionType);
}
