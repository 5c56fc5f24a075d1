// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.user.User;

public interface ConfluenceUser extends User {
}
