/*
 * Marks user activity with the session tracker after each request has been served, leaving out
 * background calls. The request goes down the filter chain first. Only then is its URI checked
 * and, if it qualifies, handed to the tracker with the response. Errors raised while checking or
 * recording are logged and not rethrown.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.bitbucket.ium.repository.NavUserRepository;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.IOException;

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
public class AccessLogFilter implements Filter {

  private static final Logger LOG = LoggerFactory.getLogger(AccessLogFilter.class);

  @ComponentImport
  private final AuthenticationContext authenticationContext;

  public final NavUserRepository navUserRepository;

  private final IUMHelperService helperService;

  /**
   * The same tracker is injected into the admission filter, which removes a user from it on
   * logout, so both filters act on shared session state.
   */
  private final UserSessionTracker userSessionTracker;

  @Inject
  public AccessLogFilter(final AuthenticationContext authenticationContext,
                         final NavUserRepository navUserRepository,
                         final IUMHelperService helperService,
                         final UserSessionTracker userSessionTracker) {
    super();
    this.authenticationContext = authenticationContext;
    this.navUserRepository = navUserRepository;
    this.helperService = helperService;
    this.userSessionTracker = userSessionTracker;
  }


  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    AccessLogFilter.LOG.info("AccessLogFilter initialized.");
  }

  @Override
  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    final HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
    final HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

    // The chain runs before any bookkeeping, so the tracking below happens after the request has
    // already been handled downstream.
    filterChain.doFilter(httpServletRequest, httpServletResponse);

    try {
      final String requestURI = httpServletRequest.getRequestURI();
      // A request without a URI is never recorded.
      if (requestURI == null) return;
      // In the check below, a URI is recorded when it contains /rest/oidc/ or /rest/quickreload/,
      // or when it contains none of /rest/, /synchrony/heartbeat and /json/start. For example
      // /projects/X is recorded and /rest/api/1.0/users is not.
      if (LOG.isDebugEnabled())
        LOG.debug("AccessLogFilter requestURI=" + requestURI);

      // background REST/heartbeat calls are not counted as user interaction
      if (requestURI.contains("/rest/oidc/") || requestURI.contains("/rest/quickreload/") ||
          !(requestURI.contains("/rest/") || requestURI.contains("/synchrony/heartbeat") ||
              requestURI.contains("/json/start")))
        this.userSessionTracker.recordInteraction(httpServletRequest, httpServletResponse);
    } catch (final Exception e) {
      // The response has already gone through the chain, so a tracking failure is only logged and
      // the request still completes.
      LOG.error("Exception: " + e.getMessage(), e);
    }
  }

  @Override
  public void destroy() {

  }
}
