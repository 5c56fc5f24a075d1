/*
 * Servlet filter that identifies a user from a Kerberos/SPNEGO Negotiate header and then applies
 * the group-based seat logic. When the license check passes, every request first has its login
 * destination parameter saved into an ium_last_page cookie. Requests that already carry a session
 * principal, lack any of the four Kerberos settings, or carry no Negotiate header go straight down
 * the chain. Otherwise the token is authenticated, the realm is stripped from the returned name,
 * the Confluence user is looked up, and processIUMRedirect decides between continuing the chain
 * and rendering the queue page.
 */
package de.landevex.apps.confluence.ium.krb;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.impl.CurrentUser;
import de.landevex.apps.confluence.ium.util.HTTPDebugUtil;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerKbrFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerKbrFilter.class);

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final TemplateRenderer renderer;

    @ComponentImport
    private final ApplicationProperties applicationProperties;

    private final IUMHelperService helperService;

    public IntelligentUserManagerKbrFilter(UserManager userManager,
                                           UserAccessor userAccessor,
                                           TemplateRenderer renderer,
                                           ApplicationProperties applicationProperties,
                                           IUMHelperService helperService) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.helperService = helperService;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // An invalid license skips everything below, including the destination cookie, and passes
        // the request on unchanged.
        if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }

        // The casts assume an HTTP container; a non-HTTP request would fail here with
        // ClassCastException.
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        // Store the intended destination URL in the "ium_last_page" cookie.
        {
            String uri = httpServletRequest.getRequestURI();
            if (uri != null) {
                String dest = null;
                // Each login entry point names its return target differently: external-login tries
                // os_destination and then authDest, the login pages use only os_destination, and
                // the SAML servlet tries redirectTo and then os_destination. Any other URI leaves
                // dest null, and no cookie is set.
                if (uri.contains("/plugins/servlet/external-login")) {
                    dest = httpServletRequest.getParameter("os_destination");
                    if (dest == null) dest = httpServletRequest.getParameter("authDest");
                } else if (uri.contains("/login.action") || uri.contains("/login.jsp")) {
                    dest = httpServletRequest.getParameter("os_destination");
                } else if (uri.contains("/plugins/servlet/samlsso")) {
                    dest = httpServletRequest.getParameter("redirectTo");
                    if (dest == null) dest = httpServletRequest.getParameter("os_destination");
                }
                if (dest != null && !dest.isEmpty()) {
                    // The value is URL-encoded so reserved characters survive in the cookie, e.g.
                    // /display/X?a=1 becomes %2Fdisplay%2FX%3Fa%3D1; the cookie covers the whole
                    // site for 1800 seconds (30 minutes) and is hidden from scripts.
                    Cookie c = new Cookie("ium_last_page", URLEncoder.encode(dest, "UTF-8"));
                    c.setPath("/");
                    c.setMaxAge(1800);
                    c.setHttpOnly(true);
                    httpServletResponse.addCookie(c);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("IUM KBR: captured destination={} from uri={}", dest, uri);
                    }
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.info("IntelligentUserManagerKbrFilter doFilter " + httpServletRequest.getRequestURI());
        }

        // getSession() without an argument creates a session when none exists, so this never fails
        // for lack of a session; for a fresh session the principal is simply null.
        Principal principal = getLoggedInPrincipalFromRequest(httpServletRequest);
        if (LOG.isDebugEnabled()) {
            if (principal == null) {
                LOG.debug("Session found; BUT it has no Principal in it");
            } else {
                LOG.debug("Session found; '" + principal.getName() + "' is present");
            }
        }

        // A request whose session already holds an authenticated principal skips Kerberos
        // entirely.
        if (principal != null) {
            chain.doFilter(request, response);
            return;
        }

        // All four Kerberos settings must be non-empty, or the request continues untouched. Only
        // the account and password are passed to the authenticator in this class; realm and KDC
        // are only tested here.
        if (StringUtils.isEmpty(DAO.getKbrComputerAccount()) ||
                StringUtils.isEmpty(DAO.getKbrComputerPassword()) ||
                StringUtils.isEmpty(DAO.getKbrRealm()) ||
                StringUtils.isEmpty(DAO.getKbrKDC())) {
            chain.doFilter(request, response);
            return;
        }

        String authHeader = httpServletRequest.getHeader("Authorization");
        if (authHeader == null || authHeader.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No Negotiate Authorization header present.");
            }
            chain.doFilter(request, response);
            return;
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Authorization header found");
            }
            // The prefix match is case-sensitive; any other scheme, such as Basic, is passed on
            // untouched.
            if (authHeader.startsWith("Negotiate")) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("SPNEGO/Kerberos token detected.");
                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No Negotiate Authorization header present.");
                }
                chain.doFilter(request, response);
                return;
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.info("IntelligentUserManagerKbrFilter doFilter debug request");
            HTTPDebugUtil.doDebugRequestData(request, response);
        }

        // Run the Kerberos authentication with the system classloader as
        // thread context classloader, restoring the original one afterwards.
        ClassLoader originalCl = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
            KerberosAuthenticator authenticator;
            String userName;
            String user;
            ConfluenceUser confluenceUser;
            try {
                // A new authenticator is built for each request from the stored computer account
                // and password. Any exception from construction, authentication, splitting or
                // lookup falls into the catch below.
                authenticator = new KerberosAuthenticator(
                        DAO.getKbrComputerAccount(),
                        DAO.getKbrComputerPassword()
                );
                if (LOG.isDebugEnabled()) {
                    LOG.debug("authenticator = " + authenticator.toString());
                }
                userName = authenticator.authenticate(authHeader);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("authenticate KERBEROS_USER={}", userName);
                }

                user = userName.split("@")[0];
                if (LOG.isDebugEnabled()) {
                    LOG.debug("userName={}", user);
                }
                // May be null when no account has that name; the null is still handed to
                // processIUMRedirect and its group checks.
                confluenceUser = userAccessor.getUserByName(user);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("confluenceUser={}", confluenceUser);
                }
            } catch (Exception e) {
                // The request then proceeds as if no token had been sent. The return also
                // satisfies Java's definite-assignment rule for the locals used after this try.
                LOG.error("Error while authenticating the Kerberos token " + e.getMessage(), e);
                chain.doFilter(request, response);
                return;
            }
            processIUMRedirect(confluenceUser, user, httpServletRequest, httpServletResponse, chain);
        } finally {
            // Runs on every exit from the try, including the early return in the catch and
            // exceptions from processIUMRedirect, so later work on this thread sees its original
            // context loader.
            Thread.currentThread().setContextClassLoader(originalCl);
        }
    }

    /**
     * Reads the object the Seraph authenticator keeps in the session under
     * seraph_defaultauthenticator_user; the cast fails if that attribute holds something that is
     * not a Principal.
     */
    public Principal getLoggedInPrincipalFromRequest(HttpServletRequest httpServletRequest) {
        return (Principal) httpServletRequest
                .getSession()
                .getAttribute("seraph_defaultauthenticator_user");
    }

    /**
     * A member of the enabled groups continues, and membership is tested in that order first, so a
     * user in both lists takes this branch. A member of the disabled groups is enabled through the
     * helper and continues, or sees the queue page when the result holds no user. Anyone else
     * continues unchanged.
     */
    private void processIUMRedirect(ConfluenceUser confluenceUser,
                                    String user,
                                    HttpServletRequest httpServletRequest,
                                    HttpServletResponse httpServletResponse,
                                    FilterChain chain)
            throws IOException, ServletException {
        if (helperService.isUserInGroups(confluenceUser, DAO.getIUMGroups())) {
            if (LOG.isDebugEnabled()) {
                LOG.info("KbrResponse confluenceUser belong " + DAO.getIUMGroups());
            }
            chain.doFilter(httpServletRequest, httpServletResponse);
            return;
        } else {
            if (helperService.isUserInGroups(confluenceUser, DAO.getIUMGroupsDisabled())) {
                CurrentUser currentUser = helperService.enableUserFromGroup(user, httpServletRequest);
                // A null result from the helper lets the request continue without the queue page.
                if (currentUser != null) {
                    ConfluenceUser theUser = currentUser.user;
                    if (theUser != null) {
                        if (LOG.isDebugEnabled()) {
                            LOG.info("KbrResponse confluenceUser enabled " + theUser.getName());
                        }
                        chain.doFilter(httpServletRequest, httpServletResponse);
                        return;
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.info("KbrResponse confluenceUser NOT enabled " + user);
                        }
                        // The queue page is written directly and the chain is not called, so the
                        // requested page is not served in this request.
                        renderQueueVM(currentUser.noOfUsers, httpServletRequest, httpServletResponse);
                        return;
                    }
                }
                chain.doFilter(httpServletRequest, httpServletResponse);
                return;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.info("KbrResponse confluenceUser NOT belong " + DAO.getIUMGroupsDisabled());
                }
                chain.doFilter(httpServletRequest, httpServletResponse);
                return;
            }
        }
    }

    /**
     * Builds the template context from stored settings, the queue size reported by the helper and
     * the absolute base URL. The content type must be set before getWriter so that the writer uses
     * UTF-8.
     */
    private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("redirUrl", DAO.getSamlIdp());
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("queueMessage", DAO.getQueueMessage());
        context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());
    }
}
