// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;

/** A permission given to a group (or user) globally (space null) or in a space. */
public class SpacePermission {
    public static final String USE_CONFLUENCE_PERMISSION = "USECONFLUENCE";
    public static final String ADMINISTRATE_CONFLUENCE_PERMISSION = "ADMINISTRATECONFLUENCE";
    public static final String SYSTEM_ADMINISTRATOR_PERMISSION = "SYSTEMADMINISTRATOR";

    private final String type;
    private final Space space;
    private final String group;

    public SpacePermission(String type, Space space, String group) {
        this.type = type;
        this.space = space;
        this.group = group;
    }

    public static SpacePermission createGroupSpacePermission(String type, Space space, String group) {
        return new SpacePermission(type, space, group);
    }

    public String getType() {
        return type;
    }

    public Space getSpace() {
        return space;
    }

    public String getGroup() {
        return group;
    }

    public boolean isGroupPermission() {
        return group != null;
    }
}
