/*
 * Servlet filter that, for requests with no logged-in user in the session, reads an NTLM
 * Authorization header, takes the user name from it and decides whether the request proceeds or
 * gets a queue page instead. doFilter is a series of early exits: invalid license, principal
 * present, incomplete Kerberos settings, missing or non-NTLM header, or a decode or lookup
 * failure. Each of these simply continues the filter chain. Only a decoded and looked-up name
 * reaches processIUMRedirect, whose group checks through the helper service and DAO settings
 * choose between continuing and rendering the queue template.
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
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerNtlmFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerNtlmFilter.class);

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    private final IUMHelperService helperService;

    public IntelligentUserManagerNtlmFilter(UserManager userManager,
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

    /**
     * No per-filter setup is needed, because every setting is read from DAO afresh on each
     * request.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * Nothing to release: the filter holds only injected services.
     */
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The license check comes first, so an unlicensed install never touches the session or
        // headers and the request continues untouched.
        if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
            // license not valid
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        if (LOG.isDebugEnabled()) {
            LOG.info("IntelligentUserManagerNtlmFilter doFilter " + httpServletRequest.getRequestURI());
        }
        // getSession() without arguments creates a session when the request has none, so every
        // request that passes the license check ends up with a session.
        Principal principal = getLoggedInPrincipalFromRequest(httpServletRequest);

        if (LOG.isDebugEnabled()) {
            if (null == principal) {
                LOG.debug("Session found; BUT it has no Principal in it");
            } else {
                LOG.debug("Session found; '" + principal.getName() + "' is present");
            }
        }
        // A principal in the session means the user is already logged in, so the NTLM path is
        // skipped entirely.
        if (principal != null) {
            // User is logged in.
            // Pass-through to the rest of the application normally.
            chain.doFilter(request, response);
            return;
        }

        // No principal found; evaluate the NTLM header when the Kerberos settings are configured.

        if (StringUtils.isEmpty(DAO.getKbrComputerAccount()) || StringUtils.isEmpty(DAO.getKbrComputerPassword()) || StringUtils.isEmpty(DAO.getKbrRealm()) || StringUtils.isEmpty(DAO.getKbrKDC())){
            // credentials not set
            chain.doFilter(request, response);
            return;
        }

        // Read the Authorization Header
        String authHeader = httpServletRequest.getHeader("Authorization");

        // A null or empty header means the client offered no credentials. This filter never sends
        // a challenge of its own, so the request just continues.
        if (authHeader == null || authHeader.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No NTLM Authorization header present.");
            }
            chain.doFilter(request, response);
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Authorization header found");
        }
        // Only headers starting with "NTLM " (trailing space included) are handled here. Any other
        // scheme, such as Negotiate, falls to the else branch and passes through.
        if (authHeader.startsWith(NTLMDecoder.NTLM)) {
            // An NTLM token has been found.
            if (LOG.isDebugEnabled()) {
                LOG.debug("NTLM token detected.");
            }
            if (LOG.isDebugEnabled()) {
                LOG.info("IntelligentUserManagerNtlmFilter doFilter debug request");
                HTTPDebugUtil.doDebugRequestData(request, response);
            }
            ConfluenceUser confluenceUser;
            String user;
            try {
                // The decoder throws IllegalArgumentException for a missing prefix, bad Base64, a
                // message under 64 bytes, a wrong signature or message type, or an out-of-range
                // security buffer. All of these land in the catch below.
                NTLMSecurityData securityData = NTLMDecoder.decodeAuthorizationHeader(authHeader);

                String userName = securityData.getUsername();
                if (LOG.isDebugEnabled()) {
                    LOG.debug("authenticate NTLM_USER={}", userName);
                }
                user = userName.split("@")[0];
                if (LOG.isDebugEnabled()) {
                    LOG.debug("userName={}", user);
                }
                confluenceUser = userAccessor.getUserByName(user);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("confluenceUser={}", confluenceUser);
                }
            } catch (Exception e) {
                // Any failure is logged and the request continues as if no header had been sent,
                // so a malformed header never blocks the request in this filter.
                LOG.error("Error while authenticating the Kerberos token " + e.getMessage(),e);
                chain.doFilter(request, response);
                return;
            }
            processIUMRedirect(confluenceUser, user, httpServletRequest, httpServletResponse, chain);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No NTLM Authorization header present.");
            }
            chain.doFilter(request, response);
        }

    }

    /**
     * Reads the session attribute under this key and casts it to Principal. A null result is what
     * sends doFilter on to the NTLM path.
     */
    public Principal getLoggedInPrincipalFromRequest(HttpServletRequest httpServletRequest) {
        return (Principal) httpServletRequest.getSession().getAttribute("seraph_defaultauthenticator_user");
    }

    /**
     * Group names are read from DAO on every call. Members of the IUM groups pass. Members of the
     * disabled groups go through enableUserFromGroup, and everyone else passes. Only a CurrentUser
     * whose user is null stops the chain, by rendering the queue page.
     */
    private void processIUMRedirect(ConfluenceUser confluenceUser, String user, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain chain) throws IOException, ServletException {
        if (helperService.isUserInGroups(confluenceUser, DAO.getIUMGroups())) {
            if (LOG.isDebugEnabled()) {
                LOG.info("KbrResponse confluenceUser belong "+DAO.getIUMGroups());
            }
            chain.doFilter(httpServletRequest, httpServletResponse);
            return;
        } else {
            if (helperService.isUserInGroups(confluenceUser, DAO.getIUMGroupsDisabled())) {
                // we have our user
                CurrentUser currentUser = helperService.enableUserFromGroup(user, httpServletRequest);
                if (currentUser != null) {
                    ConfluenceUser theUser = currentUser.user;
                    if (theUser != null) {
                        if (LOG.isDebugEnabled()) {
                            LOG.info("KbrResponse confluenceUser enabled "+theUser.getName());
                        }
                        chain.doFilter(httpServletRequest, httpServletResponse);
                        return;
                    } else {
                        if (LOG.isDebugEnabled()) {
                            LOG.info("KbrResponse confluenceUser NOT enabled "+user);
                        }
                        // The queue page becomes the whole response, so the chain is not
                        // continued; noOfUsers is shown to the template as queueSize.
                        renderQueueVM(currentUser.noOfUsers, httpServletRequest, httpServletResponse);
                        return;
                    }
                }
                // A null CurrentUser is treated like a non-member: the request continues.
                chain.doFilter(httpServletRequest, httpServletResponse);
                return;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.info("KbrResponse confluenceUser NOT belong "+DAO.getIUMGroupsDisabled());
                }
                chain.doFilter(httpServletRequest, httpServletResponse);
                return;
            }
        }
    }

    /**
     * Builds the context the queue_IUM template reads: the duration, queue size, redirect target
     * taken from the SAML IdP setting, logo, message and the absolute base URL.
     */
    private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("redirUrl", DAO.getSamlIdp());
        context.put("urlLogo", DAO.getUrlLogo());
        context.put("queueMessage", DAO.getQueueMessage());
        context.put("baseurl", applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));

        // The content type with charset is set before getWriter, so the writer encodes the
        // rendered page as UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());
    }
}
