// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.user;

/** A user as SAL reports it. */
public interface UserProfile {
    UserKey getUserKey();

    String getUsername();

    String getFullName();

    String getEmail();
}
