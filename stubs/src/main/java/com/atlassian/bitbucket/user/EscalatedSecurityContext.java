// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.util.Operation;

public interface EscalatedSecurityContext {
    EscalatedSecurityContext withPermission(Permission permission);

    <T, E extends Throwable> T call(Operation<T, E> operation) throws E;

    /** Keeps the added permissions for the rest of the current request. */
    void applyToRequest();
}
