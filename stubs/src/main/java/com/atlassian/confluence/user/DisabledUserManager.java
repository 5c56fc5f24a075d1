// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

/** Whether a user is deactivated in the directory. */
public interface DisabledUserManager {
    boolean isDisabled(String userName);

    boolean isDisabled(User user);
}
