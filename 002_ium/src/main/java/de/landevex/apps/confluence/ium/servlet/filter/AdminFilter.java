/*
 * Keeps cached access data current after group membership changes made through Confluence's user
 * administration. Each request first runs through the rest of the chain. Afterwards the request
 * URI is checked for the remove-from-group and add-to-group actions. The users and the group named
 * in the request parameters are then evicted from IUMHelperCacheService. Any exception after the
 * chain, including one from eviction, is logged and not rethrown.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdminFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AdminFilter.class);

    /**
     * Cache whose per-user and per-group access entries are evicted after membership actions.
     */
    private final IUMHelperCacheService iumHelperCacheService;

    @Inject
    public AdminFilter(IUMHelperCacheService iumHelperCacheService)
    {
        this.iumHelperCacheService = iumHelperCacheService;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("AdminFilter initialized.");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        // The chain runs first, so the eviction follows the membership change. Any exception
        // from the eviction is logged and not rethrown.
        filterChain.doFilter(httpServletRequest, httpServletResponse);
        try {
            httpServletRequest.getRemoteUser();
            String requestURI = httpServletRequest.getRequestURI();
            // Matched by substring, so a context path in front of the action path still matches.
            // Both checks are separate ifs rather than an if/else.
            if (  requestURI.contains("/admin/users/removeuserfromgroup.action") ) {
                doProcessingRemoveUser(httpServletRequest,httpServletResponse);
            }
            if (  requestURI.contains("/admin/users/adduserstogroup.action") ) {
                doProcessingAddUser(httpServletRequest,httpServletResponse);
            }
        } catch (Exception e) {
            LOG.error( "Exception: "+e.getMessage(),e);
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Evicts exactly one user and one group, taken from request parameters. Either value is null
     * if the form did not send it, and it is passed to the cache service as is.
     */
    public void doProcessingRemoveUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        String groupName = httpServletRequest.getParameter("membersOfGroupTerm");
        String username = httpServletRequest.getParameter("username");
        iumHelperCacheService.removeUserAccessFromCache(username);
        iumHelperCacheService.removeGroupAccessFromCache(groupName);
    }

    /**
     * Nothing is evicted unless usersToAdd is present. For example, usersToAdd set to "alice, bob"
     * evicts "alice" and then "bob", followed by the group named in membersOfGroupTerm. The group
     * eviction sits inside the null check, so it is skipped too when usersToAdd is absent.
     */
    public void doProcessingAddUser(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
       String groupName = httpServletRequest.getParameter("membersOfGroupTerm");
       String usernames = httpServletRequest.getParameter("usersToAdd");
       if (usernames != null) {
           // usersToAdd is a comma-separated list. Each name is trimmed after the split.
           for (String username : usernames.split(",")) {
               iumHelperCacheService.removeUserAccessFromCache(username.trim());
           }
           iumHelperCacheService.removeGroupAccessFromCache(groupName);
       }
    }
}
