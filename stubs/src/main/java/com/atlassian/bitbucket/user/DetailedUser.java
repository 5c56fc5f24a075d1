// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.user;

import java.util.Date;

/** A user with the time of the last sign-in (null if never). */
public interface DetailedUser extends ApplicationUser {
    Date getLastAuthenticationTimestamp();
}
