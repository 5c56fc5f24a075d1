/*
 * Intercepts SAML login responses so that users parked in a disabled IUM group get a seat before
 * they are logged in. It acts only when the licence check passes, an IdP or Azure mode is
 * configured in DAO, and the request's SAMLResponse parameter yields a user through SAMLHelper.
 * Users already in DAO.getIUMGroups(), or in no disabled group, pass through. For the rest,
 * IUMHelperService.enableUserFromGroup either grants a seat, after which the browser is sent to
 * the IdP or the SAML consumer, or reports a queue length shown with the queue template.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.saml.SAMLHelper;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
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
public class IntelligentUserManagerSAMLFilter
  implements Filter
{
  private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerSAMLFilter.class);
  /**
   * A granted Azure login arriving at this exact URI, compared without regard to case, goes on
   * down the chain instead of being re-posted to the consumer.
   */
  public static final String SSO_RESOLUTION = "/plugins/servlet/samlsso";

  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final TemplateRenderer renderer;
  @ComponentImport
  private final UserService userService;
  private final IUMHelperService helperService;


  @Inject
  public IntelligentUserManagerSAMLFilter(UserManager userManager, UserService userService, IUMHelperService helperService, TemplateRenderer renderer)
  {
    this.userManager = userManager;
    this.userService = userService;
    this.helperService = helperService;
    this.renderer = renderer;
  }
  
  public void init(FilterConfig filterConfig)
    throws ServletException
  {}
  
  public void destroy() {}
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
      chain.doFilter(request, response);
      return;
    }
    if (log.isDebugEnabled()) {
      HttpServletRequest httpServletRequest = (HttpServletRequest)request;
      log.debug("IntelligentUserManagerSAMLFilter doFilter requestURI =" + (
        httpServletRequest.getRequestURI() != null ? httpServletRequest.getRequestURI() : "N/A") + ", servletPath=" + (
        httpServletRequest.getServletPath() != null ? httpServletRequest.getServletPath() : "N/A") + ", pathInfo=" + (
        httpServletRequest.getPathInfo() != null ? httpServletRequest.getPathInfo() : "N/A") + ", user=" + (
        httpServletRequest.getRemoteUser() != null ? httpServletRequest.getRemoteUser() : "N/A"));
    }
    String user = null;
    // The IdP mode is tested first in every branch below, so when both modes are configured the
    // IdP parser and flow are used.
    boolean isSamlIdp = !"".equals(DAO.getSamlIdp());
    boolean isSamlAzure = "on".equals(DAO.getSamlAzure());
    if (log.isDebugEnabled()) {
      log.debug("isSamlIdp= " + isSamlIdp);
      log.debug("isSamlAzure= " + isSamlAzure);
    }
    if ((!isSamlIdp) && (!isSamlAzure)) {
      chain.doFilter(request, response);
      return;
    }
    // Requests without a SAMLResponse, such as ordinary page loads, are never parsed.
    String samlParameter = request.getParameter("SAMLResponse");
    if ((samlParameter == null) || ("".equals(samlParameter))) {
      chain.doFilter(request, response);
      return;
    }
    HttpServletRequest httpRequest = (HttpServletRequest)request;
    HttpServletResponse httpResponse = (HttpServletResponse)response;
    if (isSamlIdp) {
      user = SAMLHelper.getSAMLUserFromSAMLResponse(samlParameter);
    } else {
      user = SAMLHelper.getSAMLUserFromSAMLAzureResponse(samlParameter);
    }
    if (log.isDebugEnabled()) {
      log.debug("user= " + user);
    }
    // Without a user name there is nothing to enable, so the login continues unchanged.
    if (user == null) {
      chain.doFilter(request, response);
      return;
    }
    ApplicationUser bitbucketUser = this.userService.getUserByName(user);
    CurrentUser currentUser;
    // Order matters here. A user in an active IUM group passes first, and so does a user in no
    // disabled group; only users in a disabled group reach the enable logic below.
    if (this.helperService.isUserInGroups(bitbucketUser, DAO.getIUMGroups())) {
      chain.doFilter(request, response);
      return;
    }
    if (!this.helperService.isUserInGroups(bitbucketUser, DAO.getIUMGroupsDisabled())) {
      chain.doFilter(request, response);
      return;
    }
    if (isSamlIdp) {
      if (bitbucketUser == null) {
        // Let the SAML consumer create the user, then move it straight to the disabled group
        LandevexResponseWrapper myWrapper = new LandevexResponseWrapper(httpResponse);
        RequestDispatcher requestDispatcher = request.getRequestDispatcher("/plugins/servlet/samlconsumer");
        // include runs the SAML consumer inside this request, with the wrapper as its response.
        // Afterwards the account can be looked up by name and moved to a disabled group, and the
        // caller gets a 307 to the configured IdP address instead of the consumer's own reply.
        requestDispatcher.include(request, myWrapper);
        bitbucketUser = this.userService.getUserByName(user);
        this.helperService.moveUserToDisabled(bitbucketUser);
        httpResponse.setStatus(307);
        httpResponse.setHeader("Location", DAO.getSamlIdp());
        httpResponse.getWriter().write("");
      } else {
        // The result is read three ways. Null passes the login through unchanged. A set user field
        // sends a 307 to the IdP. A null user field shows the queue page with noOfUsers.
        currentUser = this.helperService.enableUserFromGroup(user, httpRequest);
        if (currentUser != null) {
          ApplicationUser theUser = currentUser.user;
          if (theUser != null)
          {
            httpResponse.setStatus(307);
            httpResponse.setHeader("Location", DAO.getSamlIdp());
            httpResponse.getWriter().write("");
          } else {
            renderQueueVM(currentUser.noOfUsers, httpRequest, httpResponse);
          }
        } else {
          chain.doFilter(request, response);
        }
      }
    } else if (isSamlAzure) {
      // For Azure, a granted seat continues down the chain at "/plugins/servlet/samlsso"; at any
      // other URI the parameters are re-posted to the SAML consumer. No seat, or a null result,
      // shows the queue page with the count, or with 0 when there is no result.
      currentUser = this.helperService.enableUserFromGroup(user, httpRequest);
      if (currentUser != null && currentUser.user != null) {
        if ("/plugins/servlet/samlsso".equalsIgnoreCase(httpRequest.getRequestURI())) {
          chain.doFilter(request, response);
          return;
        }
        renderRedirectVM(httpRequest, httpResponse);
      } else {
        renderQueueVM(currentUser != null ? currentUser.noOfUsers : 0, httpRequest, httpResponse);
      }
    } else { chain.doFilter(request, response);
    }
  }
  
  /**
   * Fills the queue template with the configured duration, the queue length and the IdP address as
   * redirect target; for example, noOfUsers 3 puts queueSize 3 into the context. The page is
   * written straight to the response, and the chain is not run.
   */
  private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response)
    throws IOException
  {
    Map<String, Object> context = new HashMap();
    context.put("duration", DAO.getDuration());
    context.put("queueSize", noOfUsers);
    context.put("redirUrl", DAO.getSamlIdp());
    response.setContentType("text/html;charset=utf-8");
    this.renderer.render("templates/queue_IUM.vm", context, response.getWriter());
  }
  
  // Renders a page that re-posts the request parameters to the SAML consumer
  private void renderRedirectVM(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // Each parameter goes into the context under its own name with its first value, as
    // getParameter returns it. The full map is also added under "parameters", so the template can
    // reach values that occur more than once.
    Enumeration<String> parameterNames = request.getParameterNames();
    Map<String, Object> context = new HashMap();
    while (parameterNames.hasMoreElements()) {
      String paramName = parameterNames.nextElement();
      context.put(paramName, request.getParameter(paramName));
    }
    context.put("parameters", request.getParameterMap());
    context.put("redirUrl", "/plugins/servlet/samlconsumer");
    response.setContentType("text/html;charset=utf-8");
    this.renderer.render("templates/redirect_IUM.vm", context, response.getWriter());
  }
}
