// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import standin.host.HostContext;

/**
 * The user signed in for the request the current thread is serving (the host's sign-in), or one
 * set explicitly on this thread until that request ends; null when anonymous.
 */
public class AuthenticatedUserThreadLocal {
    public static ConfluenceUser get() {
        String name = HostContext.currentUserName();
        UserAccessor users = name == null ? null : HostContext.getComponent(UserAccessor.class);
        return users == null ? null : users.getUserByName(name);
    }

    public static void set(ConfluenceUser user) {
        HostContext.setCurrentUserName(user == null ? null : user.getName());
    }

    /** Makes the user the current one until the returned handle is closed, which restores the previous. */
    public static AutoCloseable asUser(ConfluenceUser user) {
        String previous = HostContext.currentUserName();
        set(user);
        return () -> HostContext.setCurrentUserName(previous);
    }
}
