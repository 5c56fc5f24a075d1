// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

/** Space permissions; no member is called by the plug-ins so far. */
public interface SpacePermissionManager {
}
