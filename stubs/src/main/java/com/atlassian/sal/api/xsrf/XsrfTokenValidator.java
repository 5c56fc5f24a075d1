// Stand-in for the host's API (SAL): only the members the plug-ins call.
package com.atlassian.sal.api.xsrf;

import jakarta.servlet.http.HttpServletRequest;

/** Checks the XSRF token a form posts (jakarta requests: only 002 calls it). */
public interface XsrfTokenValidator {
    /** Whether the request's "atl_token" parameter is the session's token. */
    boolean validateFormEncodedToken(HttpServletRequest request);

    String getXsrfParameterName();
}
