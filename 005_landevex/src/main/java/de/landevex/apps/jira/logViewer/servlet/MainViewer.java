/*
 * Serves the administrator page of the log viewer. Each GET or POST first demands a WebSudo
 * session and an admin user, then applies the requested action to the settings kept in the DAO,
 * and finally renders the Velocity template from those settings. GET handles moving to a typed
 * directory ("goto") or up one level ("parent"). POST handles "goto", "Save Settings" for the
 * directory and pattern, and "filter" for the file filter. Rendering always reads the settings
 * back from the DAO, so a change made by an action shows on the page returned for that same
 * request.
 */
package de.landevex.apps.jira.logViewer.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.config.RegexConstant;
import de.landevex.apps.jira.logViewer.utils.ServiceManagementChecker;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MainViewer extends BaseHttpServlet {

    private static final Logger log = LoggerFactory.getLogger(MainViewer.class);
    private static final long serialVersionUID = -3867346254658694520L;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final WebSudoManager webSudoManager;
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    private final BuildUtilsInfo buildUtilsInfo;
    private final JiraHome jiraHome;
    private final DAO dao;
    private final ServiceManagementChecker serviceManagementChecker;
    /**
     * Fallback pattern handed to dao.getRegEx, taken from the first entry of KNOW_REGEX_LIST when
     * the class loads and shared by all instances.
     */
    private static String regExDef = RegexConstant.KNOW_REGEX_LIST.get(0);

    /**
     * The DAO goes to the base servlet as well as to this class's own field, while JiraHome and
     * BuildUtilsInfo are looked up through ComponentAccessor instead of being injected.
     */
    @Inject
    public MainViewer(WebSudoManager webSudoManager,
                      UserManager userManager,
                      TemplateRenderer renderer,
                      ApplicationProperties applicationProperties,
                      DAO dao,
                      ServiceManagementChecker serviceManagementChecker) {
        super(dao);
        this.webSudoManager = webSudoManager;
        this.userManager = userManager;
        this.renderer = renderer;
        this.applicationProperties = applicationProperties;
        this.serviceManagementChecker = serviceManagementChecker;
        this.jiraHome = ComponentAccessor.getComponent(JiraHome.class);
        this.buildUtilsInfo = ComponentAccessor.getComponent(BuildUtilsInfo.class);
        this.dao = dao;
    }


    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType("text/html");
        try {
            // Throws WebSudoSessionException when the request has no secure administrator session;
            // an anonymous or non-admin user is turned into the same exception, so both cases end
            // in the catch below.
            webSudoManager.willExecuteWebSudoRequest(req);
            UserProfile user = userManager.getRemoteUser(req);
            if (user == null || !userManager.isAdmin(user.getUserKey())) {
                throw new WebSudoSessionException();
            }
            String action = req.getParameter("action");
            if ("goto".equals(action)) {
                String logPath = req.getParameter("logDir");
                // Paths that begin with a dot, such as "../x" or "./logs", are refused and the
                // stored directory stays as it was; a missing parameter is ignored as well.
                if(logPath!=null && !logPath.startsWith(".")){
                    dao.updateLogDir(logPath);
                }
            } if ("parent".equals(action)) {
                String currentPath = dao.getLogDir();
                File file = new File(currentPath);
                dao.updateLogDir(file.getParent());
            }
            // Runs for every action, including an unknown or absent one, so a plain GET just shows
            // the page.
            renderMainVM(req, resp);
        } catch (WebSudoSessionException wes) {
            log.error("Exception:" + wes.getMessage(), wes);
            // No page is rendered on this path; enforceWebSudoProtection decides the response.
            webSudoManager.enforceWebSudoProtection(req, resp);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        resp.setContentType("text/html");
        try {
            webSudoManager.willExecuteWebSudoRequest(req);
            UserProfile user = userManager.getRemoteUser(req);
            if (user == null || !userManager.isAdmin(user.getUserKey())) {
                throw new WebSudoSessionException();
            }
            String myPar = req.getParameter("action");
            if ("goto".equals(myPar)) {
                String logPath = req.getParameter("logDir");
                if(logPath!=null && !logPath.startsWith(".")){
                    dao.updateLogDir(logPath);
                }
            }
            // Stores the directory under the same dot rule as "goto" and replaces the pattern only
            // when a non-empty one was sent, so a blank field keeps the old pattern.
            if ("Save Settings".equals(myPar)) {
                String logPath = req.getParameter("logDir");
                if(logPath!=null && !logPath.startsWith(".")){
                    dao.updateLogDir(logPath);
                }
                String regEx = req.getParameter("regEx");
                if(regEx!=null && !"".equals(regEx)){
                    dao.updateRegEx(regEx);
                }
            }
            // Matched case-insensitively, and the filter is stored exactly as sent, without the
            // null or empty checks the other fields get.
            if ("filter".equalsIgnoreCase(myPar)) {
                String fileFilter = req.getParameter("fileFilter");
                dao.updateFileFilter(fileFilter);
            }
            renderMainVM(req, resp);
        } catch (WebSudoSessionException wes) {
            log.error("Exception:" + wes.getMessage(), wes);
            webSudoManager.enforceWebSudoProtection(req, resp);
        }
    }

    // Walks up from the location of the JiraHome class to the installation directory.
    public static String getJiraInstallPath() {
        try {
            // Location of the code source that holds JiraHome; it comes URL-encoded, so it is
            // decoded before use, e.g. "%20" becomes a space.
            String path = JiraHome.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            String decodedPath = URLDecoder.decode(path, "UTF-8");
            File classesDir = new File(decodedPath);
            // The walk takes four getParentFile steps in all: for
            // "/opt/jira/atlassian-jira/WEB-INF/lib/x.jar" it passes lib, WEB-INF and
            // atlassian-jira and returns "/opt/jira".
            File webInfDir = classesDir.getParentFile();
            File webappDir = webInfDir.getParentFile();

            File installDir = webappDir.getParentFile();

            if (installDir != null) {
                installDir = installDir.getParentFile();
            }

            return installDir.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    private void renderMainVM(HttpServletRequest req,
                              HttpServletResponse response) throws IOException {
        Map<String, Object> context = new HashMap<String, Object>();
        // Replaces the plain text/html set by doGet and doPost so the template is written as
        // UTF-8.
        response.setContentType("text/html;charset=utf-8");


        String baseUrl = applicationProperties.getBaseUrl();
        context.put("baseUrl", baseUrl);
        context.put("tomcatHome", getJiraInstallPath());
        context.put("jiraHome", jiraHome.getHomePath());
        context.put("applicationHome", jiraHome.getLocalHomePath());
        context.put("serviceDesk",serviceManagementChecker.isServiceDeskInstalled());

        // File entries come from listLogs, driven by the stored file filter; the filter is read
        // again below to fill the form field.
        List<Map<String, String>> fileInfos = listLogs(dao.getFileFilter());

        context.put("fileInfos", fileInfos);
        context.put("listOfRegex",RegexConstant.KNOW_REGEX_LIST);
        context.put("logDir", dao.getLogDir());
        // Reads the stored pattern, passing regExDef as the fallback value.
        context.put("regEx", dao.getRegEx(regExDef));

        context.put("fileFilter", dao.getFileFilter());
        renderer.render("templates/logviewer-main.vm", context,
                response.getWriter());
    }
}
