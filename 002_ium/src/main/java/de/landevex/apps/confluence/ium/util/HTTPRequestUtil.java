/*
 * Works out a redirect target from the os_destination parameter in the query of the referer
 * header. Both overloads parse the referer as a URL, split its query on '&', take the first
 * parameter starting with os_destination=, decode it as UTF-8, and accept it only when it starts
 * with "/". An accepted value is appended to the base URL from ApplicationProperties. The
 * overloads differ only in what they fall back to when no usable value is found.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.sal.api.ApplicationProperties;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPRequestUtil {

  private static final Logger LOG = LoggerFactory.getLogger(HTTPRequestUtil.class);

  /**
   * Returns baseURL plus the decoded os_destination. Falls back to baseURL when the referer has no
   * query, no such parameter, or a value not starting with "/". Returns baseURL + "/" when there is
   * no referer or parsing throws.
   * Example: base B and a referer query "os_destination=%2Fdisplay%2FX" give B + "/display/X".
   */
  public static String getOSDestination(HttpServletRequest httpRequest, ApplicationProperties applicationProperties) {

    String baseURL = applicationProperties.getBaseUrl();
    // Without a referer, parsing is skipped. The same fallback at the end is reached when the URL
    // constructor or decoding throws, because the catch only logs.
    if (httpRequest.getHeader("referer") != null) {

      try {
        String referer = httpRequest.getHeader("referer");

        URL url = new URL(referer);
        String query = url.getQuery();
        //note: this assumes param values do not have unencoded '&'!
        if (org.apache.commons.lang3.StringUtils.isEmpty(query)) return baseURL;
        String[] params = query.split("&");
        if (LOG.isDebugEnabled()) LOG.debug("query =" + query);
        String osDestination = null;
        for (String param : params) {
          // The startsWith test matches only a parameter named exactly os_destination, and the
          // break means any later duplicate is ignored.
          if (param.startsWith("os_destination=")) {
            osDestination = param.substring("os_destination=".length());
            osDestination = URLDecoder.decode(osDestination, StandardCharsets.UTF_8);
            break;
          }
        }
        if (LOG.isDebugEnabled()) LOG.debug("os_destination =" + osDestination + "sendRedirect =" + baseURL + osDestination);
        // A decoded value such as "display/X" has no leading slash and returns baseURL unchanged;
        // "/display/X" is appended to give baseURL + "/display/X".
        if (osDestination == null || !osDestination.startsWith("/")) return baseURL;
        return  baseURL + osDestination;
      } catch (Exception e) { LOG.error("Exception: " + e.getMessage(), e); }
    }
    return  baseURL + "/";
  }


  /**
   * Same parsing as the overload above, but every fallback returns defaultRedirect: a missing
   * referer, an empty query, a missing or non-slash value, or an exception. defaultRedirect is
   * returned exactly as passed, even if null. Example: a referer query "a=1" gives
   * defaultRedirect, while "os_destination=%2Fx" gives baseURL + "/x".
   */
  public static String getOSDestination(HttpServletRequest httpRequest, ApplicationProperties applicationProperties, String defaultRedirect) {

    String baseURL = applicationProperties.getBaseUrl();
    if (httpRequest.getHeader("referer") != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug((" baseUrl=" + applicationProperties.getBaseUrl()) + " , referer=" + (httpRequest.getHeader("referer") != null ? httpRequest.getHeader("referer") : "N/A") + "defaultRedirect " + defaultRedirect);
      }

      try {
        String referer = httpRequest.getHeader("referer");
        // A relative or malformed referer makes the URL constructor throw MalformedURLException.
        // The catch logs it and control falls through to return defaultRedirect.
        URL url = new URL(referer);
        String query = url.getQuery();
        //note: this assumes param values do not have unencoded '&'!
        if (org.apache.commons.lang3.StringUtils.isEmpty(query)) return defaultRedirect;
        String[] params = query.split("&");
        if (LOG.isDebugEnabled()) LOG.debug("query =" + query);
        String osDestination = null;
        for (String param : params) {
          if (param.startsWith("os_destination=")) {
            osDestination = param.substring("os_destination=".length());
            osDestination = URLDecoder.decode(osDestination, StandardCharsets.UTF_8);
            break;
          }
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("os_destination =" + osDestination);
          LOG.debug("sendRedirect =" + baseURL + osDestination);
        }
        if (osDestination == null || !osDestination.startsWith("/")) return defaultRedirect;
        // On success the prefix is always baseURL, never defaultRedirect.
        return  baseURL + osDestination;
      } catch (Exception e) { LOG.error("Exception: " + e.getMessage(), e); }
    }
    return  defaultRedirect;
  }


}
