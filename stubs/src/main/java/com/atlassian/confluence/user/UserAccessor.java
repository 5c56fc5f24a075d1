// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;

import java.util.List;

public interface UserAccessor {
    /** The user of that name (case-insensitive), or null. */
    ConfluenceUser getUserByName(String name);

    List<String> getMemberNamesAsList(Group group);
}
