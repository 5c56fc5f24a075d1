// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/** No restriction: every entity matches. */
public final class NullRestrictionImpl implements SearchRestriction {
    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }
}
