package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.config.util.BootstrapUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The {@code ImageServletUtil} class provides utility methods for handling image-related operations
 * in an IUM (Intelligent User Management) application.
 * <p>
 * This class helps manage uploading, retrieving, and processing image files on the server.
 * It uses the Confluence home directory for storing and accessing images and provides security measures
 * to avoid path traversal vulnerabilities.
 * </p>
 * <p>
 * The class includes methods to handle GET requests for image files and ensure that files are downloaded
 * correctly, and it supports logging for various operations.
 * </p>
 */
@Component
public class ImageServletUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ImageServletUtil.class);
    private final String confluenceHome;

    /**
     * Constructs a new {@code ImageServletUtil} and initializes the Confluence home directory.
     * <p>
     * The Confluence home directory is obtained from the Atlassian BootstrapUtils
     * and is used as the base directory for file uploads and retrievals.
     * </p>
     */
    public ImageServletUtil() {
        confluenceHome = BootstrapUtils.getBootstrapManager().getApplicationHome();
    }

    /**
     * Processes GET requests to retrieve image files from the server.
     * <p>
     * This method handles the request, checks if the requested file exists, and ensures
     * that the file path is valid (e.g., no path traversal attempts). If the file is found,
     * it is streamed to the client with the appropriate content type.
     * </p>
     *
     * @param request  The {@link HttpServletRequest} containing the request details.
     * @param response The {@link HttpServletResponse} to send the response back to the client.
     * @throws IOException if an I/O error occurs while processing the file.
     */
    public void processGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        File uploadPath = getUploadsDirectory();
        String fileName = request.getParameter("fileName");

        if (fileName != null && !fileName.isEmpty()) {
            File imageFile = new File(uploadPath, fileName);
            String canonicalPath = imageFile.getCanonicalPath();
            String canonicalUploadPath = uploadPath.getCanonicalPath();

            if (!canonicalPath.startsWith(canonicalUploadPath + File.separator)) {
                LOG.warn("Path traversal attempt detected: " + canonicalPath);
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied: Path traversal not allowed.");
                return;
            }

            LOG.info("Processing image file: " + imageFile.getAbsolutePath());

            if (!imageFile.exists()) {
                LOG.info("Processing imageFile missing  " + imageFile.getAbsolutePath());
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "Image file not found");
                return;
            }

            response.setContentType("image/png");
            response.setContentLength((int) imageFile.length());

            try (FileInputStream fileInputStream = new FileInputStream(imageFile)) {
                OutputStream out = response.getOutputStream();
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = fileInputStream.read(buf)) >= 0) {
                    out.write(buf, 0, count);
                }
                out.close();
            }
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "File name parameter is missing");
        }
    }

    /**
     * Retrieves the directory for uploaded files.
     * <p>
     * This method ensures that the upload directory exists, creating it if necessary.
     * The directory is located within the Confluence home directory in a folder called "uploads".
     * </p>
     *
     * @return The {@link File} object representing the upload directory.
     */
    public File getUploadsDirectory() {
        File uploadDirectory = new File(confluenceHome, "uploads");
        if (!uploadDirectory.exists()) {
            uploadDirectory.mkdirs();
        }
        return uploadDirectory;
    }
}
