/*
 * Admin-only servlet for viewing and downloading log files and analysing their access lines,
 * chosen by the "action" request parameter. Each request first passes the WebSudo and admin check
 * in doGet or doPost, which then dispatch to a private handler. Analysis parses the chosen files
 * with the regex held by the DAO and appends one LogStat per matching line to the LogStats stored
 * in the caller's HTTP session. That list grows across "analyse" requests until "reset" empties
 * it, and "results" exports it as CSV, so results depend on the session's earlier calls.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.confluence.logViewer.config.DAO;
import de.landevex.apps.confluence.logViewer.listener.IUMClusterAnalyzer;
import de.landevex.apps.confluence.logViewer.log.LogStat;
import de.landevex.apps.confluence.logViewer.log.LogStats;
import de.landevex.apps.confluence.logViewer.utils.UtilLogStats;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogViewer extends BaseHttpServlet {
	private static final Logger LOG = LoggerFactory.getLogger(LogViewer.class);

	/**
	 * Size threshold of 2 * 1024 * 1024 = 2,097,152 bytes, above which a log is streamed raw
	 * instead of rendered through the template.
	 */
	private static final long MB_2 = 2 * 1024 * 1024;


	@ComponentImport
	private final WebSudoManager webSudoManager;
	@ComponentImport
	private final UserManager userManager;
	@ComponentImport
	private final BootstrapManager bootstrapManager;
	@ComponentImport
	private final TemplateRenderer renderer;

	private final DAO dao;

	private final IUMClusterAnalyzer iumClusterAnalyzer;


	@Inject
	public LogViewer(WebSudoManager webSudoManager,
			UserManager userManager,
			BootstrapManager bootstrapManager,
			TemplateRenderer renderer,
			DAO dao, IUMClusterAnalyzer iumClusterAnalyzer) {
		super(bootstrapManager, dao);
		this.webSudoManager = webSudoManager;
		this.userManager = userManager;
		this.bootstrapManager = bootstrapManager;
		this.renderer = renderer;
		this.dao = dao;
		this.iumClusterAnalyzer = iumClusterAnalyzer;
	}


	/**
	 * Supported actions are showLog, downloadBackup, results and charts. Any other or missing
	 * action writes nothing beyond the content type.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		resp.setContentType("text/html");
		try {
			webSudoManager.willExecuteWebSudoRequest(req);
			UserProfile user = userManager.getRemoteUser(req);
			// A missing user or a non-admin is handled like an expired WebSudo session, so both
			// end in enforceWebSudoProtection below instead of an error page.
			if ((user == null) || (!userManager.isAdmin(user.getUserKey()))) {
				throw new WebSudoSessionException();
			}

			String myPar = req.getParameter("action");
			if("showLog".equals(myPar)){
				viewLogs2(req, resp, req.getParameter("name"));
			}else if("downloadBackup".equals(myPar)){
				downloadBackup(resp, req.getParameter("name"));
			}else if("results".equals(myPar)){
				getResults(req, resp);
			}else if("charts".equals(myPar)){
				doCharts(req, resp);
			}

		} catch (WebSudoSessionException wes) {
			LOG.error("Exception:"+wes.getMessage(),wes);
			webSudoManager.enforceWebSudoProtection(req, resp);
		}
	}




	/**
	 * Files larger than MB_2 are sent line by line as plain text with "\n" endings. Smaller files,
	 * missing files, and large files whose streaming fails all fall through to the velocity
	 * template, which gets only the file name.
	 */
	private void viewLogs2(HttpServletRequest request, HttpServletResponse response, String fileName) throws IOException {
		Map<String, Object> context = new HashMap<>();

		File file = new File(fileName);

		if (file.exists() && file.length() > MB_2) {
			response.setContentType("text/plain");
			try (BufferedReader br = new BufferedReader(new FileReader(file));) {
				String line;
				while ((line = br.readLine()) != null) {
					response.getWriter().write(line);
					response.getWriter().write("\n");
				}
				response.getWriter().flush();
				response.getWriter().close();
				return;
			} catch (Exception e) {
				LOG.error("Exception:"+e.getMessage(), e);
			}
		}
		// file is under the limit
		context.put("fileName", fileName);
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/logviewer-file.vm", context, response.getWriter());
	}



	/**
	 * Besides downloadBackup, results and charts, POST also handles analyse and reset, which
	 * change the session's statistics.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/html");
		try {
			webSudoManager.willExecuteWebSudoRequest(req);
			UserProfile user = userManager.getRemoteUser(req);
			if ((user == null) || (!userManager.isAdmin(user.getUserKey()))) {
				throw new WebSudoSessionException();
			}

			String myPar = req.getParameter("action");
			if("downloadBackup".equals(myPar)){
				downloadBackup(resp, req.getParameter("name"));
			}else if("analyse".equals(myPar)){
				// The session analysis runs first and writes the HTML response. The cluster
				// analyzer is then given the same names, but only when the parameter is present.
				analyseLogs(req, resp, req.getParameterValues("fn"));
				// the same files feed the file-based analysis behind the charts and /status/nodes
				if (req.getParameterValues("fn") != null) {
					iumClusterAnalyzer.analyseLogs(req.getParameterValues("fn"));
				}
			}else if("reset".equals(myPar)){
				resetAnalyser(req, resp);
			}else if("results".equals(myPar)){
				getResults(req, resp);
			}else if("charts".equals(myPar)){
				doCharts(req, resp);
			}

		} catch (WebSudoSessionException wes) {
			LOG.error("Exception:"+wes.getMessage(), wes);
			webSudoManager.enforceWebSudoProtection(req, resp);
		}
	}

	private void doCharts(HttpServletRequest req, HttpServletResponse response) throws IOException {
		Map<String, Object> context = new HashMap<String, Object>();
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/logviewer-charts.vm", context, response.getWriter());
	}



	/**
	 * Copies the file one byte at a time into a pre block, writing each byte as a char. On any
	 * failure the message names "Error" rather than the file.
	 */
	private void viewLogs(HttpServletResponse resp, String name){
		String myFileName = "Error";
		try{

			FileInputStream fis = new FileInputStream(name);
			BufferedInputStream bis = new BufferedInputStream(fis);


			resp.setContentType("text/html");
			resp.getWriter().write("<html><body><pre style=\"text-align: left;\">");
			int abyte;
			while((abyte=bis.read())!=-1) {
				resp.getWriter().write(abyte);
			}

			resp.getWriter().write("</pre></body></html>");

			bis.close();
		}catch(Exception e){

			LOG.error("Exception:"+e.getMessage(), e);
			try {
				resp.getWriter().write("file not found:"+myFileName);
			} catch (IOException e1) {
				LOG.error("Exception:"+e1.getMessage(),e1);
			}

		}

	}



	/**
	 * Lines must match the whole pattern, because matches() is used, and compiling with DOTALL
	 * lets "." span any character. Example: for "2024-01-02 10:00:00 alice /wiki", a regex with
	 * the named groups date, time and name adds LogStat("alice", date, time, ""), since with only
	 * three groups path is not looked up.
	 */
	private void analyseLogs(HttpServletRequest req, HttpServletResponse resp, String[] names){
		if(names==null || names.length==0){
			return;
		}

		String regEx = dao.getRegEx();
		Pattern pattern = Pattern.compile(regEx, Pattern.DOTALL);
		String myFileName = "Error";

		// Stats are appended to the session's existing list, so analysing the same file twice
		// duplicates its rows.
		LogStats ls = UtilLogStats.getLogStats(req.getSession());;

		try{
			resp.setContentType("text/html");
			resp.getWriter().write("<html><body>");
			// An IOException on one file is reported in the page and the loop moves on to the next
			// name.
			for (String name : names) {
				try (FileInputStream fstream = new FileInputStream(name);
						BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {

					String strLine;
					int rowMatched = 0;
					while ((strLine = br.readLine()) != null)   {
						try{
							Matcher matcher = pattern.matcher(strLine);
							// Lines are skipped when there are fewer than three groups or any of
							// date, time and name is null. A parse exception on a single line is
							// only logged, so one bad line never aborts the file.
							if(!matcher.matches() || matcher.groupCount() < 3 || matcher.group("date")==null || matcher.group("time")==null || matcher.group("name")==null){
								continue;
							}
							String user = matcher.group("name");
							// A user of "-" marks a line without a logged-in user and is not
							// counted.
							if("-".equals(user)){
								continue;
							}
							String date = matcher.group("date");
							String time = matcher.group("time");
							// A missing or null path becomes "".
							String path = matcher.groupCount()>= 4 ? Objects.toString(LogsAnalyser.optionalGroup(matcher, "path"), "") : "";
							ls.logStats.add(new LogStat(user, date, time, path));
							rowMatched++;
						}catch(Exception ex){
							LOG.error("Exception parse  "+ex.getMessage(), ex);
						}
					}

					br.close();
					fstream.close();
					if(LOG.isDebugEnabled()){
						// At debug level this dumps the whole session list after each file,
						// including rows from earlier files and requests.
						for (LogStat user : ls.logStats) {
							LOG.debug(user.date+","+user.time +","+ user.path +","+user.user);
						}

					}
					resp.getWriter().write("<div>Logs from "+escapeHtml(name) +" have been added! (row matched="+rowMatched+")</div>");
				}catch(IOException e){
					resp.getWriter().write("Exception "+ escapeHtml(name) +"  "+escapeHtml(e.getMessage()));
				}

			}

			resp.getWriter().write("</body></html>");

		}catch(Exception e){

			LOG.error("Exception:"+e.getMessage(), e);
			try {
				resp.getWriter().write("Error: "+e.getMessage());
			} catch (IOException e1) {
				LOG.error("Exception:"+e.getMessage(), e);
			}

		}

	}

	/**
	 * The ampersand is replaced first so the entities added afterwards are not escaped again. For
	 * example, "<a&b>" becomes "&lt;a&amp;b&gt;". A null input is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Exports every accumulated LogStat as date,time,user rows. The path field is not written.
	 */
	private void getResults(HttpServletRequest req, HttpServletResponse resp){
		LogStats ls = UtilLogStats.getLogStats(req.getSession());;
		resp.setContentType("text/csv");
		resp.setHeader("Content-Disposition", "inline; filename=results.csv");
		try{
			resp.getWriter().write("date,time,user\n");
			for (LogStat user : ls.logStats) {
				resp.getWriter().write(user.date+","+user.time +",");
				resp.getWriter().write(user.user+"\n");
			}

		}catch(Exception e){
			LOG.error("Exception:"+e.getMessage(),e);
			try {
				resp.getWriter().write("Error reading results");
			} catch (IOException e1) {
				LOG.error("Exception:"+e1.getMessage(),e1);
			}
		}

	}

	/**
	 * A null name returns without writing anything. The content type and attachment header are set
	 * only after the file opens, so a missing file leaves an empty response with the caller's
	 * text/html type. The download name is file.getName(), only the last path segment, and the
	 * data is copied in 1024-byte chunks.
	 */
	private void downloadBackup(HttpServletResponse resp, String name){
		try {
			if(name==null){
				return;
			}
			File file = new File(name);
			try (FileInputStream fis = new FileInputStream(name);
					BufferedInputStream bis = new BufferedInputStream(fis)) {

			resp.setContentType("application/octet-stream");
			resp.setHeader("Content-Disposition","attachment; filename="+file.getName());

			byte[] dataBuffer = new byte[1024];
			int bytesRead;
			while((bytesRead = bis.read(dataBuffer, 0 , 1024)) != -1)
			{
				resp.getOutputStream().write(dataBuffer, 0, bytesRead);

			}
			bis.close();
			}

		} catch (FileNotFoundException e) {
			LOG.error("Exception:"+e.getMessage(), e);
		}catch(IOException ee){
			LOG.error("Exception:"+ee.getMessage(), ee);
		}
	}

	/**
	 * Empties the session's LogStats in place, so later results and analyses start from an empty
	 * list.
	 */
	private void resetAnalyser(HttpServletRequest req, HttpServletResponse resp) {
		resp.setContentType("text/html");
		LogStats ls = UtilLogStats.getLogStats(req.getSession());
		ls.emptyLogStats();
		try {
			resp.getWriter().write("<html><body><h1>Analyzer has been reset</h1></body></html>");
		} catch (IOException e) {
			LOG.error("Exception:"+e.getMessage(), e);
		}
	}
}
