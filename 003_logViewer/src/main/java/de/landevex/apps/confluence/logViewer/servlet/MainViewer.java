/*
 * Serves the log viewer admin page. Both GET and POST require a web-sudo session and an
 * administrator, then apply the requested action to the settings kept in the DAO and render a
 * Velocity template. GET handles "goto" and "parent" navigation, and POST handles "goto", "Save
 * Settings" and "Filter". A failed check ends in enforceWebSudoProtection rather than in rendering
 * the page.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.confluence.logViewer.config.DAO;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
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

/**
 * {@link HttpServlet} sub-class that is responsible for processing requests and
 * delegating to {@link TemplateRenderer} to render the output Velocity template
 * accordingly.
 */

@Component
public class MainViewer extends BaseHttpServlet {
	private static final Logger log = LoggerFactory.getLogger(MainViewer.class);

	/**
	 * Generated serial version UID.
	 */
	private static final long serialVersionUID = -3867346254658694520L;

	/**
	 * {@link TemplateRenderer} used to render the Velocity template.
	 */
	@ComponentImport
	private final TemplateRenderer renderer;

	/**
	 * {@link WebSudoManager} used to enforce Web-sudo protection when accessing the
	 * viewer.
	 */
	@ComponentImport
	private final WebSudoManager webSudoManager;

	/**
	 * {@link UserManager} used to check if the user is an administrator (and not
	 * allow access to the viewer if they're not).
	 */
	@ComponentImport
	private final UserManager userManager;

	@ComponentImport
	private final BootstrapManager bootstrapManager;

	@ComponentImport
	private final SettingsManager settingsManager;

	private final DAO dao;

	
	/**
	 * Two preset patterns, each with the named groups name, date, time and path that extractLog
	 * reads. The first takes the user from the field before a bracketed timestamp; the second
	 * takes it right after the timestamp.
	 */
	private static List<String> listOfRegex = Arrays.asList("^\\S+\\s(?<name>\\S+)\\s\\[(?<date>\\d{2}/\\w{3}/\\d{4}):(?<time>\\d{2}:\\d{2}:\\d{2})(?:\\s[+\\-]\\d{4})\\]\\s\"[A-Z]+\\s(?<path>\\S+).*$",
			"^\\[(?<date>\\d{2}/\\w{3}/\\d{4}):(?<time>\\d{2}:\\d{2}:\\d{2})(?:\\s[+\\-]\\d{4})\\]\\s*(?<name>\\S+)\\s*(?:\\S+)\\s*(?:\\S+)\\s*(?:\\S+)\\s*(?<path>\\S+).*$");
	/**
	 * The first preset is the default offered when the template context is built.
	 */
	private static String regExDef = listOfRegex.get(0);

	@Inject
	public MainViewer(WebSudoManager webSudoManager, UserManager userManager, TemplateRenderer renderer, BootstrapManager bootstrapManager,
			SettingsManager settingsManager, DAO dao) {
		super(bootstrapManager, dao);
		this.webSudoManager = webSudoManager;
		this.userManager = userManager;
		this.renderer = renderer;
		this.bootstrapManager = bootstrapManager;
		this.settingsManager = settingsManager;
		this.dao = dao;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// renderMainVM later replaces this with a UTF-8 content type.
		resp.setContentType("text/html");
		try {
			// Throws WebSudoSessionException if the request lacks an active web-sudo session.
			// Non-admins are sent down the same path by the explicit throw below.
			webSudoManager.willExecuteWebSudoRequest(req);
			UserProfile user = userManager.getRemoteUser(req);
			if (user == null || !userManager.isAdmin(user.getUserKey())) {
				throw new WebSudoSessionException();
			}
			String action = req.getParameter("action");
			if ("goto".equals(action)) {
				String logPath = req.getParameter("logDir");
				// Paths starting with "." are rejected, such as "../x" or "./logs"; any other path
				// is stored as given.
				if (logPath != null && !logPath.startsWith(".")) {
					dao.updateLogDir(logPath);
				}
			}
			if ("parent".equals(action)) {
				String currentPath = dao.getLogDir();
				File file = new File(currentPath);
				// Moves up one level. At a filesystem root, getParent returns null, and that null
				// is what gets passed on.
				dao.updateLogDir(file.getParent());
			}

			renderMainVM(req, resp);

		} catch (WebSudoSessionException wes) {
			log.error("Exception:" + wes.getMessage(), wes);
			webSudoManager.enforceWebSudoProtection(req, resp);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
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
				if (logPath != null && !logPath.startsWith(".")) {
					dao.updateLogDir(logPath);
				}
			}
			// An empty regex keeps the stored one, while a log directory is accepted under the
			// same rule as "goto".
			if ("Save Settings".equals(myPar)) {

				String logPath = req.getParameter("logDir");
				if (logPath != null && !logPath.startsWith(".")) {
					dao.updateLogDir(logPath);
				}
				String regEx = req.getParameter("regEx");
				if (!(regEx == null || "".equals(regEx))) {
					dao.updateRegEx(regEx);
				}

			}

			// This action is compared ignoring case. The filter is stored even when null or empty,
			// and listLogs then treats it as "*".
			if ("Filter".equalsIgnoreCase(myPar)) {
				String fileFilter = req.getParameter("fileFilter");
				dao.updateFileFilter(fileFilter);
			}

			renderMainVM(req, resp);

		} catch (WebSudoSessionException wes) {
			log.error("Exception:" + wes.getMessage(), wes);
			webSudoManager.enforceWebSudoProtection(req, resp);
		}
	}

	/**
	 * Walks up four levels from the jar or directory that holds BootstrapManager. For example,
	 * "/opt/app/confluence/WEB-INF/lib/x.jar" becomes "/opt/app". A path too short, or any other
	 * failure, reaches the catch and returns null.
	 */
	public static String getConfluenceInstallPath() {
		try {
			// Get the code source location of the BootstrapManager class
			String path = BootstrapManager.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			String decodedPath = URLDecoder.decode(path, "UTF-8");

			File classesDir = new File(decodedPath);

			File webInfDir = classesDir.getParentFile();
			File confluenceDir = webInfDir.getParentFile();
			File installDir = confluenceDir.getParentFile();
			if (installDir != null) {
				installDir = installDir.getParentFile();
			}

			// Return the absolute path of the installDir
			return installDir.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	private void renderMainVM(HttpServletRequest req, HttpServletResponse response) throws java.io.IOException {
		Map<String, Object> context = new HashMap<String, Object>();
		response.setContentType("text/html;charset=utf-8");
		String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		settingsManager.getGlobalSettings().getBackupPath();
		context.put("baseUrl", baseUrl);
		context.put("tomcatHome", getConfluenceInstallPath());
		context.put("confluenceHome", bootstrapManager.getConfluenceHome());
		context.put("applicationHome", bootstrapManager.getApplicationHome());
		context.put("hibernateDialect", bootstrapManager.getHibernateDialect());
		// On a listing failure, listLogs returns null, and the template receives that null as
		// fileInfos.
		List<Map<String, String>> fileInfos = listLogs(dao.getFileFilter());
		context.put("fileInfos", fileInfos);
		context.put("listOfRegex", listOfRegex);
		context.put("logDir", dao.getLogDir());
		// regExDef is passed as the fallback argument when the stored regex is read.
		context.put("regEx", dao.getRegEx(regExDef));
		context.put("fileFilter", dao.getFileFilter());

		renderer.render("templates/logviewer-main.vm", context, response.getWriter());
	}

}
