/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.security.groups;

import java.util.Collection;

public interface GroupManager {
    /** Names of the direct members of the group; empty for an unknown group. */
    Collection<String> getUserNamesInGroup(String groupName);
}
