/*
 * Turns access log files into per-request LogStat entries, each tagged with the user's access
 * flags. extractLogs first seeds a role cache from configured groups, then calls extractLog for
 * each file with that same cache. extractLog matches each line against the regex stored in the
 * DAO, resolves each distinct user once through UserAccessor and ConfluenceAccessManager, and
 * reports progress to the ProcessingResults singleton. saveOnDisk, concatenateFiles and
 * loadFromCSV write, merge and read back results as comma-separated files.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.logViewer.config.DAO;
import de.landevex.apps.confluence.logViewer.log.FilterLogStats;
import de.landevex.apps.confluence.logViewer.log.LogStat;
import de.landevex.apps.confluence.logViewer.log.LogStats;
import de.landevex.apps.confluence.logViewer.log.ProcessingResults;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogsAnalyser {
	private static final Logger LOG = LoggerFactory.getLogger(LogsAnalyser.class);

	@ComponentImport
	private final PermissionManager permissionManager;

	@ComponentImport
	private final SpacePermissionManager spacePermissionManager;

	@ComponentImport
	private final ConfluenceAccessManager confluenceAccessManager;

	@ComponentImport
	private final UserManager userManage;

	@ComponentImport
	private final UserAccessor userAccessor;

	@ComponentImport
	private final GroupManager groupManager;

	private final DAO dao;

	@Inject
	public LogsAnalyser(PermissionManager permissionManager, SpacePermissionManager spacePermissionManager,
			ConfluenceAccessManager confluenceAccessManager, UserManager userManage, UserAccessor userAccessor,
			GroupManager groupManager, DAO dao) {
		this.permissionManager = permissionManager;
		this.spacePermissionManager = spacePermissionManager;
		this.confluenceAccessManager = confluenceAccessManager;
		this.userManage = userManage;
		this.userAccessor = userAccessor;
		this.groupManager = groupManager;
		this.dao = dao;
	}

	/**
	 * Writes an HTML progress page while it parses each named file, adding one line per file with
	 * its match count, and returns the combined stats. Exceptions during output are logged, and an
	 * error line is attempted on the response.
	 */
	@Deprecated
	private LogStats analyseLogs(HttpServletRequest req, HttpServletResponse resp, String[] names) {
		FilterLogStats filterLogStats = new FilterLogStats(FilterLogStats.CMP_LS_60);
		LogStats ls = new LogStats();
		if (names == null || names.length == 0) {
			return ls;
		}
		Map<String, UserRole> cacheUserRoles = new HashMap<>();

		try {
			resp.setContentType("text/html");
			resp.getWriter().write("<html><body>");
			for (String name : names) {
				try {
					FilterLogStats tmp = extractLog(cacheUserRoles, name);
					resp.getWriter().write(
							"<div>Logs from " + name + " have been added! (row matched=" + tmp.getFilterlogStatatistics().size() + ")</div>");
					filterLogStats.addAll(tmp.getFilterlogStatatistics());
					tmp = null;
				} catch (IOException e) {
					resp.getWriter().write("Exception " + name + "  " + e.getMessage());
				}
			}
			resp.getWriter().write("</body></html>");
		} catch (Exception e) {
			LOG.error("Exception:" + e.getMessage(), e);
			try {
				resp.getWriter().write("Error: " + e.getMessage());
			} catch (IOException e1) {
				LOG.error("Exception:" + e.getMessage(), e);
			}
		}
		ls.logStats.addAll(filterLogStats.getFilterlogStatatistics());
		return ls;
	}

	/**
	 * True when the user holds the global VIEW permission on spaces.
	 */
	public boolean hasUserConfluenceAccess(ConfluenceUser confluenceUser) {
		return permissionManager.hasPermission(confluenceUser, Permission.VIEW, Space.class);
	}

	/**
	 * Parses one file into stats; a null or empty name yields empty stats. A file that cannot be
	 * opened or read is logged, and whatever was collected so far is returned, so the IOException
	 * in the signature does not come from reading the file.
	 */
	public FilterLogStats extractLog(Map<String, UserRole> cacheUserRoles, String name) throws IOException {
		FilterLogStats ls = new FilterLogStats(FilterLogStats.CMP_LS_60);
		if (name == null || name.length() == 0) {
			return ls;
		}

		String regEx = dao.getRegEx();
		// The pattern is compiled outside the try, so an invalid stored regex throws
		// PatternSyntaxException to the caller; extractLogs catches it and skips that file.
		Pattern pattern = Pattern.compile(regEx, Pattern.DOTALL);
		try (FileInputStream fstream = new FileInputStream(name);
				BufferedReader br = new BufferedReader(new InputStreamReader(fstream));) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Parsing filename=" + name);
			}
			String strLine;
			int lineCount = 0;
			while ((strLine = br.readLine()) != null) {
				lineCount++;
				try {
					Matcher matcher = pattern.matcher(strLine);
					// The regex must define named groups date, time and name. If a group is
					// missing, matcher.group throws IllegalArgumentException, the per-line catch
					// logs it, and the line is skipped.
					if (matcher.matches() && matcher.groupCount() >= 3 && matcher.group("date") != null && matcher.group("time") != null
							&& matcher.group("name") != null) {
						String user = matcher.group("name");
						// A user of "-", which common access-log formats use for an
						// unauthenticated request, produces no LogStat.
						if ("-".equals(user)) {
							continue;
						}

						// The one-argument decode uses the platform default charset, so "j%2Edoe"
						// becomes "j.doe". A malformed escape such as "%zz" throws, and the
						// per-line catch then drops the line.
						String decodeUser = URLDecoder.decode(user);
						// The cache is checked under both the raw and the decoded name, so each
						// distinct user costs at most two directory lookups per run, not per line.
						if (!cacheUserRoles.containsKey(user) && !cacheUserRoles.containsKey(decodeUser)) {
							ConfluenceUser applicationUser = userAccessor.getUserByName(user);
							if (applicationUser == null) {
								applicationUser = userAccessor.getUserByName(decodeUser);
							}
							if (applicationUser != null) {
								// The first flag records whether the user may use Confluence,
								// ignoring exemptions. Users found by lookup always get false as
								// the second flag.
								UserRole userRole = new UserRole(
										confluenceAccessManager.getUserAccessStatusNoExemptions(applicationUser).canUseConfluence(), false);
								if (LOG.isDebugEnabled()) {
									LOG.debug("User " + user + " has roles: " + userRole.confluenceRole);
								}
								// Keyed by the stored account name and by the raw log token, which
								// can differ in case or encoding, so later lines hit the cache.
								cacheUserRoles.put(applicationUser.getName(), userRole);
								cacheUserRoles.put(user, userRole);
							} else {
								if (LOG.isDebugEnabled()) {
									LOG.debug("User " + user + " not found  ");
								}
								// Unknown users are cached as having no access, so later lines
								// from the same user skip the lookup.
								cacheUserRoles.put(user, new UserRole(false, false));
							}
						}
						String date = matcher.group("date");
						String time = matcher.group("time");
						// The path is read only when the regex has at least four groups. If none
						// of them is named "path", optionalGroup yields null, which becomes "".
						String path = matcher.groupCount() >= 4 ? Objects.toString(optionalGroup(matcher, "path"), "") : "";
						// The raw key is tried first, then the decoded one. For example, a token
						// "j%2Edoe" finds an entry seeded for group member "j.doe" under its
						// decoded key, so that line carries both flags as true.
						if (cacheUserRoles.containsKey(user)) {
							UserRole userRole = cacheUserRoles.get(user);
							ls.add(new LogStat(user, date, time, path, userRole.confluenceRole, userRole.iumRole));
						} else if (cacheUserRoles.containsKey(decodeUser)) {
							UserRole userRole = cacheUserRoles.get(decodeUser);
							ls.add(new LogStat(user, date, time, path, userRole.confluenceRole, userRole.iumRole));
						} else {
							ls.add(new LogStat(user, date, time, path));
						}
					}
				} catch (Exception e) {
					LOG.error("Exception parse  " + e.getMessage(), e);
				}
				// Every 100 lines the running match count is published, so a progress view can
				// follow a large file while it is still being parsed.
				if (lineCount % 100 == 0) {
					ProcessingResults.getInstance().addResult(name, ls.getFilterlogStatatistics().size());
				}
			}
			if (LOG.isTraceEnabled()) {
				for (LogStat user : ls.getFilterlogStatatistics()) {

					LOG.trace(user.date + "," + user.time + "," + user.path + "," + user.user);
				}
			}
		} catch (Exception e) {
			LOG.error("Exception parse  " + e.getMessage(), e);
		}

		return ls;
	}

	/** The named group's value, or null when the regex has no such group or it matched nothing. */
	static String optionalGroup(Matcher matcher, String group) {
		try {
			return matcher.group(group);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Parses the files in the given order, sharing one role cache across all of them; null or
	 * empty input gives empty stats. A file that fails is logged and skipped, and the remaining
	 * files are still parsed.
	 */
	public LogStats extractLogs(String[] names) {
		LogStats ls = new LogStats();
		Map<String, UserRole> cacheUserRoles = new HashMap<>();
		if (names == null || names.length == 0) {
			return ls;
		}
		// Members of each configured group are pre-cached with both flags true, so their lines
		// skip the lookup. A group that is not found is ignored, and a failing lookup is logged
		// without stopping the other groups.
		List<String> softwareDisableGroup = dao.getConfluenceDisableGroups();
		softwareDisableGroup.stream().forEach(dGroup -> {
			try {
				Group group = groupManager.getGroup(dGroup);
				if (group != null) {
					Collection<String> userNames = userAccessor.getMemberNamesAsList(group);
					for (String user : userNames) {
						cacheUserRoles.put(user, new UserRole(true, true));
					}
				}
			} catch (Exception e1) {
				LOG.error("Exception:" + e1.getMessage(), e1);
			}
		});

		for (String name : names) {
			try {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Parse filename=" + name);
				}
				// Setting the count to 0 first marks the file as started in ProcessingResults; the
				// final count overwrites it once parsing ends.
				ProcessingResults.getInstance().addResult(name, 0);
				FilterLogStats tmp = extractLog(cacheUserRoles, name);
				ProcessingResults.getInstance().addResult(name, tmp.getFilterlogStatatistics().size());
				if (LOG.isDebugEnabled()) {
					LOG.debug("Parsed filename=" + name);
				}
				if (LOG.isTraceEnabled()) {
					for (LogStat user : tmp.getFilterlogStatatistics()) {

						LOG.trace(user.date + "," + user.time + "," + user.path + "," + user.user);
					}
				}
				ls.logStats.addAll(tmp.getFilterlogStatatistics());
				tmp = null;
			} catch (Exception e) {
				LOG.error("Exception:" + e.getMessage(), e);
			}
		}

		return ls;
	}

	/**
	 * Writes a header and one row per stat with date, time, user and the first flag; path and the
	 * second flag are not written. PrintWriter hides write errors, so checkError turns them into
	 * an IOException. Any failure, including an unopenable file, returns false.
	 */
	public boolean saveOnDisk(File csvFile, LogStats ls) {
		try (PrintWriter pw = new PrintWriter(csvFile)) {
			pw.write("date,time,user,conf\n");
			for (LogStat user : ls.logStats) {
				pw.write(user.date + "," + user.time + "," + user.user + "," + user.confluenceRole + "\n");
			}
			if (pw.checkError()) {
				throw new IOException("Write failed: " + csvFile);
			}
		} catch (IOException e) {
			LOG.error("Exception:" + e.getMessage(), e);
			return false;
		}
		return true;
	}

	/**
	 * Merges CSV files into the output file, which is overwritten. The header is taken once, from
	 * the first file that has a line, and the first line of every other file is dropped. For
	 * example, file A with a header and 2 rows plus file B with a header and 3 rows gives one
	 * header and 5 rows. An I/O error propagates and leaves partial output.
	 */
	public void concatenateFiles(String[] inputFilePaths, String outputFilePath) throws IOException {
		// Use a BufferedWriter to write the combined data to the output file
		boolean wroteHeader = false;
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFilePath));) {
			for (String inputFilePath : inputFilePaths) {
				try (BufferedReader reader = new BufferedReader(new FileReader(inputFilePath));) {
					// Read the header of the current input file and write it to the output
					// file
					String line = reader.readLine();
					if (!wroteHeader && line != null) {
						writer.write(line);
						writer.newLine();
						wroteHeader = true;
					}
					// Read the remaining lines of the input file and write them to the
					// output file
					while ((line = reader.readLine()) != null) {
						writer.write(line);
						writer.newLine();
					}
				}
			}
		}
	}

	/**
	 * Reads stats back, skipping the first line as the header and ignoring rows with fewer than
	 * three fields. A file written by saveOnDisk has four columns, so the second flag reads as
	 * false and path is "". Errors are logged, and the rows read so far are returned.
	 */
	public LogStats loadFromCSV(File csvFile) {
		LogStats ls = new LogStats();
		try (BufferedReader reader = new BufferedReader(new FileReader(csvFile));) {
			String line;
			reader.readLine();
			while ((line = reader.readLine()) != null) {
				String[] parts = line.split(",");
				if (parts.length >= 3) {
					String date = parts[0];
					String time = parts[1];
					String user = parts[2];
					// Boolean.parseBoolean returns true only for "true" in any case; any other
					// text, or a missing column, gives false.
					String jira = parts.length >= 4 ? parts[3] : "false";
					String jsm = parts.length >= 5 ? parts[4] : "false";

					LogStat logStat = new LogStat(user, date, time, "", Boolean.parseBoolean(jira), Boolean.parseBoolean(jsm));
					ls.logStats.add(logStat);
				}
			}
		} catch (Exception e) {
			LOG.error("Exception:" + e.getMessage(), e);
		}
		if (LOG.isTraceEnabled()) {
			for (LogStat logStat : ls.logStats) {
				LOG.trace("LogStat: " + logStat.user + " " + logStat.date + " " + logStat.time);
			}
		}
		return ls;
	}

	/**
	 * Holds a user's cached flags during parsing. confluenceRole says whether the user may use
	 * Confluence; iumRole is true only for members of the configured groups. As a non-static inner
	 * class, each instance keeps a reference to its enclosing analyser.
	 */
	private class UserRole {
		private boolean confluenceRole;
		private boolean iumRole;

		public UserRole(boolean confluenceRole) {
			this(confluenceRole, false);
		}

		public UserRole(boolean confluenceRole, boolean iumRole) {
			this.confluenceRole = confluenceRole;
			this.iumRole = iumRole;
		}

		public boolean isConfluenceRole() {
			return confluenceRole;
		}

		public void setConfluenceRole(boolean confluenceRole) {
			this.confluenceRole = confluenceRole;
		}

		public boolean isIumRole() {
			return iumRole;
		}

		public void setIumRole(boolean iumRole) {
			this.iumRole = iumRole;
		}

		@Override
		public String toString() {
			return "UserRole{" + "confluenceRole=" + confluenceRole + ", iumRole=" + iumRole + '}';
		}
	}
}
