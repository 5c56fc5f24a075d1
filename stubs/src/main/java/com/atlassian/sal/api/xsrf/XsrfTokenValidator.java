// Stand-in for the host's API (SAL): only the members the plug-ins call.
package com.atlassian.sal.api.xsrf;

/** Checks the XSRF token a form posts. Request-typed members live with the web layer. */
public interface XsrfTokenValidator {
    String getXsrfParameterName();
}
