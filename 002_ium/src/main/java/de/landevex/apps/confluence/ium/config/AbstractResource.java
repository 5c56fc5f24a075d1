package de.landevex.apps.confluence.ium.config;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;

/**
 * Base of the part's REST resources that search the host's users: holds the user and permission
 * services and the context of the request being served.
 */
public abstract class AbstractResource {

    protected final UserAccessor userAccessor;
    protected final SpacePermissionManager spacePermissionManager;

    /** The user the current request runs as (null for anonymous), set by createRequestContext. */
    private final ThreadLocal<ConfluenceUser> requestUser = new ThreadLocal<>();

    protected AbstractResource(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
    }

    /** Binds the signed-in user to the request being served. */
    protected void createRequestContext() {
        requestUser.set(AuthenticatedUserThreadLocal.get());
    }

    protected ConfluenceUser getRequestUser() {
        return requestUser.get();
    }
}
