package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.config.util.BootstrapUtils;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Servlet responsible for managing images related to ium (such as logos).
 */
@Component
@UnrestrictedAccess
@SuppressWarnings("deprecation")
public class ImageServlet extends HttpServlet {

    private static final Logger LOG = LoggerFactory.getLogger(ImageServlet.class);
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final long MAX_FILE_SIZE = 3 * 1024 * 1024; // 3 MB

    @ComponentImport
    private final UserManager userManager;
    private final ImageServletUtil imageServletUtil;
    private final IUMHelperCacheService helperCacheService;

    @Inject
    public ImageServlet(UserManager userManager, ImageServletUtil imageServletUtil, IUMHelperCacheService helperCacheService) {
        this.userManager = userManager;
        this.imageServletUtil = imageServletUtil;
        this.helperCacheService = helperCacheService;
    }

    /**
     * Handles GET requests to the servlet.
     *
     * @param request  The HttpServletRequest object containing information about the request.
     * @param response The HttpServletResponse object used to send the response back to the client.
     * @throws ServletException If a servlet-specific error occurs.
     * @throws IOException      If an I/O error occurs while handling the request or response.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        LOG.debug("ImageServlet="+request.getRequestURI());
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous requests are let through; logged-in users need the disable group or admin rights
        if ( user != null && !helperCacheService.isUserInDisableGroups(user) && !userManager.isAdmin((user).getKey()) ) {
            LOG.warn("Path traversal attempt detected: " + user.getName());
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied: User access not allowed.");
            return;
        }

        // Delegate the GET request processing to another class/method
        imageServletUtil.processGet(request, response);
    }


    /**
     * Handles POST requests to the servlet.
     *
     * @param request  The HttpServletRequest object containing information about the request.
     * @param response The HttpServletResponse object used to send the response back to the client.
     * @throws ServletException If a servlet-specific error occurs.
     * @throws IOException      If an I/O error occurs while handling the request or response.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null || ((!helperCacheService.isUserInDisableGroups(user)) && (!userManager.isAdmin((user).getKey())))) {
            LOG.warn("Path traversal attempt detected: " + (user == null ? "anonymous" : user.getName()));
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Access denied: User access not allowed.");
            return;
        }
		if (JakartaServletFileUpload.isMultipartContent(request)) {
            try{
                String fileName = doUploadPicture(request, response);
                if(fileName!=null) {
                    response.setContentType("text/plain");
                    PrintWriter out=response.getWriter();
                    out.write(fileName);
                    out.close();
                    return;
                }
            }catch(Exception e) {
                if (!response.isCommitted()) {
                    response.setContentType("text/html");
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
                }
                return;
            }
        }
        response.setContentType("text/html");
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "Image file not uploaded");
        return;
    }

    /**
     * Stores the uploaded picture in the uploads directory and records it as the logo.
     *
     * @param request the multipart request carrying the file
     * @return the stored file name, or null if nothing was stored
     */
    private String doUploadPicture(HttpServletRequest request,HttpServletResponse response) {
        File uploadPath = imageServletUtil.getUploadsDirectory();
        String fileName = null;

        try {
             File repository=new File(BootstrapUtils.getBootstrapManager().getFilePathProperty("struts.multipart.saveDir"));
            DiskFileItemFactory factory = DiskFileItemFactory.builder().setPath(repository.toPath()).get();
            JakartaServletFileUpload upload = new JakartaServletFileUpload(factory);
            upload.setFileSizeMax(MAX_FILE_SIZE);
            
            List<FileItem> items = upload.parseRequest(request);
            Iterator<FileItem> iter = items.iterator();
            while (iter.hasNext()) {
                FileItem item = iter.next();

                if (!item.isFormField()) {
                    // Check file size and throw an exception if it exceeds the maximum
                    if (item.getSize() > MAX_FILE_SIZE) {
                        throw new RuntimeException("File size exceeds the limit");
                    }
                    fileName = new File(item.getName()).getName();
                    File storeFile = new File(uploadPath, fileName);
                    item.write(storeFile.toPath());
                    request.setAttribute("message", "File upload success!");
                    DAO.updateUrlLogo(fileName);
                }
            }
        } catch (Exception ex) {
            request.setAttribute("message", "File upload failed due to " + ex);
            fileName = null;
        }
        return fileName;
    }

}
