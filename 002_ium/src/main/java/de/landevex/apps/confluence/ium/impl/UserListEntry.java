/*
 * Holds a user name together with the date part of a millisecond timestamp, kept as a yyyy-MM-dd
 * string.
 */
package de.landevex.apps.confluence.ium.impl;

import java.sql.Date;
import java.sql.Timestamp;

public class UserListEntry
{
    public String userName;
    public String ts;

    public UserListEntry(String userName, long ts)
    {
        this.userName = userName;
        this.ts = setTs(ts);
    }

    public String getUserName() {
        return userName;
    }

    public void setUser(String userName) {
        this.userName = userName;
    }

    public String getTs() {
        return ts;
    }

    public String setTs(long ts) {
        // The calendar date comes from the JVM default time zone; the string is also returned so
        // the constructor can assign it.
        this.ts = new Date(new Timestamp(ts).getTime()).toLocalDate().toString();
        return this.ts;
    }
}
