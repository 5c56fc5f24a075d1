// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.user;

import java.security.Principal;

/** A Bitbucket user: getName() is the user name. */
public interface ApplicationUser extends Principal {
    int getId();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
