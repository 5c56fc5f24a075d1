/*
 * Publishes a user-action event for each request from a logged-in Confluence user while auditing
 * is on, and after the rest of the filter chain returns, passes the request to the session tracker
 * to count it as an interaction. The event is published before the chain runs, and the tracker is
 * called only after the chain completes without throwing. Tracker and publishing errors are logged
 * and absorbed. Errors from the chain itself are logged and rethrown.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.landevex.apps.confluence.ium.analytical.UserActionEvent;
import de.landevex.apps.confluence.ium.analytical.UserActionEventType;
import de.landevex.apps.confluence.ium.config.DAO;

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
@UnrestrictedAccess
public class AccessLogFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AccessLogFilter.class);

    /**
     * Assigned by the constructor; the annotation also declares it as a component imported from
     * Confluence.
     */
    @ConfluenceImport
    private EventPublisher eventPublisher;

    /**
     * Holds the per-user interaction counts; this filter always calls it with force set to false,
     * so its URI exclusions and save throttle apply.
     */
    private final LandevexUserSessionTracker landevexUserSessionTracker;

    @Inject
    public AccessLogFilter(LandevexUserSessionTracker landevexUserSessionTracker, EventPublisher eventPublisher)
    {
        this.landevexUserSessionTracker = landevexUserSessionTracker;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOG.info("AccessLogFilter initialized.");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        // Only the publishing step of this method sits inside its try block, so an exception from
        // reading the audit flag or the thread-local user would propagate before the chain is
        // invoked.
        doUserAnalytical(httpServletRequest, httpServletResponse);
        // Exceptions from the rest of the chain are logged here and then passed back to the
        // container.
        try {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
            try {
                // Reached only when the chain returned normally; a tracker failure is caught here,
                // so it never reaches the outer catch and is not rethrown.
                landevexUserSessionTracker.recordInteraction(httpServletRequest, httpServletResponse,false);
            }catch (Exception e){
                LOG.error( "Exception: "+e.getMessage(),e);
            }
        } catch (Exception e) {
            LOG.error( "Exception: "+e.getMessage(),e);
            // Java's precise rethrow lets this compile, because only IOException, ServletException
            // or unchecked exceptions can reach this catch.
            throw e;
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Returns without publishing if auditing is off, if the request has no remote user or URI, or
     * if no ConfluenceUser is bound to the thread. For example, an anonymous request has
     * getRemoteUser() null and publishes nothing.
     */
    public void doUserAnalytical(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        String userName = httpServletRequest.getRemoteUser();
        String requestURI = httpServletRequest.getRequestURI();
        // If auditing is disabled, then exit
        if(!DAO.getAuditStatus()){
            return;
        }

        if (userName == null || requestURI == null) {
            return;
        }
        ConfluenceUser user =AuthenticatedUserThreadLocal.get();
        if (user == null) {
            return;
        }
        try {
            // Publish the user action only while auditing is enabled
            if(DAO.getAuditStatus()){
                // The event carries the thread-local ConfluenceUser object, not the remote user
                // name read from the request.
                UserActionEvent userActionEvent = new UserActionEvent(user, UserActionEventType.USER_ACTION);
                eventPublisher.publish(userActionEvent);
            }
        }catch (Exception e){
            LOG.error( "Exception: "+e.getMessage(),e);
        }
    }
}
