// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface PermissionAdminService {
    void setPermission(SetPermissionRequest request);

    /** Drops every global permission granted to this user directly. */
    void revokeAllGlobalPermissions(ApplicationUser user);
}
