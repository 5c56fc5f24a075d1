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

    boolean exists(String name);

    Group getGroup(String name);

    void addMembership(Group group, User user);

    void addMembership(String groupName, String userName);

    void removeMembership(Group group, User user);

    boolean hasMembership(Group group, User user);

    /** Groups matching a directory query (group-name terms). */
    com.atlassian.user.search.SearchResult<Group> findGroups(com.atlassian.user.search.query.Query<Group> query)
            throws com.atlassian.user.EntityException;

    com.atlassian.confluence.user.actions.ProfilePictureInfo getUserProfilePicture(User user);

    ConfluenceUser createUser(User user, com.atlassian.user.security.password.Credential credential);

    void removeUser(User user);
}
