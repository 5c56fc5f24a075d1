// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

/** The signed-in user and the host's users, groups and admin flags. */
public interface UserManager {
    UserProfile getRemoteUser();

    UserProfile getRemoteUser(HttpServletRequest request);

    /** jakarta form (002_ium). */
    UserProfile getRemoteUser(jakarta.servlet.http.HttpServletRequest request);

    UserKey getRemoteUserKey();

    UserKey getRemoteUserKey(HttpServletRequest request);

    String getRemoteUsername();

    UserProfile getUserProfile(UserKey userKey);

    UserProfile getUserProfile(String username);

    boolean isUserInGroup(UserKey userKey, String group);

    boolean isUserInGroup(String username, String group);

    boolean isSystemAdmin(UserKey userKey);

    boolean isSystemAdmin(String username);

    boolean isAdmin(UserKey userKey);

    boolean isAdmin(String username);

    boolean authenticate(String username, String password);
}
