// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user;

/** Users of the host's directory (atlassian-user API). */
public interface UserManager {
    /** The user of that name, or null. */
    User getUser(String username) throws EntityException;

    com.atlassian.user.search.page.Pager<User> getUsers() throws EntityException;

    void removeUser(User user) throws EntityException;
}
