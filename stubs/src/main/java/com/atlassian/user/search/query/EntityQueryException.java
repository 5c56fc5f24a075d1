// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.query;

import com.atlassian.user.EntityException;

public class EntityQueryException extends EntityException {
    public EntityQueryException(String message) {
        super(message);
    }
}
