/*
 * Servlet filter that checks the Seraph user id stored in the session. If that user belongs to one
 * of the comma-separated groups from DAO.getIUMGroupsDisabled and the URL is not on the skip list,
 * it sets the request attribute os_authstatus to "success". Group membership is looked up through
 * UserAccessor. Every request is passed on down the chain either way.
 */
package de.landevex.apps.confluence.ium.authorisation;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.apps.confluence.ium.config.DAO;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IUMFilterAuthorisation implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(IUMFilterAuthorisation.class);
    private final UserManager userManager;
    private final UserAccessor userAccessor;


    @Inject
    public IUMFilterAuthorisation(final UserManager userManager, final UserAccessor userAccessor) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("doFilter called...");
        }
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        if (httpServletRequest.getSession() != null) {
            // The attribute is cast to String, so a value of any other type would throw
            // ClassCastException here.
            String username = (String) httpServletRequest.getSession().getAttribute("seraph_defaultauthenticator_user_id");

            // The conditions short-circuit in order: a blank user ends the check first, then a
            // skipped URL, so the group lookup runs only for remaining requests. A null or empty
            // group setting makes isUserInGroups return false, so the attribute is never set.
            if (!StringUtils.isBlank(username) && !skipUrl(httpServletRequest) && isUserInGroups(username, DAO.getIUMGroupsDisabled())) {
                httpServletRequest.setAttribute("os_authstatus", "success");
            }
        }
        // The chain always continues, so this filter never blocks or ends a request itself.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * Returns the name of the user bound to the current thread, or "" when no user is
     * authenticated.
     */
    private String getCurrentLoggedInUser() {

        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        return confluenceUser == null ? "" : confluenceUser.getName();
    }

    /**
     * Matches against the full request URL, which includes scheme and host but not the query
     * string. Each pattern is wrapped in (.*), so it works as a substring test, and its unescaped
     * dots match any character. For example, "(.*)/rest(.*)" also matches a path containing
     * "/restore".
     */
    private Boolean skipUrl(HttpServletRequest httpServletRequest) {
        String url = httpServletRequest.getRequestURL().toString();
        return (
                url.matches("(.*)/plugins/servlet/login(.*)") ||
                        url.matches("(.*)/plugins/servlet/saml/auth(.*)") ||
                        url.matches("(.*)plugins/servlet/saml/logout(.*)") ||
                        url.matches("(.*)batch.css(.*)") ||
                        url.matches("(.*)batch.js(.*)") ||
                        url.matches("(.*)login.js(.*)") ||
                        url.matches("(.*)adgs-icons.ttf(.*)") ||
                        url.matches("(.*)plugins/servlet/saml/getconfig(.*)") ||
                        url.matches("(.*)plugins/servlet/saml/moapi(.*)") ||
                        url.matches("(.*)plugins/servlet/saml/metadata(.*)") ||
                        url.matches("(.*)/rest(.*)") ||
                        url.matches("(.*)forgotuserpassword.action(.*)") ||
                        url.matches("(.*)doforgotuserpassword.action(.*)") ||
                        url.matches("(.*)resetuserpassword.action(.*)") ||
                        url.matches("(.*)signup.action(.*)") ||
                        url.matches("(.*)/plugins/servlet/secureshare/accesslink(.*)") ||
                        url.matches("(.*)/images/logo/(.*)") ||
                        url.matches("(.*)/oauth/consumer-info(.*)") ||
                        url.matches("(.*)/plugins/servlet/capabilities(.*)") ||
                        url.matches("(.*)/plugins/servlet/usersync(.*)") ||
                        url.matches("(.*)/oauth/access-token(.*)") ||
                        url.matches("(.*)/oauth/request-token(.*)") ||
                        url.matches("(.*)com.atlassian.auiplugin(.*)") ||
                        url.matches("(.*)entrypoint-login-page-ui.css(.*)") ||
                        url.matches("(.*)entrypoint-login-page-ui.js(.*)") ||
                        url.matches("(.*)data-collector-async.js(.*)") ||
                        url.matches("(.*)/jcaptcha(.*)") ||
                        url.matches("(.*)/aboutconfluence(.*)") ||
                        url.matches("(.*)/com.atlassian.plugins.authentication(.*)") ||
                        url.matches("(.*)com.atlassian.confluence.plugins(.*)")
        );
    }

    /**
     * The configured names are split on commas and each is trimmed, then looked up
     * case-sensitively in the user's group list. For example, "admins, staff" checks "admins" and
     * then "staff", returning true on the first hit. A null group list from UserAccessor yields
     * false.
     */
    protected boolean isUserInGroups(final String userName, String groupNames) {
        if (groupNames == null || "".equals(groupNames)) {
            return false;
        }
        List<String> groups = userAccessor.getGroupNamesForUserName(userName);
        if (groups != null) {
            for (final String g : groupNames.split(",")) {
                if (groups.contains(g.trim())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("IsUserInGroupsConditionBase user " + userName + " is in groups=" + groupNames);
                    }
                    return true;
                }
            }
        }
        return false;
    }


}
