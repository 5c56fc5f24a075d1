/*
 * Reports over REST, at GET /status/nodes, how far a file sync has got. It counts the
 * comma-separated entries stored under SYNC_FILES, counts the live cluster nodes, and returns both
 * as JSON together with the ProcessingResults content. Only an administrator in a WebSudo session
 * gets the data; every other caller receives 403.
 */
package de.landevex.apps.jira.logViewer.servlet;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.log.ProcessingResults;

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
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RestAnalyserStatus {
    private static final Logger LOG = LoggerFactory.getLogger(RestAnalyserStatus.class);

    @ComponentImport
    private final ClusterManager clusterManager;
    private final DAO dao;
    @ComponentImport
    private final WebSudoManager webSudoManager;
    @ComponentImport
    private final UserManager userManager;

    @Inject
    public RestAnalyserStatus(ClusterManager clusterManager,
                              DAO dao,
                              WebSudoManager webSudoManager,
                              UserManager userManager
    ) {
        this.clusterManager = clusterManager;
        this.dao = dao;
        this.webSudoManager = webSudoManager;
        this.userManager = userManager;
    }


    @GET
    @Path("/nodes")
    public Response checkParsedStatus(
            @Context HttpServletRequest req
    )
            throws IOException {
        // Unlike the servlets, this endpoint does not redirect a caller without a WebSudo session;
        // it just answers 403 with no body.
        if (!isWebSudoAdmin(req)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        String value = dao.getValue("SYNC_FILES");
        LOG.info("checkParsedStatus value:"+value);
        // Defaults are zero synced files when nothing is stored and one node for an instance that
        // is not clustered.
        int syncFiles = 0;
        int nodeSize = 1;
        if(!StringUtils.isEmpty(value)) {
            // Counts entries, e.g. "a,b,c" gives 3; String.split drops trailing empty strings, so
            // "a,b," gives 2 while "a,,b" gives 3.
            syncFiles = value.split(",").length;
        }
        if (clusterManager.isClustered()) {
            // In a cluster only the nodes reported as live are counted, so the total can change
            // between calls.
            nodeSize = clusterManager.findLiveNodes().size();
        }
        LOG.info("checkParsedStatus syncFiles:"+syncFiles);
        Map<String, Object> retVal = new HashMap<>();
        retVal.put("nodes", nodeSize );
        retVal.put("completed", syncFiles );
        // Results come from the ProcessingResults singleton, shared by everything in this JVM.
        retVal.put("results", ProcessingResults.getInstance().getResults());
        return Response.ok(retVal).build();
    }

    /**
     * True for an administrator in a secure administrator session (WebSudo), the check the part's
     * servlets make; any other caller is answered 403.
     */
    private boolean isWebSudoAdmin(HttpServletRequest req) {
        try {
            // Throws when the request lacks a secure administrator session, which ends the check
            // before the user is looked up.
            webSudoManager.willExecuteWebSudoRequest(req);
        } catch (WebSudoSessionException e) {
            return false;
        }
        UserProfile user = userManager.getRemoteUser(req);
        // An anonymous request has no profile and is refused as well.
        return user != null && userManager.isAdmin(user.getUserKey());
    }
}
