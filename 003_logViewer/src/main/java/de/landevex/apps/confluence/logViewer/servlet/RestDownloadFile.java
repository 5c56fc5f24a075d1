package de.landevex.apps.confluence.logViewer.servlet;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/download")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class RestDownloadFile {

	private static final Logger LOG = LoggerFactory.getLogger(RestDownloadFile.class);

	@GET
	@Path("/")
	public Response downloadFile(@QueryParam("fileName") String fileName) {
		try {
			java.nio.file.Path filePath = Paths.get(fileName);
			String content = new String(Files.readAllBytes(filePath));
			return Response.ok(content).build();
		} catch (Exception e) {
			LOG.error("Exception:" + e.getMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Error reading file: " + e.getMessage()).build();
		}
	}

}
