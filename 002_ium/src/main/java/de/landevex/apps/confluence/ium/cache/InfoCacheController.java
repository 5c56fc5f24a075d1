/*
 * Read-only REST endpoints under /cache return the current contents of the property cache and the
 * user cache as JSON. Each response wraps the values in a map under the key "properties". A
 * missing manager yields an empty JSON object instead of an error.
 */
package de.landevex.apps.confluence.ium.cache;

import de.landevex.apps.confluence.ium.config.DAO;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/cache")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class InfoCacheController {

    private static final Logger LOG = LoggerFactory.getLogger(InfoCacheController.class);

    public final UserCachedManager userCachedManager;

    @Inject
    public InfoCacheController(final UserCachedManager userCachedManager) {
        this.userCachedManager = userCachedManager;
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/property/list")
    public Response getCurrentConfig() {
        // DAO.propertyCachedManager is a static field read on each request, so while it is null
        // the reply is {} with status 200.
        Map<String, Map<String, String>> map = new HashMap<>();
        if (DAO.propertyCachedManager != null) {
            Map<String, String> p = DAO.propertyCachedManager.getValues();
            map.put("properties", p);
        }
        return Response.ok(map).build();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/user/list")
    public Response getUserCachedList() {
        // Same wrapper shape as the property list but with Long values, for example
        // {"properties":{"someKey":42}}. A null userCachedManager gives {}.
        Map<String, Map<String, Long>> map = new HashMap<>();
        if (userCachedManager != null) {
            Map<String, Long> p = userCachedManager.getValues();
            map.put("properties", p);
        }
        return Response.ok(map).build();
    }
}
