// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.stash.internal.event;

import com.atlassian.bitbucket.event.ApplicationEvent;
import com.atlassian.bitbucket.user.ApplicationUser;

/** Published when a user has signed out. */
public class LogoutSuccessEvent extends ApplicationEvent {
    public LogoutSuccessEvent(Object source, ApplicationUser user) {
        super(source, user);
    }
}
