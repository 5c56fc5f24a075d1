/*
 * Lets pull request create and update calls name reviewers who sit in a disabled IUM group. For a
 * PUT or POST whose URI contains "/pull-requests", the JSON body is read through
 * LandevexRequestWrapper and the reviewer names are taken from its "reviewers" array. Each
 * reviewer found in DAO.getIUMGroupsDisabled() is added to the pull group through IUMHelperService
 * before the chain runs. A finally block then takes those same users out again, so the membership
 * lasts only for this one request.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.auth.AuthenticationService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerPullEditFilter
  implements Filter
{
  private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerPullEditFilter.class);
  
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
  public IntelligentUserManagerPullEditFilter(UserService userService, IUMHelperService helperService, TemplateRenderer renderer, AuthenticationService authenticationService, AuthenticationContext authenticationContext)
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
    if (LOG.isDebugEnabled())
      LOG.debug("IntelligentUserManagerPullEditFilter Request " + req.getRequestURI() + " ,servletPath=" + (req
        .getServletPath() != null ? req.getServletPath() : "NULL"));
    // Only writes can carry reviewers, so GET, DELETE and other methods go on unchanged; the check
    // ignores case, so "post" counts as well.
    if ((!req.getMethod().equalsIgnoreCase("PUT")) && (!req.getMethod().equalsIgnoreCase("POST"))) {
      chain.doFilter(request, response);
      return;
    }
    // The check is a substring match, so any URI with "/pull-requests" anywhere in it qualifies,
    // including nested paths under it.
    if (!req.getRequestURI().contains("/pull-requests")) {
      chain.doFilter(request, response);
      return;
    }
    // The wrapper keeps the body readable for the rest of the chain
    LandevexRequestWrapper ourRequest = new LandevexRequestWrapper(req);
    String jsonPayload = ourRequest.getBody();

    // A null body, or one that does not start with "{" (a JSON array or form data, for instance),
    // is forwarded through the wrapper with no group change.
    if ((jsonPayload != null) && (jsonPayload.startsWith("{")))
    {
      JsonObject jsonObject = new JsonParser().parse(jsonPayload).getAsJsonObject();
      JsonArray theReviewers = jsonObject.getAsJsonArray("reviewers");
      // A missing "reviewers" key gives null from getAsJsonArray; both that and an empty array
      // mean there is nobody to enable.
      if ((theReviewers == null) || (theReviewers.size() == 0)) {
        chain.doFilter(ourRequest, response);
        return;
      }
      List<String> reviewers = new ArrayList();
      // Each entry must have the shape {"user":{"name":"dev1"}}. An entry without it throws inside
      // the try, is logged and skipped, so one bad entry does not stop the others from being read.
      for (JsonElement reviewer : theReviewers) {
        try
        {
          String singleReviewer = reviewer.getAsJsonObject().get("user").getAsJsonObject().get("name")
            .getAsString();
          reviewers.add(singleReviewer);
        } catch (Exception ex) {
          LOG.error("Exception: " + ex.getMessage(), ex);
        }
      }
      // An empty list here means every entry failed to parse, so the request is forwarded with no
      // group changes.
      if (reviewers.size() == 0) {
        chain.doFilter(ourRequest, response);
        return;
      }
      // Disabled reviewers are put into the pull group only while the request is processed
      List<String> reEnabledUsers = new ArrayList();
      try
      {
        // Only reviewers found in a disabled group are recorded in reEnabledUsers, so the finally
        // block removes exactly the users this loop added.
        for (String reviewer : reviewers) {
          ApplicationUser reviewerUser = this.userService.getUserByName(reviewer);
          if (this.helperService.isUserInGroups(reviewerUser, DAO.getIUMGroupsDisabled())) {
            reEnabledUsers.add(reviewer);
            this.helperService.addUserToPullGroup(reviewer);
          }
        }
        // The chain runs inside the try, so the removal below happens whether the rest of the
        // request returns normally or throws.
        chain.doFilter(ourRequest, response);
      }
      finally
      {
        for (String reEnabledUser : reEnabledUsers) {
          this.helperService.removeUserfromPullGroup(reEnabledUser);
        }
      }
    }
    else
    {
      chain.doFilter(ourRequest, response);
    }
  }
}
