// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.spaces;

public class Space {
    private String key;
    private String name;

    public Space() {
    }

    public Space(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    private final java.util.List<com.atlassian.confluence.security.SpacePermission> permissions = new java.util.concurrent.CopyOnWriteArrayList<>();

    public String getDisplayTitle() {
        return name == null ? key : name;
    }

    /** The permissions granted in this space. */
    public java.util.List<com.atlassian.confluence.security.SpacePermission> getPermissions() {
        return permissions;
    }

    public void addPermission(com.atlassian.confluence.security.SpacePermission permission) {
        permissions.add(permission);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
