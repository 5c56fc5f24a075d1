/*
 * Gives the same temporary pull group membership to the form-based pull request create call. It
 * applies to a POST whose whole query string is "create" and whose "reviewers" parameter lists
 * names separated by "|!|". Each named user found in DAO.getIUMGroupsDisabled() is added to the
 * pull group through IUMHelperService before the chain runs, then removed in a finally block after
 * it. Any other method or query string, and a missing or empty reviewers parameter, passes through
 * unchanged.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.auth.AuthenticationService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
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
public class IntelligentUserManagerPullFilter
  implements Filter
{
  private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerPullFilter.class);
  
  @ComponentImport
  private final UserService userService;
  
  @ComponentImport
  private final AuthenticationService authenticationService;
  
  @ComponentImport
  private final TemplateRenderer renderer;
  
  @ComponentImport
  private final AuthenticationContext authenticationContext;
  
  private final IUMHelperService helperService;
  
  @Inject
  public IntelligentUserManagerPullFilter(UserService userService, IUMHelperService helperService, TemplateRenderer renderer, AuthenticationService authenticationService, AuthenticationContext authenticationContext)
  {
    this.userService = userService;
    this.helperService = helperService;
    this.renderer = renderer;
    this.authenticationService = authenticationService;
    this.authenticationContext = authenticationContext;
  }
  
  public void init(FilterConfig filterConfig)
    throws ServletException
  {}
  
  public void destroy() {}
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse resp = (HttpServletResponse)response;
    this.authenticationContext.getCurrentUser();

    if (log.isDebugEnabled()) {
      log.debug("IntelligentUserManagerPullFilter Request " + req.getRequestURI() + " ,servletPath=" + (req
        .getServletPath() != null ? req.getServletPath() : "NULL"));
    }
    // getQueryString returns the raw text after "?". So "create" matches, but "create&x=1" or
    // "create=" do not, and those requests go on unchanged.
    String thePar = req.getQueryString();
    if (!req.getMethod().equalsIgnoreCase("POST")) {
      chain.doFilter(request, response);
      return;
    }
    String firstPart = "create";

    if (!firstPart.equals(thePar)) {
      chain.doFilter(request, response);
      return;
    }
    String theUsers = req.getParameter("reviewers");
    if ((theUsers == null) || ("".equals(theUsers))) {
      chain.doFilter(request, response);
      return;
    }
    // Reviewer names are separated by "|!|"
    String[] reviewers = theUsers.split("\\|\\!\\|");
    // A value made only of separators, such as "|!|", splits to an empty array because split drops
    // trailing empty strings; that case falls to the else branch below.
    if (reviewers.length > 0)
    {
      // Disabled reviewers are put into the pull group only while the request is processed
      List<String> reEnabledUsers = new ArrayList();
      try
      {
        // Names are looked up one by one. Only users in a disabled group are recorded and added,
        // so the finally block removes exactly the users added here, even if the chain throws.
        for (String reviewer : reviewers) {
          ApplicationUser reviewerUser = this.userService.getUserByName(reviewer);
          if (this.helperService.isUserInGroups(reviewerUser, DAO.getIUMGroupsDisabled()))
          {
            if (log.isDebugEnabled()) {
              log.debug("PullFilter addUserToPullGroup=" + reviewerUser);
            }
            reEnabledUsers.add(reviewer);
            this.helperService.addUserToPullGroup(reviewer);
          }
        }
        chain.doFilter(request, response);
      }
      finally
      {
        for (String reEnabledUser : reEnabledUsers) {
          if (log.isDebugEnabled()) {
            log.debug("PullFilter removeUserfromPullGroup=" + reEnabledUser);
          }
          this.helperService.removeUserfromPullGroup(reEnabledUser);
        }
      }
    } else {
      // With no reviewer names the chain is not run. The client gets a 307 with an empty body; 307
      // tells it to repeat the same method and body. Location carries only the path, because
      // getRequestURI leaves out the query string.
      resp.setContentType("application/json");
      resp.setCharacterEncoding("UTF-8");
      resp.setStatus(307);
      resp.setHeader("Location", req.getRequestURI());
      resp.getWriter().write("");
    }
  }
}
