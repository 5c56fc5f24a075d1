// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.event.events.security;

import com.atlassian.confluence.event.events.ConfluenceEvent;

import javax.servlet.http.HttpSession;

/** Published when a user logs out, before the session is invalidated. */
public class LogoutEvent extends ConfluenceEvent {
    private final String username;
    private final HttpSession session;

    private final boolean explicitLogout;

    /** A logout the user asked for. */
    public LogoutEvent(Object source, String username, HttpSession session) {
        this(source, username, session, true);
    }

    /** explicitLogout false: the session ended otherwise (e.g. timed out). */
    public LogoutEvent(Object source, String username, HttpSession session, boolean explicitLogout) {
        super(source);
        this.explicitLogout = explicitLogout;
        this.username = username;
        this.session = session;
    }

    public String getUsername() {
        return username;
    }

    public boolean getExplicitLogout() {
        return explicitLogout;
    }

    public HttpSession getSession() {
        return session;
    }
}
