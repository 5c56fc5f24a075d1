// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface ConfluenceUser extends User {
    /** The stable key (the stand-in host's keys are the lower-case user names). */
    UserKey getKey();
}
