/*
 * Renders the admin settings page from a Velocity template, filling it with the log file names,
 * the log directory and the regex, and on POST with "Save Settings" stores a new log directory and
 * regex first. Both handlers run the same websudo and admin checks as LogViewer before doing
 * anything. The names come from LogViewer.listLogs(), the same listing LogViewer indexes into, so
 * the positions the page shows are the ids its ShowLog and Analyse actions expect.
 */
package de.landevex.com.apps.jira.logViewer.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.com.apps.jira.logViewer.config.DAO;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class MainViewer extends HttpServlet
{

    private static final Logger log = LoggerFactory.getLogger(MainViewer.class);
    private static final long serialVersionUID = -3867346254658694520L;


    @ComponentImport
	private final TemplateRenderer renderer;
    @ComponentImport
	private final WebSudoManager webSudoManager;
    @ComponentImport
	private final UserManager userManager;
	/**
	 * Passed to DAO.getRegEx when the page is rendered.
	 */
	private String regExDef = "^([\\d.]+) (\\S+) (\\S+) \\[([\\w/]+):((\\d+)[\\w:]+)\\s[+\\-]\\d{4}\\] .*$";

	@Inject
	public MainViewer(WebSudoManager webSudoManager, UserManager userManager, TemplateRenderer renderer)
	{
		this.webSudoManager = webSudoManager;
		this.userManager = userManager;
		this.renderer = renderer;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/html");
		try
		{
			// check "May I?"
			webSudoManager.willExecuteWebSudoRequest(req);
			// Ask the Manager, who is using us?
			UserProfile user = userManager.getRemoteUser(req);
			// Only logged-in admins may continue
			if (user == null || !userManager.isAdmin(user.getUserKey()))
			{
				throw new WebSudoSessionException();
			}
			renderMainVM(req, resp);
		}
		catch (WebSudoSessionException wes)
		{
			log.error("Exception:" + wes.getMessage(), wes);
			webSudoManager.enforceWebSudoProtection(req, resp);
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/html");
		try
		{
			// check "May I?"
			webSudoManager.willExecuteWebSudoRequest(req);
			// Ask the Manager, who is using us?
			UserProfile user = userManager.getRemoteUser(req);
			// Only logged-in admins may continue
			if (user == null || !userManager.isAdmin(user.getUserKey()))
			{
				throw new WebSudoSessionException();
			}
			String myPar = req.getParameter("action");
			// Only "Save Settings" changes stored values; any other or missing action just renders
			// the page again.
			if ("Save Settings".equals(myPar))
			{
				String logPath = req.getParameter("logDir");
				// A directory starting with ".", such as "./logs" or "../x", is ignored and the
				// stored directory is kept.
				if (logPath != null && !logPath.startsWith("."))
				{
					DAO.updateLogDir(logPath);
				}
				String regEx = req.getParameter("regEx");
				// A missing or empty regex leaves the stored one in place.
				if (regEx != null && !"".equals(regEx))
				{
					DAO.updateRegEx(regEx);
				}
			}
			// Rendering after the update means the page shows the values just stored.
			renderMainVM(req, resp);
		}
		catch (WebSudoSessionException wes)
		{
			log.error("Exception:" + wes.getMessage(), wes);
			webSudoManager.enforceWebSudoProtection(req, resp);
		}
	}

	private void renderMainVM(HttpServletRequest req, HttpServletResponse response) throws IOException
	{
		final Map<String, Object> context = new HashMap<String, Object>();

		String[] logs = LogViewer.listLogs();
		context.put("logs", logs);
		context.put("logDir", DAO.getLogDir());
		context.put("regEx", DAO.getRegEx(regExDef));

		// Replaces the earlier text/html type so the template output is declared as UTF-8.
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/logviewer-main.vm", context, response.getWriter());
	}
}
