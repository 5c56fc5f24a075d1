// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

/** A user as the host creates it: name, display name, e-mail; the key is the lower-case name. */
public class ConfluenceUserImpl implements ConfluenceUser {
    private final String name;
    private final String fullName;
    private final String email;

    public ConfluenceUserImpl(String name, String fullName, String email) {
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    public String getName() {
        return name;
    }



    @Override
    public String getFullName() {
        return fullName != null ? fullName : ConfluenceUser.super.getFullName();
    }

    @Override
    public String getEmail() {
        return email != null ? email : ConfluenceUser.super.getEmail();
    }

    public UserKey getKey() {
        return new UserKey(name.toLowerCase());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfluenceUser u && name.equalsIgnoreCase(u.getName());
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode();
    }
}
