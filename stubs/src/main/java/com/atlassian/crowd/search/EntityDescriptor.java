// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.search;

/** What kind of entity a query is about. */
public final class EntityDescriptor {
    public enum Type { USER, GROUP }

    private static final EntityDescriptor USER = new EntityDescriptor(Type.USER);
    private static final EntityDescriptor GROUP = new EntityDescriptor(Type.GROUP);

    private final Type entityType;

    private EntityDescriptor(Type entityType) {
        this.entityType = entityType;
    }

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }

    public Type getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        return entityType.name();
    }
}
