/*
 * Serves admin-only log tools: showing a chosen log file as escaped HTML, downloading a file from
 * the export folder under the Jira home, parsing chosen logs into user/date/time records, and
 * returning those records as CSV. doGet and doPost both run the websudo and admin checks before
 * they dispatch on the "action" parameter. Files are addressed by their position in a listing that
 * is rebuilt on each request, so an id means whatever file sits at that index at that moment.
 * Records pile up in the logStats field across requests until ResetAnalyser, so Analyse must run
 * before getResults has anything to return.
 */
package de.landevex.com.apps.jira.logViewer.servlet;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.config.RegexConstant;
import de.landevex.apps.jira.logViewer.listener.IUMClusterAnalyzer;
import de.landevex.apps.jira.logViewer.log.LogStats;
import de.landevex.apps.jira.logViewer.log.LogStat;
import de.landevex.apps.jira.logViewer.servlet.BaseHttpServlet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("serial")
@Named
public class LogViewer extends BaseHttpServlet
{

    private static final Logger log = LoggerFactory.getLogger(LogViewer.class);


    @ComponentImport
	private final WebSudoManager webSudoManager;
    @ComponentImport
	private final UserManager userManager;
	private final DAO dao;
	private final IUMClusterAnalyzer iumClusterAnalyzer;
	/**
	 * One list shared by every admin, filled by Analyse and emptied by ResetAnalyser.
	 */
	private final LogStats logStats = new LogStats();
	/**
	 * Resolved once when the class is initialised, so every download reads from the same home path
	 * for the life of the class.
	 */
	private static String home = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getPath();

	@Inject
	public LogViewer(WebSudoManager webSudoManager, UserManager userManager, DAO dao, IUMClusterAnalyzer iumClusterAnalyzer)
	{
		// The base class gets the same DAO; listLogs(filter) and listFiles, used below, are
		// inherited from it.
		super(dao);
		this.dao = dao;
		this.iumClusterAnalyzer = iumClusterAnalyzer;
		this.webSudoManager = webSudoManager;
		this.userManager = userManager;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		resp.setContentType("text/html");
		try
		{
			// A WebSudoSessionException from this call, or the one thrown for a non-admin below,
			// ends in the catch block, which hands the request to SAL's websudo protection instead
			// of running any action.
			webSudoManager.willExecuteWebSudoRequest(req);
			UserProfile user = userManager.getRemoteUser(req);
			// Only logged-in admins may continue
			if (user == null || !userManager.isAdmin(user.getUserKey()))
			{
				throw new WebSudoSessionException();
			}
			// An unknown or missing action writes no body, leaving only the text/html content
			// type.
			String myPar = req.getParameter("action");
			if ("ShowLog".equals(myPar))
			{
				viewLogs(resp, req.getParameter("id"));
			}
			else if ("DownloadBackup".equals(myPar))
			{
				downloadBackup(resp, req.getParameter("id"));
			}
			else if ("getResults".equals(myPar))
			{
				getResults(resp);
			}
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
			webSudoManager.willExecuteWebSudoRequest(req);
			UserProfile user = userManager.getRemoteUser(req);
			// Only logged-in admins may continue
			if (user == null || !userManager.isAdmin(user.getUserKey()))
			{
				throw new WebSudoSessionException();
			}
			String myPar = req.getParameter("action");
			// POST accepts Analyse and ResetAnalyser, which change the shared logStats, but not
			// ShowLog.
			if ("DownloadBackup".equals(myPar))
			{
				downloadBackup(resp, req.getParameter("id"));
			}
			else if ("Analyse".equals(myPar))
			{
				analyseLogs(resp, req.getParameterValues("fn"));
			}
			else if ("ResetAnalyser".equals(myPar))
			{
				resetAnalyser(resp);
			}
			else if ("getResults".equals(myPar))
			{
				getResults(resp);
			}
		}
		catch (WebSudoSessionException wes)
		{
			log.error("Exception:" + wes.getMessage(), wes);
			webSudoManager.enforceWebSudoProtection(req, resp);
		}
	}

	private void viewLogs(HttpServletResponse resp, String ind)
	{
		// Starts as "Error" so the not-found message still names something when the id fails to
		// parse before any lookup.
		String myFileName = "Error";
		try
		{
			// A missing or non-numeric id throws NumberFormatException, which the catch below
			// reports as "file not found:Error".
			int id = Integer.parseInt(ind);
			myFileName = getLogByIndex(id);
			// Open File and show in Browser...
			try (FileInputStream fis = new FileInputStream(dao.getLogDir() + "/" + myFileName);
				BufferedInputStream bis = new BufferedInputStream(fis))
			{
			resp.setContentType("text/html");
			resp.getWriter().write("<html><body><pre>");
			int abyte;
			// Reads one byte at a time; the BufferedInputStream keeps this from going to the file
			// for each byte.
			while ((abyte = bis.read()) != -1)
			{
				// escape markup so log content is shown as plain text
				if (abyte == '<')
				{
					resp.getWriter().write("&lt;");
				}
				else if (abyte == '>')
				{
					resp.getWriter().write("&gt;");
				}
				else if (abyte == '&')
				{
					resp.getWriter().write("&amp;");
				}
				else
				{
					// write(int) emits the byte value as a single character, so each byte becomes
					// one character of output.
					resp.getWriter().write(abyte);
				}
			}
			resp.getWriter().write("</pre></body></html>");
			}
		}
		catch (Exception e)
		{
			log.error("Exception:" + e.getMessage(), e);
			try
			{
				// Appended after anything already sent, so a failure partway through leaves the
				// opening tags and partial content before this text.
				resp.getWriter().write("file not found:" + myFileName);
			}
			catch (IOException e1)
			{
				log.error("Exception:" + e1.getMessage(), e1);
			}
		}
	}

	private void analyseLogs(HttpServletResponse resp, String[] ind)
	{
		// The regex is loaded and compiled on every call, even when no files were chosen.
		String regEx = dao.getRegEx(RegexConstant.KNOW_REGEX_LIST.get(0));
		Pattern pattern = Pattern.compile(regEx, Pattern.DOTALL);

		String myFileName = "Error";
		// No "fn" values means an empty response and no change to logStats.
		if (ind == null || ind.length == 0)
		{
			return;
		}
		try
		{
			resp.getWriter().write("<html><body>");
			List<String> paths = new ArrayList<>();
			for (String indStr : ind)
			{
				// Each "fn" value is an index into listLogs(); if one fails, files handled before
				// it have already been added to logStats, but the cluster analyser is not called
				// for any of them.
				int id = Integer.parseInt(indStr);
				myFileName = getLogByIndex(id);
				resp.setContentType("text/html");
				paths.add(dao.getLogDir() + "/" + myFileName);
				try (FileInputStream fstream = new FileInputStream(dao.getLogDir() + "/" + myFileName);
					BufferedReader br = new BufferedReader(new InputStreamReader(fstream)))
				{
				String strLine;
				while ((strLine = br.readLine()) != null)
				{
					Matcher matcher = pattern.matcher(strLine);
					// The pattern must match the whole line and name the groups name, date and time.
					if (matcher.matches())
					{
						String user = matcher.group("name");
						// Matching lines whose name group is exactly "-" are not recorded.
						if ("-".equals(user))
						{
							continue;
						}
						String date = matcher.group("date");
						String time = matcher.group("time");
						// Appended to the servlet's shared list. It keeps growing across requests and
						// files until ResetAnalyser, so analysing a file twice counts its lines
						// twice.
						logStats.logStats.add(new LogStat(user, date, time, ""));
					}
				}
				}
				resp.getWriter().write("<div>Logs from " + myFileName + " have been added!</div>");
			}
			// The same files also go to the cluster analyser, whose progress /status/nodes reports.
			iumClusterAnalyzer.analyseLogs(paths.toArray(new String[0]));
			resp.getWriter().write("</body></html>");
		}
		catch (Exception e)
		{
			log.error("Exception:" + e.getMessage(), e);
			try
			{
				// Both messages are written, e.g. "Error1 <message>" followed by "Error reading
				// File <last name looked up>".
				resp.getWriter().write("Error1 " + e.getMessage());
			}
			catch (IOException e1)
			{
				log.error("Exception:" + e.getMessage(), e);
			}
			try
			{
				resp.getWriter().write("Error reading File " + myFileName);
			}
			catch (IOException e1)
			{
				log.error("Exception:" + e1.getMessage(), e1);
			}
		}
	}

	private void getResults(HttpServletResponse resp)
	{
		resp.setContentType("text/csv");
		// "inline" together with a file name lets the browser either show the CSV or save it as
		// results.csv.
		resp.setHeader("Content-Disposition", "inline; filename=results.csv");
		try
		{
			resp.getWriter().write("date,time,hour,user\n");
			for (LogStat user : logStats.logStats)
			{
				// One row per stored record in insertion order: date, time, getShortTime() and
				// user, matching the header above.
				resp.getWriter().write(user.date + "," + user.time + "," + user.getShortTime() + "," + user.user + "\n");
			}
		}
		catch (Exception e)
		{
			log.error("Exception:" + e.getMessage(), e);
			try
			{
				resp.getWriter().write("Error reading results");
			}
			catch (IOException e1)
			{
				log.error("Exception:" + e1.getMessage(), e1);
			}
		}
	}

	private void downloadBackup(HttpServletResponse resp, String ind)
	{
		try
		{
			int id = Integer.parseInt(ind);
			// Null for an id past the end of the listing or a missing export folder; the response
			// is then left empty.
			String myFilename = getBackupByIndex(id);
			if (myFilename == null)
			{
				return;
			}

			// Backups are read from the export folder under the Jira home, not from the DAO's log
			// directory.
			try (FileInputStream fis = new FileInputStream(home + "/export/" + myFilename);
				BufferedInputStream bis = new BufferedInputStream(fis))
			{

			// Headers are set only after the file has opened, so a missing file leaves the
			// text/html type from the caller and no attachment header.
			resp.setContentType("application/octet-stream");
			resp.setHeader("Content-Disposition", "attachment; filename=" + myFilename);

			int bytesRead = 0;
			byte[] dataBuffer = new byte[1024];
			// Copies in 1024-byte chunks; writing only bytesRead bytes keeps a short final chunk
			// from sending stale buffer data.
			while ((bytesRead = bis.read(dataBuffer, 0, 1024)) != -1)
			{
				resp.getOutputStream().write(dataBuffer, 0, bytesRead);
			}
			}
		}
		catch (FileNotFoundException e)
		{
			log.error("Exception:" + e.getMessage(), e);
		}
		catch (IOException e)
		{
			log.error("Exception:" + e.getMessage(), e);
		}
	}

	/**
	 * Listed like the main viewer lists the export folder, so its ids point here; null when the
	 * folder is missing.
	 */
	public String[] listBackups()
	{
		return names(listFiles(home + "/export", dao.getFileFilter()));
	}

	private String getBackupByIndex(int id)
	{
		String[] res = listBackups();
		// An id at or beyond the listing's length, or a missing folder, yields null.
		if (res != null && id < res.length)
		{
			return res[id];
		}
		return null;
	}

	/**
	 * The names of the main viewer's listing (same filter and order), so its ids point here.
	 */
	public String[] listLogs()
	{
		return names(listLogs(dao.getFileFilter()));
	}

	private static String[] names(List<Map<String, String>> res)
	{
		// Keeps only each entry's "name" value in listing order; a null listing stays null rather
		// than becoming an empty array.
		return res == null ? null : res.stream().map(m -> m.get("name")).toArray(String[]::new);
	}

	private String getLogByIndex(int id)
	{
		String[] res = listLogs();
		if (res != null && id < res.length)
		{
			return res[id];
		}
		return null;
	}

	private void resetAnalyser(HttpServletResponse resp)
	{
		resp.setContentType("text/html");
		// Clears the records before the confirmation is written, so the list is emptied even if
		// writing the page fails.
		logStats.emptyLogStats();
		try
		{
			resp.getWriter().write("<html><body><h1>Analyzer has been reset</h1></body></html>");
		}
		catch (IOException e)
		{
			log.error("Exception:" + e.getMessage(), e);
		}
	}
}
