// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.event;

import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.EventObject;

/** Base of the host's events: the source and the user who caused it. */
public abstract class ApplicationEvent extends EventObject {
    private final ApplicationUser user;

    protected ApplicationEvent(Object source, ApplicationUser user) {
        super(source);
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
