/*
 * Reroutes one REST call for logged-in, active users while the app's licence check passes. A JSON
 * request to a project's "permissions/users/none" endpoint gets a redirect to the general users
 * endpoint, with the query string kept. Anonymous or inactive users, an invalid licence, requests
 * without a JSON content type and every other URI go through the chain unchanged.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerRestHackFilter
  implements Filter
{
  private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerRestHackFilter.class);
  /**
   * "[\\S]+" matches any run of non-space characters, slashes included, so the version and project
   * segments may themselves span several path parts. String.matches needs the whole URI to match,
   * so anything after "none" stops the match.
   */
  private static final String PATTERN_PERMISSION = "/rest/api/[\\S]+/projects/([\\S]+)/permissions/users/none";
  private static final String REST_API_USERS = "/rest/api/1.0/users";
  
  @ComponentImport
  private final AuthenticationContext authenticationContext;
  
  public IntelligentUserManagerRestHackFilter(AuthenticationContext authenticationContext)
  {
    this.authenticationContext = authenticationContext;
  }
  
  public void init(FilterConfig filterConfig)
    throws ServletException
  {}
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest httpServletRequest = (HttpServletRequest)request;
    HttpServletResponse httpServletResponse = (HttpServletResponse)response;
    if (LOG.isDebugEnabled()) {
      LOG.debug("IntelligentUserManagerRestHackFilter doFilter requestURI =" + (
        httpServletRequest.getRequestURI() != null ? httpServletRequest.getRequestURI() : "N/A") + ", servletPath=" + (
        httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "N/A") + ", pathInfo=" + (
        httpServletRequest.getPathInfo() != null ? httpServletRequest.getPathInfo() : "N/A") + ", user=" + (
        httpServletRequest.getRemoteUser() != null ? httpServletRequest.getRemoteUser() : "N/A"));
    }
    ApplicationUser user = this.authenticationContext.getCurrentUser();
    // With no current user, or an inactive one, nothing is changed for this request.
    if ((user == null) || (!user.isActive()))
    {
      chain.doFilter(request, response);
      return;
    }
    // The licence is checked only after the user test, so anonymous requests never reach it.
    if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
      chain.doFilter(request, response);
      return;
    }
    // The content type is tested by substring, so "application/json;charset=UTF-8" also qualifies;
    // requests without a content type are never redirected.
    if ((httpServletRequest.getRequestURI() != null) && (httpServletRequest.getContentType() != null) && 
      (httpServletRequest.getContentType().contains("application/json"))) {
      String requestURI = httpServletRequest.getRequestURI();
      // Project permission lookups for users without permission are answered by the general users endpoint
      if (requestURI.matches("/rest/api/[\\S]+/projects/([\\S]+)/permissions/users/none"))
      {
        String queryString = httpServletRequest.getQueryString();
        // Example: "/rest/api/1.0/projects/ABC/permissions/users/none" with query "filter=de" is
        // redirected to "/rest/api/1.0/users?filter=de". The target version is fixed at 1.0
        // whatever version the request used. sendRedirect commits the response, so the return
        // keeps the chain from running afterwards.
        httpServletResponse.sendRedirect("/rest/api/1.0/users" + (queryString != null ? "?" + queryString : ""));
        return;
      }
    }
    chain.doFilter(request, response);
  }
  
  public void destroy() {}
}
