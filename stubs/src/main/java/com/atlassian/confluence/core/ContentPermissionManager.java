// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

import com.atlassian.user.User;

/** Page-level restrictions ("View", "Edit"); content without restrictions is open to everyone who can see its space. */
public interface ContentPermissionManager {
    boolean hasContentLevelPermission(User user, String permissionType, ContentEntityObject content);
}
