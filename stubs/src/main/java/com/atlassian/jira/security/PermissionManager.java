/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface PermissionManager {
    /** Global permission by its old numeric id (0 = administer, 44 = system administer). */
    boolean hasPermission(int permissionsId, ApplicationUser user);
}
