// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.permission;

/** Global and resource permissions, weakest first. */
public enum Permission {
    LICENSED_USER, PROJECT_CREATE, PROJECT_READ, PROJECT_WRITE, PROJECT_ADMIN, ADMIN, SYS_ADMIN
}
