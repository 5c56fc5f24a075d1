// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.user;

/** A Jira user. */
public interface ApplicationUser {
    String getKey();

    String getUsername();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();

    Long getId();
}
