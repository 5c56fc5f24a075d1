/*
 * Writes the details of a request to the debug log: URI, query string, cookies, headers,
 * parameters, request attributes and, if a session exists, the session id and its attributes. The
 * response argument is never read. Any exception is logged as an error and swallowed, so a call
 * never breaks request handling.
 */
package de.landevex.apps.confluence.ium.util;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPDebugUtil {

  private static final Logger log = LoggerFactory.getLogger(HTTPDebugUtil.class);

  public static void doDebugRequestData(ServletRequest request,
                                        ServletResponse response) {
    try {

      String sessionId = null;
      // This cast throws ClassCastException for a non-HTTP ServletRequest; the catch at the end
      // turns that into an error log entry instead.
      HttpServletRequest httpRequest = (HttpServletRequest) request;

      log.debug("QueryString=" + httpRequest.getRequestURI());

      if (httpRequest.getQueryString() != null)
        log.debug("QueryString=" + httpRequest.getQueryString());

      log.debug("Cookie=" + httpRequest.getRequestURI());
      Cookie cookies[] = httpRequest.getCookies();
      if (cookies != null) {
        for (Cookie vc : cookies) {
          log.debug(vc.getName() + " " + vc.getValue());
        }
      }

      log.debug("Request=" + httpRequest.getRequestURI());
      // getHeaderNames can return null when the container does not allow access to headers, hence
      // the null check.
      Enumeration<String> en = httpRequest.getHeaderNames();
      if (en != null) {
        while (en.hasMoreElements()) {
          String str = en.nextElement();
          log.debug(str + "=" + httpRequest.getHeader(str));
        }
      }

      // The parameter and attribute enumerations are not null-checked; the servlet API returns
      // empty enumerations when there is nothing to list.
      Enumeration pe = httpRequest.getParameterNames();
      while (pe.hasMoreElements()) {
        String str = (String) pe.nextElement();
        log.debug(str + "=" + httpRequest.getParameter(str));
      }

      pe = httpRequest.getAttributeNames();
      while (pe.hasMoreElements()) {
        String str = (String) pe.nextElement();
        log.debug(str + "=" + httpRequest.getAttribute(str));
      }

      // getSession(false) only looks up an existing session, so logging never creates one.
      HttpSession hs = ((HttpServletRequest) request).getSession(false);
      log.debug("SESSION=" + (hs != null ? hs.getId() : null));
      if (hs != null) sessionId = hs.getId();
      Map<String, Object> hsAttributes = new HashMap<>();
      if (hs != null) {
        // Collections.list copies the names into a list first, so the loop does not walk the
        // session's enumeration while reading attributes.
        List<String> attrNames = Collections.list(hs.getAttributeNames());
        for (String attrName : attrNames) {
          Object val = hs.getAttribute(attrName);
          log.debug(attrName + "=" + val);
        }
      }

    } catch (Exception e) {
      log.error("Exception: " + e.getMessage(), e);
    }
  }


}
