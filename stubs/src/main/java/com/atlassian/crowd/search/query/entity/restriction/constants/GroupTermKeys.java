// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;

public final class GroupTermKeys {
    public static final Property<String> NAME = new PropertyImpl<>("name", String.class);
    public static final Property<Boolean> ACTIVE = new PropertyImpl<>("active", Boolean.class);

    private GroupTermKeys() {
    }
}
