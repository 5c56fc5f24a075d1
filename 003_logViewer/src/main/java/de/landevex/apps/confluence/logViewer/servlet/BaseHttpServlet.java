/*
 * Lists files for the admin viewer pages. It reads either the log directory configured in the DAO
 * or the "backups" folder under the configured local home, sorts the entries by name ignoring
 * case, and turns each entry into a string map through FileInfo. Every listing method catches any
 * exception, logs it and returns null instead of a list, so callers must handle a null result.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.confluence.setup.BootstrapManager;

import de.landevex.apps.confluence.logViewer.config.DAO;
import de.landevex.apps.confluence.logViewer.log.FileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HttpServlet} sub-class which provide generic methods for sub-class
 * servlets.
 */
public abstract class BaseHttpServlet extends HttpServlet {
	private static final Logger LOG = LoggerFactory.getLogger(BaseHttpServlet.class);

 
	private final BootstrapManager bootstrapManager;
 
	private final DAO dao;

	protected BaseHttpServlet(BootstrapManager bootstrapManager,DAO dao) {
		this.bootstrapManager = bootstrapManager;
		this.dao = dao;
	}

	/**
	 * {@link Comparator} for sorting {@link File} via their name.
	 */
	protected static final Comparator<File> FILE_NAME = new Comparator<File>() {
		@Override
		public int compare(File f1, File f2) {
			return f1.getName().compareToIgnoreCase(f2.getName());
		}
	};

	/**
	 * Lists every entry of the log directory, subdirectories included, with no filter. If the
	 * directory is missing or unreadable, listFiles yields null, Arrays.sort throws, and the catch
	 * makes the method return null.
	 */
	protected List<Map<String, String>> listLogs() {
		try {
			File homeDir = new File(dao.getLogDir());
			File[] res = homeDir.listFiles();
			Arrays.sort(res, FILE_NAME);
			return FileInfo.toFileInfos(res);
		} catch (Exception e) {
			LOG.error("Exception:" + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Keeps every subdirectory but only those regular files whose name matches the glob. A null or
	 * empty pattern becomes "*", so all files pass. With "*.log", the entries "access.log" and a
	 * folder "archive" are kept, but "access.txt" is dropped.
	 */
	protected List<Map<String, String>> listLogs(String pattern) {

		List<Map<String, String>> retVal = new ArrayList<>();
		if (StringUtils.isEmpty(pattern)) {
			pattern = "*";
		}
		// The filter lambda below needs an effectively final copy, because pattern itself is
		// reassigned above.
		final String filePattern = pattern;
		try {

			Path dir = Paths.get(dao.getLogDir());
			final FileSystem fs = dir.getFileSystem();

			List<File> fileList = new ArrayList<File>();
			// directories are always listed, regular files only when they match the glob
			DirectoryStream.Filter<Path> filter = entry -> Files.isDirectory(entry)
					|| (Files.isRegularFile(entry) && fs.getPathMatcher("glob:" + filePattern).matches(entry.getFileName()));

			// The try-with-resources closes the directory stream. The names are sorted only after
			// every entry has been collected.
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter)) {
				for (Path entry : stream) {
					fileList.add(entry.toFile());
				}
				// Lower-cased names give the same case-insensitive order that FILE_NAME uses for
				// the unfiltered listings.
				Collections.sort(fileList, Comparator.comparing(p -> p.getName().toLowerCase()));
				fileList.forEach(p -> retVal.add(FileInfo.toMap(p)));
				return retVal;
			} catch (IOException e) {
				LOG.error("Exception:" + e.getMessage(), e);
			}
		} catch (Exception e) {
			LOG.error("Exception:" + e.getMessage(), e);
		}
		return null;
	}

	protected List<Map<String, String>> listBackups() {
		try {
			// Backups are looked for in a "backups" folder beneath the configured local home. If
			// that folder is absent, listFiles gives null and the method ends up returning null.
			File homeDir = new File(bootstrapManager.getConfiguredLocalHome(), "/backups");
			if (LOG.isDebugEnabled()) {
				LOG.debug("homeDir=" + homeDir.getPath());
			}
			File[] res = homeDir.listFiles();

			Arrays.sort(res, FILE_NAME);
			return FileInfo.toFileInfos(res);
		} catch (Exception e) {
			LOG.error("Exception:" + e.getMessage(), e);
		}
		return null;
	}

}
