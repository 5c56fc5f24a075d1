// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;

/** A permission given to a group (or user) globally (space null) or in a space. */
public class SpacePermission {
    public static final String USE_CONFLUENCE_PERMISSION = "USECONFLUENCE";
    public static final String ADMINISTRATE_CONFLUENCE_PERMISSION = "ADMINISTRATECONFLUENCE";
    public static final String SYSTEM_ADMINISTRATOR_PERMISSION = "SYSTEMADMINISTRATOR";

    public static final String VIEWSPACE_PERMISSION = "VIEWSPACE";
    public static final String COMMENT_PERMISSION = "COMMENT";
    public static final String CREATEEDIT_PAGE_PERMISSION = "EDITSPACE";
    /** Permissions that let a user work in a space. */
    public static final java.util.Set<String> GENERIC_SPACE_PERMISSIONS = java.util.Set.of(VIEWSPACE_PERMISSION, COMMENT_PERMISSION,
            CREATEEDIT_PAGE_PERMISSION, "EDITBLOG", "CREATEATTACHMENT", "REMOVEOWNCONTENT");
    /** Permissions a read-only user keeps. */
    public static final java.util.Set<String> READ_ONLY_SPACE_PERMISSIONS = java.util.Set.of(VIEWSPACE_PERMISSION);
    /** All space permission types. */
    public static final java.util.Set<String> PERMISSION_TYPES = java.util.Set.of(VIEWSPACE_PERMISSION, COMMENT_PERMISSION,
            CREATEEDIT_PAGE_PERMISSION, "EDITBLOG", "CREATEATTACHMENT", "REMOVEOWNCONTENT", "REMOVEPAGE", "REMOVECOMMENT",
            "REMOVEBLOG", "REMOVEATTACHMENT", "REMOVEMAIL", "EXPORTSPACE", "SETSPACEPERMISSIONS", "SETPAGEPERMISSIONS");

    private com.atlassian.confluence.user.ConfluenceUser userSubject;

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

    /** A permission given to one user in a space. */
    public static SpacePermission createUserSpacePermission(String type, Space space, com.atlassian.confluence.user.ConfluenceUser user) {
        SpacePermission p = new SpacePermission(type, space, null);
        p.userSubject = user;
        return p;
    }

    /** The user the permission is given to (null for a group permission). */
    public com.atlassian.confluence.user.ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public boolean isGroupPermission() {
        return group != null;
    }
}
