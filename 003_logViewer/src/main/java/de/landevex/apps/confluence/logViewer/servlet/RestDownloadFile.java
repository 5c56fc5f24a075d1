/*
 * Returns the text of the file named by the fileName query parameter to web-sudo administrators.
 * The name is used as given, absolute or relative to the process working directory, and the whole
 * file is read into memory.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/download")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class RestDownloadFile {

	private static final Logger LOG = LoggerFactory.getLogger(RestDownloadFile.class);

	@ComponentImport
	private final WebSudoManager webSudoManager;
	@ComponentImport
	private final UserManager userManager;

	@Inject
	public RestDownloadFile(WebSudoManager webSudoManager, UserManager userManager) {
		this.webSudoManager = webSudoManager;
		this.userManager = userManager;
	}

	@GET
	@Path("/")
	public Response downloadFile(@Context HttpServletRequest req, @QueryParam("fileName") String fileName) {
		// Access is checked before the path is touched, so non-admins get 403 whatever name they
		// pass.
		if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			java.nio.file.Path filePath = Paths.get(fileName);
			// new String without a charset decodes with the platform default charset.
			String content = new String(Files.readAllBytes(filePath));
			return Response.ok(content).build();
		} catch (Exception e) {
			LOG.error("Exception:" + e.getMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Error reading file: " + e.getMessage()).build();
		}
	}

}
