/*
 * Two-step removal of a webhook. GET renders a confirmation page for the webhook named by the id
 * parameter, and POST deletes that id through AoService and redirects to the webhook list. Both
 * require a logged-in user through LoginHelper before doing anything.
 */
package de.landevex.apps.confluence.webhookgen.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Preconditions;

import de.landevex.apps.confluence.webhookgen.ao.AoService;
import de.landevex.apps.confluence.webhookgen.ao.WebHook2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public final class DeleteServlet extends HttpServlet {
    private static final long serialVersionUID = -6157703294902476826L;
    private final AoService aoService;
    private static final Logger log = LoggerFactory.getLogger(DeleteServlet.class);

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;

    @Inject
    public DeleteServlet(final AoService aoService, final UserManager userManager, final
    TemplateRenderer renderer, final LoginUriProvider loginUriProvider) {
        this.aoService = Preconditions.checkNotNull(aoService);
        this.userManager = Preconditions.checkNotNull(userManager);
        this.renderer = Preconditions.checkNotNull(renderer);
        this.loginUriProvider = Preconditions.checkNotNull(loginUriProvider);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // A null user from enforceLoggedIn stops the request here, with no output written by this
        // method.
        if (LoginHelper.enforceLoggedIn(loginUriProvider, userManager, req, res) == null) {
            return;
        }
        try {
            String id = req.getParameter("id");
            // Without an id there is nothing to confirm, so the user is sent back to the list
            // page.
            if (id == null) {
                res.sendRedirect(req.getContextPath() + "/plugins/servlet/webhookgen");
                return;
            }
            // The loaded entry is handed to the template under the key webhook.
            WebHook2 theWebHook = aoService.getById(id);
            Map<String, Object> context = new HashMap<>();
            context.put("webhook", theWebHook);

            renderer.render("/templates/deletewebhookgen.vm", context, res.getWriter());
        } catch (Exception e) {
            log.warn("Error:" + e.getMessage());
            throw new ServletException(e);
        }

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        if (LoginHelper.enforceLoggedIn(loginUriProvider, userManager, req, res) == null) {
            return;
        }

        // remove the requested entry from our Active Objects table
        String id = req.getParameter("id");

        // The id parameter is passed to aoService.delete as received.
        aoService.delete(id);

        // After deleting, the browser is redirected to the list page, so reloading it does not
        // resubmit the POST.
        res.sendRedirect(req.getContextPath() + "/plugins/servlet/webhookgen");
    }
}
