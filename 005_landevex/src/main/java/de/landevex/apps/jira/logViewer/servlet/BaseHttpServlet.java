package de.landevex.apps.jira.logViewer.servlet;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.log.FileInfo;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HttpServlet} sub-class with the directory listing shared by the log viewer servlets.
 */
public abstract class BaseHttpServlet extends HttpServlet {
    private static final Logger LOG = LoggerFactory.getLogger(BaseHttpServlet.class);

    private final DAO dao;

    protected BaseHttpServlet(DAO dao) {
        this.dao = dao;
    }

    /**
     * Lists the stored log directory: directories always, regular files only when their bare name
     * matches the glob (empty = all). Sorted by lower-cased name; null on any failure.
     */
    protected List<Map<String, String>> listLogs(String globPattern) {
        return listFiles(dao.getLogDir(), globPattern);
    }

    /**
     * The same listing for any directory.
     */
    protected List<Map<String, String>> listFiles(String directory, String globPattern) {
        String pattern = StringUtils.isEmpty(globPattern) ? "*" : globPattern;
        try {
            Path dir = Paths.get(directory);
            FileSystem fs = dir.getFileSystem();
            PathMatcher matcher = fs.getPathMatcher("glob:" + pattern);
            DirectoryStream.Filter<Path> filter = entry -> Files.isDirectory(entry)
                    || (Files.isRegularFile(entry) && matcher.matches(entry.getFileName()));
            List<File> files = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filter)) {
                for (Path entry : stream) {
                    files.add(entry.toFile());
                }
            }
            files.sort(Comparator.comparing(f -> f.getName().toLowerCase()));
            List<Map<String, String>> retVal = new ArrayList<>();
            files.forEach(f -> retVal.add(FileInfo.toMap(f)));
            return retVal;
        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
        }
        return null;
    }
}
