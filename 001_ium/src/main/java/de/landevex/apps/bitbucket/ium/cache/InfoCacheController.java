/*
 * Serves a read-only REST endpoint that returns the clustered property cache as JSON, reaching the
 * manager through the static DAO.propertyCachedManager field.
 */
package de.landevex.apps.bitbucket.ium.cache;

import de.landevex.apps.bitbucket.ium.config.DAO;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/cache")
@Consumes({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@Component
public class InfoCacheController {

	private static final Logger LOG = LoggerFactory.getLogger(InfoCacheController.class);

    @Path("/property/list")
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getCurrentConfig() {
		// The response has the form {"properties": {key: value}}; when no manager is registered,
		// the body is an empty JSON object instead of an error.
		Map<String, Map<String, String>> map = new HashMap<>();
		if (DAO.propertyCachedManager != null) {
			Map<String, String> properties = DAO.propertyCachedManager.getValues();
			map.put("properties", properties);
		}
		return Response.ok(map).build();
	}

}
