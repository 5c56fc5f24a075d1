// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import standin.host.HostContext;

/**
 * The user signed in for the request the current thread is serving (the host's sign-in), or one
 * set explicitly on this thread; null when anonymous.
 */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        ConfluenceUser user = USER.get();
        if (user != null) {
            return user;
        }
        String name = HostContext.currentUserName();
        UserAccessor users = name == null ? null : HostContext.getComponent(UserAccessor.class);
        return users == null ? null : users.getUserByName(name);
    }

    public static void set(ConfluenceUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }

    /** Makes the user the current one until the returned handle is closed, which restores the previous. */
    public static AutoCloseable asUser(ConfluenceUser user) {
        ConfluenceUser previous = get();
        set(user);
        return () -> set(previous);
    }
}
