/*
 * Decides for each authenticated request whether the user may go on or must wait in a queue page.
 * Checks run in a fixed order, and the first match ends the request. Unauthenticated, inactive,
 * unlicensed and logout requests pass through, as do users outside the groups from
 * DAO.getIUMGroupsDisabled() and users inside DAO.getIUMGroups(). The remaining users are enabled
 * through the helper service. Configured REST routes and git /scm/ requests get a temporary enable
 * around the chain. Other requests pass through if enabling returns a user, and otherwise get the
 * rendered queue page. The access map and the session tracker are shared state that this filter
 * updates as users are admitted or log out.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.auth.AuthenticationService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.job.access.LandevexAccessMap;
import de.landevex.apps.bitbucket.ium.repository.NavUserRepository;
import de.landevex.apps.bitbucket.ium.rest.RestRoute;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;
import de.landevex.apps.bitbucket.ium.util.Quota;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerCerberosFilter implements Filter {

  private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerCerberosFilter.class);

  /**
   * Request parameter name read by both the redirect and the queue page as the page to return to.
   */
  public static final String ORIGIN = "origin";
  public static final String URI_RESTORE = "secure/restore";
  public static final String URI_DISABLE = "secure/disable";

  public static int REST_MAX_COUNT = 3;

  @ComponentImport
  private final AuthenticationService authenticationService;
  @ComponentImport
  private final AuthenticationContext authenticationContext;
  @ComponentImport
  private final ApplicationProperties applicationProperties;

  @ComponentImport
  private PageBuilderService pageBuilderService;

  @ComponentImport
  private final TemplateRenderer renderer;

  public final NavUserRepository navUserRepository;

  @ComponentImport
  private final NavBuilder navBuilder;

  private final IUMHelperService helperService;

  private final UserSessionTracker userSessionTracker;

  /**
   * Holds user names. A name is removed when its user is admitted, and the temporary REST and
   * clone paths add it back in their finally blocks.
   */
  private final LandevexAccessMap landevexAccessMap;

  @Inject
  public IntelligentUserManagerCerberosFilter(final IUMHelperService helperService,
                                              final NavUserRepository navUserRepository,
                                              final TemplateRenderer renderer,
                                              final PageBuilderService pageBuilderService,
                                              final NavBuilder navBuilder,
                                              final AuthenticationContext authenticationContext,
                                              final AuthenticationService authenticationService,
                                              final ApplicationProperties applicationProperties,
                                              final LandevexAccessMap landevexAccessMap,
                                              final UserSessionTracker userSessionTracker) {
    super();
    this.helperService = helperService;
    this.navUserRepository = navUserRepository;
    this.renderer = renderer;
    this.navBuilder = navBuilder;
    this.authenticationContext = authenticationContext;
    this.authenticationService = authenticationService;
    this.applicationProperties = applicationProperties;
    this.pageBuilderService = pageBuilderService;
    this.userSessionTracker = userSessionTracker;
    this.landevexAccessMap = landevexAccessMap;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {

  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    final HttpServletRequest httpServletRequest = (HttpServletRequest) request;
    final HttpServletResponse httpServletResponse = (HttpServletResponse) response;
    if (LOG.isDebugEnabled())
      LOG.debug("IntelligentUserManagerCerberosFilter doFilter requestURI =" + (httpServletRequest.getRequestURI() != null ? httpServletRequest.getRequestURI() : "N/A") + ", servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "N/A") + ", pathInfo=" + (httpServletRequest.getPathInfo() != null ? httpServletRequest.getPathInfo() : "N/A") + ", user=" + (httpServletRequest.getRemoteUser() != null ? httpServletRequest.getRemoteUser() : "N/A"));
    // The login form post is passed on before the authentication check, since the user is not yet
    // authenticated at that point.
    if ((httpServletRequest.getContextPath() + "/j_atl_security_check").equals(httpServletRequest.getRequestURI())) {
      chain.doFilter(request, response);
      return;
    }
    // For unauthenticated users, disable and restore URIs are sent to the context root and every
    // other URI is passed on unchanged.
    if (!authenticationContext.isAuthenticated()) {
      if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_DISABLE)) {
        if (LOG.isDebugEnabled())
          LOG.debug("Received disable url=secure/disable for unAuthenticated" + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
        httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/");
        return;
      }
      if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_RESTORE)) {
        if (LOG.isDebugEnabled())
          LOG.debug("Received restore url=secure/restore for unAuthenticated" + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
        httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/");
        return;
      }
      if (LOG.isDebugEnabled())
        LOG.debug("Received url=" + httpServletRequest.getRequestURI() + " for unAuthenticated");
      chain.doFilter(request, response);
      return;
    }

    final ApplicationUser user = authenticationContext.getCurrentUser();
    // A missing or inactive user is not managed by this filter.
    if (user == null || !user.isActive()) {
      chain.doFilter(request, response);
      return;
    }

    // Without a valid licence the filter lets every authenticated request through.
    if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
      chain.doFilter(request, response);
      return;
    }

    // On logout the user is dropped from the session tracker before the logout itself runs.
    if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains("j_atl_security_logout")) {
      this.userSessionTracker.safeRemove(user);
      chain.doFilter(request, response);
      return;
    }

    // Only users in the groups returned by DAO.getIUMGroupsDisabled() continue past this point;
    // everyone else goes straight down the chain.
    final String cacheIUMGroupsDisabled = DAO.getIUMGroupsDisabled();
    if (!helperService.isUserInGroups(user, cacheIUMGroupsDisabled)) {
      if (LOG.isDebugEnabled())
        LOG.debug("IntelligentUserManagerCerberosFilter user " + user.getName() + " is not belong to IUM Disable :" + cacheIUMGroupsDisabled + "  ==> forward doFilter ");
      chain.doFilter(request, response);
      return;
    }
    final String cacheIUMEnableGroups = DAO.getIUMGroups();
    // The disable page needs a username parameter, and a missing or empty one sends the user to
    // the root. If the current user already belongs to an enable group, they are redirected away.
    // Otherwise the queue page is rendered using the quota of the named user's group, not of the
    // logged-in user.
    if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_DISABLE)) {
      if (LOG.isDebugEnabled())
        LOG.debug("Received disable url=secure/disable " + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
      final String p_username = request.getParameter("username");
      if (p_username == null || p_username.length() == 0) {
        httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/");
        return;
      }
      if (helperService.isUserInGroups(authenticationContext.getCurrentUser(), cacheIUMEnableGroups)) {
        if (LOG.isDebugEnabled())
          LOG.debug("Redirect to the saved url | referrer | base url " + applicationProperties.getBaseUrl());
        doGlobalRedirect(httpServletRequest, httpServletResponse);
        return;
      }
      if (LOG.isDebugEnabled())
        LOG.debug("Redirect user " + p_username + " to the queue ");
      renderQueueVM(p_username, helperService.getQuotaForGroupOfUsername(p_username), httpServletRequest, httpServletResponse);
      return;
    }

    // Users already in an enable group pass through. A restore request from them is answered with
    // a redirect instead, since there is nothing to restore.
    if (helperService.isUserInGroups(user, cacheIUMEnableGroups)) {
      if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_RESTORE)) {
        if (LOG.isDebugEnabled())
          LOG.debug("Received restore url=secure/restore  " + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
        doGlobalRedirect(httpServletRequest, httpServletResponse);
        return;
      }
      if (LOG.isDebugEnabled())
        LOG.debug("IntelligentUserManagerCerberosFilter user " + user.getName() + " belong to IUM Enable :" + cacheIUMEnableGroups + "  ==> forward doFilter ");
      chain.doFilter(request, response);
      return;
    }

    // Requests matching a configured REST route get a temporary enable (third argument true) for
    // the length of the chain call. The finally block puts the name back into the access map
    // whether the chain succeeded or threw. The authentication is then cleared for this request.
    if (shouldInterceptRestRequest(httpServletRequest)) {
      try {
        if (LOG.isDebugEnabled())
          LOG.debug("TemporaryLicense=" + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
        helperService.enableUserFromGroup(user, httpServletRequest, true);
        landevexAccessMap.remove(user.getName());
        httpServletRequest.getSession().setAttribute("IUMUSER", user.getName());
        chain.doFilter(request, response);
      } catch (final Exception ex) {
        LOG.error("Exception: " + ex.getMessage(), ex);
        // A 500 can only be sent while the response is uncommitted; after that the error is just
        // logged.
        if (!httpServletResponse.isCommitted())
          httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } finally {
        landevexAccessMap.add(user.getName());
      }
      this.authenticationService.clear();
      return;
    }

    // Any URI containing /rest/ ends up here and passes without enabling, which makes the narrower
    // /rest/IUM and gadget patterns part of the same test. Because this runs after
    // shouldInterceptRestRequest, configured routes are matched first.
    if (httpServletRequest.getRequestURI() != null &&
        (httpServletRequest.getRequestURI().contains("/rest/IUM/latest/apps") ||
            httpServletRequest.getRequestURI().contains("/rest/IUM/latest/check") ||
            httpServletRequest.getRequestURI().contains("/rest/IUM/latest/retry") ||
            httpServletRequest.getRequestURI().contains("/rest/") ||
            httpServletRequest.getRequestURI().contains("/rest/gadget/1.0/login"))) {
      if (LOG.isDebugEnabled())
        LOG.debug("WatchedRestRequest=" + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
      chain.doFilter(request, response);
      return;
    }

    // git pull/push scm/~....
    if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().startsWith(httpServletRequest.getContextPath() + "/scm/")) {
      if (LOG.isDebugEnabled())
        LOG.debug("Clone Request " + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
      try {
        helperService.enableUserFromGroup(user, httpServletRequest, true);
        landevexAccessMap.remove(user.getName());
        httpServletRequest.getSession().setAttribute("IUMUSER", user.getName());
        chain.doFilter(request, response);
      } catch (final Exception ex) {
        LOG.error("Exception: " + ex.getMessage(), ex);
        if (!httpServletResponse.isCommitted())
          httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      } finally {
        landevexAccessMap.add(user.getName());
      }
      return;
    }


    if (LOG.isDebugEnabled())
      LOG.debug("For user[" + user.getName() + "] try to enable route=" + httpServletRequest.getRequestURI());
    // A non-permanent enable attempt (third argument false). A CurrentUser with a non-null user
    // means a seat was granted, and a null result or null user means the user must queue.
    final CurrentUser currentUser = helperService.enableUserFromGroup(user, httpServletRequest, false);
    if (currentUser != null && currentUser.user != null) {
      landevexAccessMap.remove(user.getName());
      httpServletRequest.getSession().setAttribute("IUMUSER", user.getName());
      // A POST to restore after a successful enable is answered with a redirect to where the user
      // came from. Any other method or URI continues down the chain.
      if (httpServletRequest.getRequestURI() != null && httpServletRequest.getRequestURI().contains(URI_RESTORE) && httpServletRequest.getMethod().equalsIgnoreCase("POST")) {
        if (LOG.isDebugEnabled())
          LOG.debug("Received secure/restore " + httpServletRequest.getRequestURI() + " ,servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "NULL"));
        doGlobalRedirect(httpServletRequest, httpServletResponse);
      } else {
        chain.doFilter(httpServletRequest, response);
      }
      return;
    }

    // Queue fallback. When the helper returned nothing, the queue size shown is 0.
    renderQueueVM(user.getName(), currentUser != null ? currentUser.noOfUsers : 0, httpServletRequest, httpServletResponse);
  }

  /**
   * Chooses the redirect target in order: the origin parameter if it points to this server, then
   * the referer, then the context root. The referer is used only when it is local, the current URI
   * is a disable or restore page, and the referer is not one of those pages itself. This stops the
   * user being bounced back to the same page.
   */
  private void doGlobalRedirect(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse) throws IOException {
    // first use that origin / referrer
    final String origin = httpServletRequest.getParameter(ORIGIN);
    if (origin != null && origin.length() > 0 && isLocalUrl(httpServletRequest, origin)) {
      if (LOG.isDebugEnabled())
        LOG.debug("doGlobalRedirect  ==> " + origin);
      httpServletResponse.sendRedirect(origin);
      return;
    }

    if (LOG.isDebugEnabled())
      LOG.debug("IntelligentUserManagerCerberosFilter doGlobalRedirect requestURI =" + (httpServletRequest.getRequestURI() != null ? httpServletRequest.getRequestURI() : "N/A") + ", servletPath=" + (httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "N/A") + ", pathInfo=" + (httpServletRequest.getPathInfo() != null ? httpServletRequest.getPathInfo() : "N/A") + ", referer=" + (httpServletRequest.getHeader("referer") != null ? httpServletRequest.getHeader("referer") : "N/A") + ", user=" + (httpServletRequest.getRemoteUser() != null ? httpServletRequest.getRemoteUser() : "N/A"));
    final String referrer = httpServletRequest.getHeader("referer");
    if (referrer != null && referrer.length() > 0 && isLocalUrl(httpServletRequest, referrer)
        && httpServletRequest.getRequestURI() != null && (httpServletRequest.getRequestURI().contains(URI_DISABLE) || httpServletRequest.getRequestURI().contains(URI_RESTORE))
        && (!referrer.contains(URI_DISABLE) && !referrer.contains(URI_RESTORE))
    ) {
      httpServletResponse.sendRedirect(referrer);
      return;
    }

    if (LOG.isDebugEnabled())
      LOG.debug("doGlobalRedirect  ==> /");
    httpServletResponse.sendRedirect(httpServletRequest.getContextPath() + "/");
  }

  /**
   * Turns a quota into a queue size and a free-slot count for the full renderer.
   */
  private void renderQueueVM(final String username, final Quota quota, HttpServletRequest request, HttpServletResponse response) throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("quota= " + quota);
    renderQueueVM(username, quota.getQueueSizes(), quota.getFreeSlots(), request, response);
  }

  /**
   * Passes -1 free slots, which leaves freeSlots out of the template context because only positive
   * values are added.
   */
  private void renderQueueVM(final String username, final int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException {
    renderQueueVM(username, noOfUsers, -1, request, response);
  }

  /**
   * Works out the return target and renders templates/queue_IUM.vm. A non-local origin parameter
   * is discarded. The referer is then used only if it is local and is neither the disable page nor
   * /login.jsp. The origin is stored in the context even when it stays null.
   */
  private void renderQueueVM(final String username, final int noOfUsers, int freeSlots, HttpServletRequest request, HttpServletResponse response) throws IOException {
    applicationProperties.getBaseUrl();
    // first use that origin / referrer
    String origin = request.getParameter(ORIGIN);
    if (origin != null && origin.length() > 0 && !isLocalUrl(request, origin))
      origin = null;
    if (origin == null || origin.length() == 0) {
      final String referrer = request.getHeader("referer");
      if (referrer != null && !referrer.contains(URI_DISABLE) && !referrer.contains("/login.jsp") && isLocalUrl(request, referrer)) {
        if (LOG.isDebugEnabled())
          LOG.debug("Retrive referrer from request: " + referrer + " update latest ref");
        origin = referrer;
      }
    }

    final Map<String, Object> context = new HashMap<>();
    context.put(ORIGIN, origin);
    context.put("applicationProperties", applicationProperties);
    context.put("redirUrl", applicationProperties.getBaseUrl());
    context.put("baseurl", applicationProperties.getBaseUrl());
    context.put("duration", DAO.getDuration());
    context.put("urlLogo", DAO.getUrlLogo());
    context.put("queueMessage", DAO.getQueueMessage());
    context.put("username", request.getRemoteUser());
    context.put("queueSize", noOfUsers);
    // Zero or negative free slots are left out of the context, so the template sees the key only
    // when slots exist.
    if (freeSlots > 0)
      context.put("freeSlots", freeSlots);
    response.setContentType("text/html;charset=utf-8");
    pageBuilderService.assembler().resources().requireWebResource("de.landevex.apps.bitbucket.ium.IUMForBitbucket:IUM-Check-resources");
    pageBuilderService.assembler().resources().requireWebResource("de.landevex.apps.bitbucket.ium.IUMForBitbucket:IUM-resources");
    // The required web resources are written as HTML tags to the same writer before the template,
    // so the tags come ahead of the queue markup.
    pageBuilderService.assembler().assembled().drainIncludedResources().writeHtmlTags(response.getWriter(), UrlMode.RELATIVE);
    renderer.render("templates/queue_IUM.vm", context, response.getWriter());
  }


  /**
   * Treats a URL as local when it has no scheme and no authority (for example /projects/X), or
   * when it is http or https with a host matching the request's server name or the base URL's
   * host, ignoring case. //other.example/x has an authority, so its host is compared. mailto:x is
   * rejected by its scheme. Unparsable input returns false.
   */
  private boolean isLocalUrl(final HttpServletRequest request, final String url) {
    if (url == null || url.isEmpty()) return false;
    try {
      final URI uri = new URI(url);
      if (uri.getScheme() == null && uri.getRawAuthority() == null) return true;
      if (uri.getScheme() != null && !"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
        return false;
      final String host = uri.getHost();
      if (host == null) return false;
      if (host.equalsIgnoreCase(request.getServerName())) return true;
      final String baseUrl = applicationProperties.getBaseUrl();
      final String baseHost = baseUrl != null ? new URI(baseUrl).getHost() : null;
      return host.equalsIgnoreCase(baseHost);
    } catch (final URISyntaxException e) {
      return false;
    }
  }

  /**
   * Returns false when no REST routes are registered. Otherwise it returns true when the request
   * URI contains any registered route as a plain substring, so a route such as /rest/foo also
   * matches /rest/foo/bar.
   */
  private boolean shouldInterceptRestRequest(final HttpServletRequest request) {
    if (RestRoute.getInstance().isEmpty()) return false;
    request.getHeader("referer");
    String path = request.getRequestURI();
    final boolean contain = Arrays.stream(RestRoute.getInstance().getAllRestRoutes()).anyMatch(s -> path.indexOf(s) != -1);
    return contain;
  }

  /**
   * Writes the query string, cookie names, headers, parameters and attribute names to the warn
   * log. Any exception during this is logged as an error, so the method itself never throws.
   */
  private void doWarnRequestData(ServletRequest request, ServletResponse response) {
    try {
      final HttpServletRequest httpRequest = (HttpServletRequest) request;
      if (httpRequest.getQueryString() != null)
        LOG.warn("QueryString=" + httpRequest.getQueryString());
      final Cookie[] cookies = httpRequest.getCookies();
      for (Cookie cookie : cookies) {
        LOG.warn(cookie.getName());
      }
      final Enumeration<String> headerNames = httpRequest.getHeaderNames();
      if (headerNames != null) {
        while (headerNames.hasMoreElements()) {
          String headerName = headerNames.nextElement();
          LOG.warn(headerName + "=" + httpRequest.getHeader(headerName));
        }
      }
      String parameterName;
      final Enumeration parameterNames = httpRequest.getParameterNames();
      while (parameterNames.hasMoreElements()) {
        parameterName = (String) parameterNames.nextElement();
        LOG.warn(parameterName + "=" + httpRequest.getParameter(parameterName));
      }
      String attributeName;
      final Enumeration attributeNames = httpRequest.getAttributeNames();
      while (attributeNames.hasMoreElements()) {
        attributeName = (String) attributeNames.nextElement();
        LOG.warn(attributeName + "=" + httpRequest.getParameter(attributeName));
      }
    } catch (final Exception e) {
      LOG.error("Exception: " + e.getMessage(), e);
    }
  }
}
