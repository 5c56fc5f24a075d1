// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search.query.entity.restriction;

/**
 * Compares by identity in this stub, unlike Crowd, which compares name and type.
 */
public class PropertyImpl<V> implements Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;

    public PropertyImpl(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Class<V> getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
