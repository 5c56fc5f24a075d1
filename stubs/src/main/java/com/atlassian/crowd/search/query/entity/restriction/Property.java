// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity.restriction;

/** A searchable property of users or groups. */
public interface Property<V> {
    String getPropertyName();

    Class<V> getPropertyType();
}
