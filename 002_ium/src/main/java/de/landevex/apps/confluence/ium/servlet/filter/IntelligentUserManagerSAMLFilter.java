/*
 * Servlet filter that steps in on logins carrying a SAML response, but only while the app license
 * is valid and a SAML IdP is set. It reads the user name from the SAMLResponse parameter. If
 * Confluence doesn't know that user yet, the rest of the chain runs against a buffering wrapper so
 * the SSO step can create the account, which is then moved to disabled. Users in the enabled
 * groups, or outside the disabled groups, pass straight through. Members of disabled groups are
 * handed to the helper service to be enabled, which ends in a redirect, a queue page or the normal
 * chain.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.impl.CurrentUser;
import de.landevex.apps.confluence.ium.saml.SAMLHelper;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerSAMLFilter implements Filter {    
    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerSAMLFilter.class);

    @ComponentImport
    private final UserAccessor userAccessor;  
    @ComponentImport
    private final TemplateRenderer renderer;
    private final IUMHelperService helperService;

    @Inject
    public IntelligentUserManagerSAMLFilter(
            UserAccessor userAccessor,
            IUMHelperService helperService,
            TemplateRenderer renderer
    ) {
        this.userAccessor = userAccessor;
        this.helperService = helperService;
        this.renderer = renderer;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Redirect target after a successful enable; it stays "/" unless the provisioning branch
        // below replaces it with the redirect the chain issued.
        String myRedirLocation = "/";
        if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }
        
        // Only an empty IdP setting counts as SAML being off, and the request then passes on
        // untouched.
        if ("".equals(DAO.getSamlIdp())) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String samlPar = httpRequest.getParameter("SAMLResponse");
        String user = SAMLHelper.getSAMLUserFromSAMLResponse(samlPar);
        if (LOG.isDebugEnabled()) {
            // Only whether a SAML response is present is logged, never its content.
            LOG.debug("SAML Response from SAML IDP present={}", samlPar != null);
            LOG.debug("SAML Response user={}", user);
        }

        // No user could be read, as on an ordinary page load without a SAMLResponse parameter, so
        // no group checks apply.
        if (user == null) {
            chain.doFilter(request, response);
            return;
        }

        ConfluenceUser confluenceUser = userAccessor.getUserByName(user);
        
        if (confluenceUser == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("SAML Response confluenceUser=NULL");
            }
            // The chain runs first against a wrapper that keeps its redirect and body instead of
            // sending them, so the user can be looked up again afterwards.
            LandevexResponseWrapper myWrapper = new LandevexResponseWrapper(httpResponse);
            chain.doFilter(request, myWrapper);
            myRedirLocation = myWrapper.getRedirectLocation();
            confluenceUser = userAccessor.getUserByName(user);        
            if (confluenceUser == null) {
                // the SSO did not create the user: hand on its answer
                if (myRedirLocation.isEmpty()) httpResponse.getOutputStream().write(myWrapper.getCachedContent());
                else httpResponse.sendRedirect(myRedirLocation);
                return;
            }
            // The account was created during the chain call above; it is disabled here before the
            // group checks below decide whether it may be enabled.
            helperService.moveUserToDisabled(confluenceUser);
        }
        
        // Check if user belong to already enable users
        // yes, then use doChain and forward
        if (helperService.isUserInGroups(confluenceUser, DAO.getIUMGroups())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("SAML Response confluenceUser={} belong to IUM Enable groups", confluenceUser.getName());
            }
            chain.doFilter(request, response);
            return;
        }
        
        // Check if user belong to disable groups
        // no, then just use doChain and forward
        if (!helperService.isUserInGroups(confluenceUser, DAO.getIUMGroupsDisabled())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("SAML Response confluenceUser={} NOT belong to IUM Disable groups", confluenceUser.getName());
            }
            chain.doFilter(request, response);
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("SAML Response try to enable user={} that belong to IUM Disable groups", user);
        }
        // A CurrentUser holding a user means the account was enabled; one without a user leads to
        // the queue page with its user count; null leaves the request to the chain.
        CurrentUser currentUser = helperService.enableUserFromGroup(user, httpRequest);
        if (currentUser != null) {
            ConfluenceUser theUser = currentUser.user;
            if (theUser != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("RedirLocation="+myRedirLocation);
                }
                // For a user already known at login this is still "/", the site root; for a
                // just-created user it is the redirect the SSO chain issued.
                httpResponse.sendRedirect(myRedirLocation);
            } else {
                renderQueueVM(currentUser.noOfUsers, httpRequest, httpResponse);
            }
        } else {
            chain.doFilter(request, response);
        }            
    }

    /**
     * Renders the waiting page with the configured duration, the queue size and the IdP address
     * under redirUrl.
     */
    private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("redirUrl", DAO.getSamlIdp());
        // render Velocity template
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());
    }
}
