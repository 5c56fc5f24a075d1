/*
 * Edit form for a single webhook. GET loads the entry named by id and renders it with the list of
 * events, the text of a bundled demo template and the URL of the testing servlet. POST collects
 * the form fields into a call to aoService.add and redirects to the list page with the saved
 * entry's id. Selected events arrive as numeric strings and are stored twice, as a bit set from
 * createEventBitmap and as a comma-joined string. Both methods require a logged-in user, and POST
 * also records that user's name with the entry.
 */
package de.landevex.apps.confluence.webhookgen.servlet;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Preconditions;

import de.landevex.apps.confluence.webhookgen.ao.AoService;
import de.landevex.apps.confluence.webhookgen.ao.MyEvents;
import de.landevex.apps.confluence.webhookgen.ao.WebHook2;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public final class EditServlet extends HttpServlet {
    private static final long serialVersionUID = 8285448646750571047L;
    private final AoService aoService;
    private static final Logger log = LoggerFactory.getLogger(EditServlet.class);

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
    @ComponentImport
    private final SettingsManager settingsManager;

    @Inject
    public EditServlet(final AoService aoService, final UserManager userManager, final
    TemplateRenderer renderer, final LoginUriProvider loginUriProvider, final SettingsManager settingsManager) {
        this.aoService = Preconditions.checkNotNull(aoService);
        this.userManager = Preconditions.checkNotNull(userManager);
        this.renderer = Preconditions.checkNotNull(renderer);
        this.loginUriProvider = Preconditions.checkNotNull(loginUriProvider);
        this.settingsManager = Preconditions.checkNotNull(settingsManager);
    }

    /**
     * Reads the bundled template resource as UTF-8 text to show as demo content; an IOException
     * while reading gives a fixed fallback message instead.
     */
    private String getDemoTemplate()
    {
        try (InputStream in  = ClassLoaderUtils.getResourceAsStream("/templates/mattermost.vm", this.getClass()))
        {
            String myRes =  IOUtils.toString(in,"UTF-8");
            return myRes;
        } catch (IOException e) {
            return "No Demo Data available";
        }

    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        if (LoginHelper.enforceLoggedIn(loginUriProvider, userManager, req, res) == null) {
            return;
        }
        try {
            String id = req.getParameter("id");
            // Without an id, the user is sent back to the webhook list rather than shown an empty
            // form.
            if (id == null) {
                res.sendRedirect(req.getContextPath() + "/plugins/servlet/webhookgen");
                return;
            }
            WebHook2 theWebHook = aoService.getById(id);
            Map<String, Object> context = new HashMap<>();
            context.put("webhook", theWebHook);
            context.put("events",MyEvents.values());
            context.put("demohtml",getDemoTemplate());
            // Absolute URL of the testing servlet, built from the configured base URL in the
            // global settings.
            context.put("testing",settingsManager.getGlobalSettings().getBaseUrl() + "/plugins/servlet/webhookgen/testing");

            renderer.render("/templates/editwebhookgen.vm", context, res.getWriter());

        } catch (Exception e) {
            log.warn("Error:" + e.getMessage());
            throw new ServletException(e);
        }

    }

    /**
     * Sets bit n for each event number n, so "0" and "3" give 1 | 8 = 9. Repeated numbers change
     * nothing, and a non-numeric entry throws NumberFormatException.
     */
    long createEventBitmap(String [] events)
    {
        long res = 0;
        for (int i=0;i< events.length;i++)
        {
            res |= (1 << Integer.parseInt(events[i]));
        }

        return res;
    }



    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        UserProfile user = LoginHelper.enforceLoggedIn(loginUriProvider, userManager, req, res);
        if (user == null) {
            return;
        }


        String id =         req.getParameter("id");
        String  name =      req.getParameter("name");
        String  description=req.getParameter("description");
        String  payload =   req.getParameter("payload");
        String  url =       req.getParameter("url");
        String  spaceKeys = req.getParameter("spacekeys");
        String  authName =  req.getParameter("authname");
        String  authPass =  req.getParameter("authpass");
        String  [] enabled = req.getParameterValues("enabled");
        String  [] viewRestriction = req.getParameterValues("viewrestriction");

        boolean isEnabled=false;
        // A checkbox counts as on only when its first submitted value is on; an absent parameter
        // leaves the flag false.
        if (enabled != null && "on".equals(enabled[0]))
            isEnabled=true;
        boolean isViewRestriction=false;
        if (viewRestriction != null && "on".equals(viewRestriction[0]))
            isViewRestriction=true;
        String  [] events = req.getParameterValues("events");
        long eventsBitSet=0;
        String eventsStr="";
        // No selected events gives a bit set of 0 and an empty string; events 0 and 3 give 9 and
        // 0,3.
        if (events != null && events.length > 0)
        {
            eventsBitSet = createEventBitmap(events);
            eventsStr = String.join(",",events);
        }
        // The logged-in user's name is passed last, and a null entry back from add is handled in
        // the next line.
        WebHook2 theEntry= aoService.add(id,name,description,spaceKeys,payload,url,eventsBitSet,eventsStr,authPass,authName,isEnabled,isViewRestriction,user.getUsername());

        // For example, an entry with ID 7 redirects to /plugins/servlet/webhookgen?id=7, while a
        // null entry gives id= with nothing after it.
        String myId = (theEntry == null) ? "" : ""+theEntry.getID();
        res.sendRedirect(req.getContextPath() + "/plugins/servlet/webhookgen?id=" + myId );

    }
}
