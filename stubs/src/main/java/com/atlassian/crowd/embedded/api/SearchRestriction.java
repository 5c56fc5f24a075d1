// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.embedded.api;

/** A condition on the entities a query returns. */
public interface SearchRestriction {
}
