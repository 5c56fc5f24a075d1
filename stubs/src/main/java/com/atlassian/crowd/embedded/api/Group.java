// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.embedded.api;

public interface Group {
    String getName();
}
