// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

/** The user signed in for the current request. */
public interface AuthenticationContext {
    boolean isAuthenticated();

    ApplicationUser getCurrentUser();
}
