/*
 * Admin-only REST endpoint that reports log-processing progress across the cluster. It counts the
 * entries in the stored SYNC_FILES value as completed, compares them with the number of cluster
 * nodes, and adds whatever results the shared ProcessingResults singleton holds.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;

import de.landevex.apps.confluence.logViewer.config.DAO;
import de.landevex.apps.confluence.logViewer.log.ProcessingResults;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/status")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class RestAnalyserStatus {

    private static final Logger LOG = LoggerFactory.getLogger(RestAnalyserStatus.class);

   @ComponentImport
   private final ClusterManager clusterManager;

   @ComponentImport
   private final WebSudoManager webSudoManager;

   @ComponentImport
   private final UserManager userManager;

   private final DAO dao;
   
   @Inject
   public RestAnalyserStatus(final ClusterManager clusterManager,DAO dao,final WebSudoManager webSudoManager,final UserManager userManager) {
      this.clusterManager = clusterManager;
      this.dao = dao;
      this.webSudoManager = webSudoManager;
      this.userManager = userManager;

   }

   @GET
   @Path("/nodes")
   public Response checkParsedStatus(@Context HttpServletRequest req) throws IOException {
	   // Callers who are not web-sudo administrators get 403 before any stored value is read.
	   if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
	      return Response.status(Response.Status.FORBIDDEN).build();
	   }
	   
	    // SYNC_FILES is a comma-separated list whose entry count becomes "completed": "a,b,c"
	    // gives 3, and null or empty leaves 0; split drops trailing empty entries, so "a,b,"
	    // counts 2.
	    String value = dao.getValue("SYNC_FILES");
		int syncFiles = 0;
	    // One node is the default, so a non-clustered instance reports a single node.
	    int nodeSize = 1;
	    
	    if(!StringUtils.isEmpty(value)) { 
	    		syncFiles = value.split(",").length;
	    }
	    
	    if(clusterManager.isClustered()) {
	    		nodeSize = clusterManager.getAllNodesInformation().size();
	    }
	    
	    LOG.info("checkParsedStatus value:"+value+" syncFiles:"+syncFiles);
	    Map<String, Object> retVal = new HashMap<>();
	    retVal.put("nodes", nodeSize);
	    retVal.put("completed", syncFiles);
	    // Results come from a process-wide singleton, not from the DAO, so every call sees the
	    // same shared state.
	    retVal.put("results", ProcessingResults.getInstance().getResults());
	    return Response.ok(retVal).build();
   }
   

    
}
