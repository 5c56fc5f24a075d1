// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.user.ApplicationUser;

/** Grant of a global permission to a user or a group. */
public class SetPermissionRequest {
    private final Permission permission;
    private final ApplicationUser user;
    private final String group;

    private SetPermissionRequest(Builder builder) {
        this.permission = builder.permission;
        this.user = builder.user;
        this.group = builder.group;
    }

    public Permission getPermission() {
        return permission;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public String getGroup() {
        return group;
    }

    public static class Builder {
        private Permission permission;
        private ApplicationUser user;
        private String group;

        public Builder globalPermission(Permission permission) {
            this.permission = permission;
            return this;
        }

        public Builder user(ApplicationUser user) {
            this.user = user;
            return this;
        }

        public Builder group(String group) {
            this.group = group;
            return this;
        }

        public SetPermissionRequest build() {
            return new SetPermissionRequest(this);
        }
    }
}
