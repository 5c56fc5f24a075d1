// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Secure administrator sessions; the stand-in grants them to any signed-in admin. */
public interface WebSudoManager {
    boolean canExecuteRequest(HttpServletRequest request);

    void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response);

    void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException;

    /** jakarta forms (002_ium). */
    boolean canExecuteRequest(jakarta.servlet.http.HttpServletRequest request);

    void enforceWebSudoProtection(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response);

    void willExecuteWebSudoRequest(jakarta.servlet.http.HttpServletRequest request) throws WebSudoSessionException;
}
