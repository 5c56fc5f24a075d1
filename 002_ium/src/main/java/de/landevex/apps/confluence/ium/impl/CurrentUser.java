/*
 * Plain holder pairing a Confluence user with a count of users; both fields are public and can be
 * reassigned freely.
 */
package de.landevex.apps.confluence.ium.impl;

import com.atlassian.confluence.user.ConfluenceUser;

public class CurrentUser
{
    public ConfluenceUser user;
    public int noOfUsers;

    public CurrentUser(ConfluenceUser user, int noOfUsers)
    {
        this.user = user;
        this.noOfUsers = noOfUsers;
    }

}
