// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.user;

/** A user whose account was removed (the stand-in keeps none: removed users are gone from cwd_user). */
public final class DeletedUser {
    private DeletedUser() {
    }

    public static boolean isDeletedUser(ConfluenceUser user) {
        return user == null || user.getName() == null;
    }
}
