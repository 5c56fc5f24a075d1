/*
 * Serves a JavaScript statement at GET /js/javascript that assigns a JSON object holding the
 * stored user CSS to landevexPortalStylerDAO, for example
 * landevexPortalStylerDAO={"userCSS":"body{}"}. The class is annotated for anonymous site access.
 * If building the JSON fails, the error is logged and an empty body is still returned with status
 * 200.
 */
package de.landevex.apps.jira.portalstyler.rest;

import com.atlassian.annotations.security.AnonymousSiteAccess;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import de.landevex.apps.jira.portalstyler.config.DAO;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/js")
@AnonymousSiteAccess
@Consumes(MediaType.TEXT_HTML)
@Produces(MediaType.TEXT_PLAIN)
public class JSPortalStylerRest {
	private static final Logger LOG = LoggerFactory.getLogger(JSPortalStylerRest.class);
    @Path("/javascript")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getConfig() {
    	String userCSS = DAO.getUserCSS();
    	DAO.getUserJS();
    	JSONObject json = new JSONObject();
    	String js = "";
    	try {
			json.put("userCSS", userCSS);
			js =  "landevexPortalStylerDAO="+json.toString();
			
		} catch (JSONException e) {
			LOG.error("JSONException"+e.getMessage(),e);
		}
          return Response.ok(js).build();
    }	
}
