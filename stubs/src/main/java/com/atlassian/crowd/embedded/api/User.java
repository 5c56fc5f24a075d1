// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    boolean isActive();

    String getDisplayName();

    String getEmailAddress();
}
