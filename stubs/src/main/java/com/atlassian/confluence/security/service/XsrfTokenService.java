// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.security.service;

import jakarta.servlet.http.HttpServletRequest;

/** Hands out the session's XSRF token for forms (jakarta requests: only 002 calls it). */
public interface XsrfTokenService {
    String generateValidToken(HttpServletRequest request);
}
