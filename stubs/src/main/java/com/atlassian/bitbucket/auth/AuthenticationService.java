// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.auth;

public interface AuthenticationService {
    /** Checks the credentials; null when they are wrong. */
    Authentication authenticate(String userName, String password);

    /** Forgets the authentication of the current request. */
    void clear();
}
