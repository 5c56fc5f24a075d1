// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user;

public interface User extends Entity, java.security.Principal {
    /** Display name, from the host's user rows. */
    default String getFullName() {
        standin.host.HostUsers.User u = standin.host.HostContext.getComponent(standin.host.Host.class).getUsers().byName(getName());
        return u == null ? getName() : u.displayName;
    }

    /** E-mail address, from the host's user rows. */
    default String getEmail() {
        standin.host.HostUsers.User u = standin.host.HostContext.getComponent(standin.host.Host.class).getUsers().byName(getName());
        return u == null ? null : u.email;
    }
}
