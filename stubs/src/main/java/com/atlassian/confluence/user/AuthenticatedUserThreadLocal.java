// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

/** The user signed in for the request the current thread is serving; null when anonymous. */
public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }
}
