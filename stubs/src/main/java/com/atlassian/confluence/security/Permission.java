// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security;

public enum Permission {
    VIEW, EDIT, EXPORT, REMOVE, SET_PERMISSIONS, ADMINISTER
}
