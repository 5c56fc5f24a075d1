/*
 * Admin page servlet with two views chosen by the presence of an sl parameter: the webhook table,
 * and a form for viewing and saving the side license. Both GET and POST first require a logged-in
 * user through LoginHelper. Saving goes through DAO.updateSideLicense and then refreshes the
 * static side license in ConditionEvaluatorWebHookImpl, so the license conditions and the table's
 * isLicensed flag reflect the new text. The instance field sideLicense is a lazily filled copy of
 * the stored value.
 */
package de.landevex.apps.confluence.webhookgen.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Preconditions;

import de.landevex.apps.confluence.webhookgen.ao.AoService;
import de.landevex.apps.confluence.webhookgen.ao.DAO;
import de.landevex.apps.confluence.webhookgen.conditions.ConditionEvaluatorWebHookImpl;

import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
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
public final class AdminServlet extends HttpServlet {
    private static final long serialVersionUID = -4989848810414644156L;
    private final AoService aoService;
    private static final Logger log = LoggerFactory.getLogger(AdminServlet.class);

    /**
     * Cached copy of the stored side license; getSideLicense refills it from DAO whenever it is
     * null or empty.
     */
    private String sideLicense;

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;

    @Inject
    public AdminServlet(final AoService aoService, final UserManager userManager, final
    TemplateRenderer renderer, final LoginUriProvider loginUriProvider) {
        this.aoService = Preconditions.checkNotNull(aoService);
        this.userManager = Preconditions.checkNotNull(userManager);
        this.renderer = Preconditions.checkNotNull(renderer);
        this.loginUriProvider = Preconditions.checkNotNull(loginUriProvider);
    }

    /**
     * Formats a timestamp as an ISO year-month-day string through java.sql.Date, using the JVM's
     * default time zone; null gives unknown.
     */
    public String renderTS(Timestamp ts) {
        if (ts == null) return "unknown";
        Date date = new Date(ts.getTime());

        return date.toLocalDate().toString();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // A null user ends the request here, with no output written by this method.
        if (LoginHelper.enforceLoggedIn(loginUriProvider, userManager, req, res) == null) {
            return;
        }
        // Only presence matters: sl with any value, even an empty one, selects the side license
        // view.
        boolean showSideLicense = (req.getParameter("sl") != null);

        if (showSideLicense)
            renderSideLicenseVM(res);
        else {
            try {
                String id = req.getParameter("id");
                Map<String, Object> context = new HashMap<>();
                context.put("webhooks", aoService.all());
                context.put("selected",id);
                context.put("isLicensed", ConditionEvaluatorWebHookImpl.isLicenseValid());
                // True when the stored side license is anything other than the empty string; its
                // validity is not checked here.
                context.put("isSideLicensed", !("".equals(DAO.getConfig().getSideLicense())));
                renderer.render("/templates/webhooktablegen.vm", context, res.getWriter());
            } catch (Exception e) {
                log.warn("Error:" + e.getMessage(), e);
                throw new ServletException(e);
            }
        }
    }

    public String getSideLicense() {
        if (sideLicense == null || sideLicense.isEmpty()) {
            sideLicense = DAO.getConfig().getSideLicense();
        }
        return sideLicense;
    }

    public void setSideLicense(String sideLicense) {
        this.sideLicense = sideLicense;
    }

    public void deleteSideLicense() {
        this.sideLicense = "";
    }

    @Override
    protected void doPost(final HttpServletRequest request, final
    HttpServletResponse response) throws ServletException, IOException {
        if (LoginHelper.enforceLoggedIn(loginUriProvider, userManager, request, response) == null) {
            return;
        }
        boolean showSideLicense = (request.getParameter("sl") != null);
        if (showSideLicense) {

            String sideLicense = request.getParameter("sideLicense");
            // A missing or empty value first clears both cached copies; the value is then still
            // passed to DAO, and the static copy is re-read from settings.
            if (sideLicense == null || ("".equals(sideLicense))) {
                this.deleteSideLicense();
                ConditionEvaluatorWebHookImpl.deleteSideLicense();
            }
            DAO.updateSideLicense(sideLicense);
            this.setSideLicense(sideLicense);
            ConditionEvaluatorWebHookImpl.setSideLicense();
        }
        // The side license form is rendered after every POST that passes the login check, whether
        // or not sl was present, and shows the value now in storage.
        renderSideLicenseVM(response);
    }

    private void renderSideLicenseVM(HttpServletResponse response) throws IOException {
        Map<String, Object> context = new HashMap<>();
        context.put("sideLicense", (DAO.getConfig().getSideLicense()));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/sidelicensegen.vm", context, response.getWriter());
    }


}
