// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.auth;

import java.net.URI;

/** Where the host's login page is. */
public interface LoginUriProvider {
    URI getLoginUri(URI returnUri);
}
