// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;

import java.util.List;

public interface UserAccessor {
    /** The user of that name (case-insensitive), or null. */
    ConfluenceUser getUserByName(String name);

    List<String> getMemberNamesAsList(Group group);

    Pager<ConfluenceUser> getMembers(Group group);

    /** Names of the user's groups. */
    List<String> getGroupNames(User user);

    List<String> getGroupNamesForUserName(String userName);

    Pager<Group> getGroups(User user);

    List<Group> getGroupsAsList();

    /** Active users that can use Confluence (each counts against the licence). */
    int countLicenseConsumingUsers();

    List<String> getUserNamesWithConfluenceAccess();

    UserPreferences getUserPreferences(User user);
}
