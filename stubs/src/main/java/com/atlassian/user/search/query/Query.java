// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.query;

/** A search for users or groups of the host's directory. */
public interface Query<T> {
}
