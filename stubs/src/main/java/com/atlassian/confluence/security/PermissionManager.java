// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    boolean hasPermission(User user, Permission permission, Object target);

    boolean isConfluenceAdministrator(User user);

    /** Runs the task with permission checks passing. */
    void withExemption(Runnable task);
}
