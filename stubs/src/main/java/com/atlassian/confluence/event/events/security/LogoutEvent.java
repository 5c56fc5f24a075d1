// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.security;

import com.atlassian.confluence.event.events.ConfluenceEvent;

import javax.servlet.http.HttpSession;

/** Published when a user logs out, before the session is invalidated. */
public class LogoutEvent extends ConfluenceEvent {
    private final String username;
    private final HttpSession session;

    public LogoutEvent(Object source, String username, HttpSession session) {
        super(source);
        this.username = username;
        this.session = session;
    }

    public String getUsername() {
        return username;
    }

    public HttpSession getSession() {
        return session;
    }
}
