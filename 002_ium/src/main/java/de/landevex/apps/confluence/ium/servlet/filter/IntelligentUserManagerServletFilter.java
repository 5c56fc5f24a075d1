/*
 * Intercepts login form submissions to decide whether a user gets a seat before the request goes
 * on. When the license check passes and a POST carries os_username, the user is looked up and
 * checked against two group lists from DAO. Members of the IUM groups pass straight through, as do
 * users in neither list. Users found only in the disabled groups are authenticated with the
 * submitted password, and the helper service then tries to enable them. A returned user lets the
 * chain continue, while a result without a user renders the queue page and stops the chain.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.impl.CurrentUser;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are set once in the constructor and only read afterwards, so no per-request state is kept
 * on the instance.
 */
@Deprecated
public
class IntelligentUserManagerServletFilter implements Filter {

    private static final Logger	log = LoggerFactory.getLogger(IntelligentUserManagerServletFilter.class);

    /**
     * ComponentImport brings these host services into the plugin container for constructor
     * injection.
     */
    @ComponentImport private final UserManager userManager;
    @ComponentImport private final UserAccessor userAccessor;
    @ComponentImport private final TemplateRenderer renderer;
    private final IUMHelperService helperService;

    @Inject
    public IntelligentUserManagerServletFilter(	final UserManager userManager, final UserAccessor userAccessor,
                                                final IUMHelperService helperService, final TemplateRenderer renderer) {
        this.userManager    = userManager;
        this.userAccessor   = userAccessor;
        this.helperService  = helperService;
        this.renderer       = renderer;
    }


    /**
     * init and destroy do nothing; all work happens per request in doFilter.
     */
    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    /**
        On a login POST, users outside the IUM groups but inside the IUM-disabled groups
        are authenticated and get a seat enabled through the helper service.
        If no seat is free, a queue page is rendered instead of continuing the chain.
     */
    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // Without a valid license the filter passes every request on unchanged.
        if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
            chain.doFilter(request, response);
            return;
        }

        final HttpServletRequest httpRequest = (HttpServletRequest) request;
        // Only POSTs are examined; GET requests, such as loading the login page, fall through to
        // the final chain call.
        if(httpRequest.getMethod().equalsIgnoreCase("POST")){

            final String[] unames = request.getParameterValues("os_username");
            // A POST without a username, such as a non-login form, is passed on untouched.
            if(unames == null || unames.length == 0){
                chain.doFilter(request, response);
                return;
            }
            // Only the first os_username value is used when several are sent.
            final ConfluenceUser user = userAccessor.getUserByName(unames[0]);

            // Only users outside the IUM groups but inside the disabled groups are handled here
            if(helperService.isUserInGroups(user, DAO.getIUMGroups())){
                chain.doFilter(request, response);
                return;
            } else if(!helperService.isUserInGroups(user, DAO.getIUMGroupsDisabled())){
                chain.doFilter(request, response);
                return;
            }

            // Authentication needs a non-null os_password; a failed login skips the seat logic and
            // reaches the final chain call, leaving the normal login to handle it.
            if(unames != null && unames.length > 0 && request.getParameter("os_password") != null && userManager.authenticate(request.getParameterValues("os_username")[0], request.getParameter("os_password"))){
                // Here user set means a seat was granted; user null means none was free, and
                // noOfUsers becomes the queue size.
                final CurrentUser currentUser = helperService.enableUserFromGroup(unames[0], httpRequest);
                if(currentUser != null){
                    final ConfluenceUser theUser = currentUser.user;

                    if( theUser != null ){
                        chain.doFilter(request, response);
                        return;
                    } else {
                        // No free seat: show the queue page
                        renderQueueVM(currentUser.noOfUsers, httpRequest, (HttpServletResponse) response);
                        return;
                    }
                }


            }
        }
        // Reached for GET requests, failed authentication and a null result from
        // enableUserFromGroup.
        chain.doFilter(request, response);
    }

    /**
     * Fills the template context from the login parameters plus DAO's duration and the queue size,
     * and writes the HTML directly to the response.
     */
    private void renderQueueVM(final int noOfUsers, final HttpServletRequest request, final HttpServletResponse response) throws IOException{
        final String user = request.getParameter("os_username");
        final String pass = request.getParameter("os_password");
        final String dest = request.getParameter("os_destination");

        final Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("pass", pass);
        context.put("dest", dest);
        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);

        // The content type is set before getWriter so the writer uses UTF-8.
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/queue_IUM.vm", context, response.getWriter());
    }

}
