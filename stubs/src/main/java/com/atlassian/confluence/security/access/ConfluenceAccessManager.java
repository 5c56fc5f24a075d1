// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security.access;

import com.atlassian.user.User;

public interface ConfluenceAccessManager {
    AccessStatus getUserAccessStatusNoExemptions(User user);
}
