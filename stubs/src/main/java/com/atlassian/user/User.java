// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user;

public interface User extends Entity, java.security.Principal {
}
