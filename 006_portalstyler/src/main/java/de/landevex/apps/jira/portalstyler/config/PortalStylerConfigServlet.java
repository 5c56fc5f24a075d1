/*
 * Serves the plugin's admin page under web sudo. GET renders the side-license form, the CSS/JS
 * editor or a license error page, and POST stores either the side license or the user CSS and JS.
 * Both handlers branch first on the presence of the sl parameter, which skips the license check.
 * Stored values live in DAO. The servlet keeps a lazily filled copy of the side license and, after
 * each side license change, refreshes the static copy in ConditionEvaluatorImpl so the conditions
 * see it.
 */
package de.landevex.apps.jira.portalstyler.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.ClusterAwareJiraPluginController;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.jira.portalstyler.condition.ConditionEvaluatorImpl;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PortalStylerConfigServlet extends HttpServlet
{
    private static final long serialVersionUID = 6701251676815550585L;

    private static final Logger log = LoggerFactory.getLogger(PortalStylerConfigServlet.class);

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final WebSudoManager webSudoManager;
    /**
     * Looked up from ComponentAccessor at construction rather than injected; used for the save
     * confirmation message.
     */
    private final I18nHelper i18nHelper;
    private final ClusterAwareJiraPluginController jiraPluginManager;

    /**
     * Last CSS and JS values written by a save; null until the first save in this servlet
     * instance.
     */
    private  String userCSS = null;
    private  String userJS = null;
    /**
     * Cached side license; null or empty means it is reloaded from DAO on the next getSideLicense
     * call.
     */
    private  String sideLicense;


    @Inject
    public PortalStylerConfigServlet(UserManager userManager, LoginUriProvider loginUriProvider,
            TemplateRenderer renderer, WebSudoManager webSudoManager) {

        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.renderer = renderer;
        this.i18nHelper = ComponentAccessor.getComponent(I18nHelper.class);
        this.jiraPluginManager = ComponentAccessor.getComponent(ClusterAwareJiraPluginController.class);
        this.webSudoManager = webSudoManager;
    }



   /**
    * Disables and re-enables the web resource module so that the changed content is picked up.
    */
   private void reenableWebResource() {
       // The key is the plugin key and the module key joined by a colon, the form the plugin
       // controller expects.
       jiraPluginManager.disablePluginModule("de.landevex.apps.jira.enhancedportal.PortalStyler:PortalStyler-resources");
       jiraPluginManager.enablePluginModule("de.landevex.apps.jira.enhancedportal.PortalStyler:PortalStyler-resources");
   }


   @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
    try {
        // Throws WebSudoSessionException when the session lacks web sudo, which ends in a 403
        // below.
        webSudoManager.willExecuteWebSudoRequest(request);

        String save = request.getParameter("Save");
        boolean showSideLicense = request.getParameter("sl") != null;

        // no license check here
        // store the sideLicense
        if (showSideLicense) {
            String sideLicense = request.getParameter("sideLicense");
            // need to delete the license
            if (sideLicense == null || "".equals(sideLicense)) {
                this.deleteSideLicense();
                ConditionEvaluatorImpl.deleteSideLicense();
            }
            // store in cache and DAO
            DAO.updateSideLicense(sideLicense);
            // After the DAO write, the servlet copy takes the raw value, while
            // ConditionEvaluatorImpl re-verifies through VerifyMessage instead of using this
            // string. An empty value leaves the servlet copy empty, so getSideLicense falls back
            // to DAO.
            this.setSideLicense(sideLicense);
            ConditionEvaluatorImpl.setSideLicense();
            renderSideLicenseVM(response);
            return;
        }

        // From here on a logged-in administrator is required; anyone else gets 403.
        UserKey remoteKey = userManager.getRemoteUserKey();
        if (remoteKey == null || !userManager.isAdmin(remoteKey)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Any stored non-empty side license is enough here even if it does not verify, unlike
        // doGet, which needs isLicenseValid.
        if (ConditionEvaluatorImpl.isLicenseValid() || !"".equals(DAO.getSideLicense())) {

            String userKey = userManager.getRemoteUserKey().getStringValue();
            ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey);
            // Save is detected by matching the button text against the user's localized word for
            // save. A null Save parameter never matches, so CSS and JS stay unchanged, but the
            // module is still cycled and the page re-rendered.
            if ((this.getI18nSave(user)).equals(save)) {
                String theVal = request.getParameter("userCSS");
                this.userCSS = this.setValue("userCSS",theVal);
                theVal = request.getParameter("userJS");
                this.userJS = this.setValue("userJS",theVal);
            }
            try {
                reenableWebResource();
                renderAdminVM(i18nHelper.getText("de.landevex.apps.jira.PortalStyler.save.configuration"), null, response,showSideLicense);
            } catch (Exception e) {
                log.error("Exception:" + e.getMessage(), e);
                renderAdminVM(null, e.getMessage(), response,showSideLicense);
            }
            return;
        } else {
            // showSideLicense is false here, whereas doGet passes whether a side license is
            // stored.
            renderLicenseErrorVM(response,false);
            return;
        }
        } catch (final WebSudoSessionException wse) {
            log.error("Exception:" + wse.getMessage(), wse);
            // POST answers a missing web sudo session with 403, while doGet hands it to
            // enforceWebSudoProtection.
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        }
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            webSudoManager.willExecuteWebSudoRequest(request);

            boolean showSideLicense = request.getParameter("sl") != null;

            // no license check here
            // show the sideLicense page
            if (showSideLicense) {
                renderSideLicenseVM(response);
                return;
            }
            // From here on the flag means a side license is stored; it is passed to both
            // templates.
            showSideLicense = (!"".equals(DAO.getSideLicense()));

            // Unlike doPost, a stored but unverified side license does not open the editor,
            // because isLicenseValid accepts only a UPM license or a verified side license.
            if (ConditionEvaluatorImpl.isLicenseValid()) {
                renderAdminVM(null, null , response,showSideLicense);
                return;
            } else {
                renderLicenseErrorVM(response,showSideLicense);
                return;
            }
        }
        catch (final WebSudoSessionException wse)
        {
            log.error("Exception:" + wse.getMessage(), wse);
            webSudoManager.enforceWebSudoProtection(request, response);
        }
    }

    /**
     * Requires a remote user, since getRemoteUserKey() is dereferenced without a null check. Empty
     * stored CSS is replaced by the bundled stylesheet inside DAO.getUserCSS, and empty JS stays
     * an empty string.
     */
    private void renderAdminVM(String successMessage, String errorMessages, HttpServletResponse response,boolean showSideLicense) throws IOException
    {
        String userKey = userManager.getRemoteUserKey().getStringValue();
        ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey);
        Map<String, Object> context = new HashMap<String, Object>();

        String theVal = DAO.getUserCSS();
        context.put("userCSS",(theVal.isEmpty() ? "" : theVal ));
        theVal = DAO.getUserJS();
        context.put("userJS",(theVal.isEmpty() ? "" : theVal ));
        context.put("sideLicense",(this.getSideLicense()));
        context.put("showSideLicense",showSideLicense);
        context.put("successMessage", successMessage);
        context.put("errorMessages", errorMessages);
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/admin_portalstyler.vm", context, response.getWriter());
    }

    private void renderLicenseErrorVM(HttpServletResponse response,boolean showSideLicense) throws IOException
    {
        Map<String, Object> context = new HashMap<String, Object>();
        response.setContentType("text/html;charset=utf-8");
        context.put("showSideLicense",showSideLicense);
        renderer.render("templates/ps_checklicense.vm", context, response.getWriter());
    }

    /**
     * Sends the browser to the login page with the full current URL, query string included, as the
     * return target.
     */
    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request)
    {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }

    /**
     * Returns the common.words.save text in the given user's language, or an empty string if the
     * lookup throws.
     */
    private String getI18nSave(ApplicationUser user) {
      String returnTxt = "";
      try {
          String userKey = userManager.getRemoteUserKey().getStringValue();
          returnTxt   = ComponentAccessor.getI18nHelperFactory().getInstance(user).getText("common.words.save");
        return returnTxt;
        }
      catch (Exception e) {
        return "";
      }

    }



    /**
     * Prefers the given in-memory value; only null triggers a read through DAO, which creates a
     * missing key as an empty string.
     */
    public String getValue(String key,String currentVal) {
        return (currentVal == null ? DAO.getValue(key) : currentVal);
    }
    /**
     * Turns null into an empty string before storing, so the stored and returned values are never
     * null.
     */
    public String setValue(String key,String value) {
        if (value == null) value = "";
        DAO.setValue(key,value);
        return value;
    }

    /**
     * An empty cached value counts as unset, so after deleteSideLicense every call reads DAO again
     * until a non-empty value is found.
     */
    public String getSideLicense() {
        if (sideLicense == null || sideLicense.isEmpty()) {
            sideLicense = DAO.getSideLicense();
        }
        return sideLicense;
        }

    public void setSideLicense(String sideLicense) {
        this.sideLicense = sideLicense;
    }
    public void deleteSideLicense() {
        this.sideLicense = "";
    }


    /**
     * Renders the side-license form prefilled from getSideLicense, which may read DAO.
     */
    private void renderSideLicenseVM(HttpServletResponse response) throws IOException
    {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("sideLicense",(this.getSideLicense()));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/ps_sidelicense.vm", context, response.getWriter());
    }


}
