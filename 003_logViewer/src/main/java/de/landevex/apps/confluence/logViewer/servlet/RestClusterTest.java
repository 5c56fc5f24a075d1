/*
 * Admin-only diagnostic endpoints for a cluster: reading a text file under the local home
 * directory, listing known nodes together with the shared home directory, and passing a message to
 * IUMClusterAnalyzer. Each endpoint checks web-sudo admin access first; readSharedFile holds the
 * path check, and findTomcatFileOrDirectory is a standalone static search over Tomcat-related
 * directories.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;

import de.landevex.apps.confluence.logViewer.listener.IUMClusterAnalyzer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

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

@Path("/test")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class RestClusterTest {

    private static final Logger LOG = LoggerFactory.getLogger(RestClusterTest.class);

   @ComponentImport
   private final BootstrapManager bootstrapManager;
   
   @ComponentImport
   private final ClusterManager clusterManager;

   @ComponentImport
    private final ApplicationProperties applicationProperties;
   
   private final IUMClusterAnalyzer iumClusterAnalyzer;

   @ComponentImport
   private final WebSudoManager webSudoManager;

   @ComponentImport
   private final UserManager userManager;
   
   @Inject
    public RestClusterTest(final BootstrapManager bootstrapManager, final ClusterManager clusterManager, final ApplicationProperties applicationProperties,final IUMClusterAnalyzer iumClusterAnalyzer, final WebSudoManager webSudoManager, final UserManager userManager ) {
      this.bootstrapManager = bootstrapManager;
      this.clusterManager=clusterManager;
      this.applicationProperties = applicationProperties;
      this.iumClusterAnalyzer = iumClusterAnalyzer;
      this.webSudoManager = webSudoManager;
      this.userManager = userManager;
   }

   @GET
   @Path("/fn")
   public Response readFile(@Context HttpServletRequest req,@QueryParam("filename") String filename) throws IOException {
       if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
          return Response.status(Response.Status.FORBIDDEN).build();
       }

       // An IOException from the path check, a missing file or the read propagates out of the
       // resource method instead of becoming a response here.
       String body = readSharedFile(filename);
       return Response.ok(body).build();
   }

   
   @GET
   @Path("/node")
   public Response getNodes(@Context HttpServletRequest req) throws IOException {
       if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
          return Response.status(Response.Status.FORBIDDEN).build();
       }
       Collection<ClusterNodeInformation> nodes = clusterManager.getAllNodesInformation();
       Map<String, Object> retVal = new HashMap<>();
       // Each node is keyed by its anonymized identifier, with a placeholder text when the
       // readable name is absent.
       for (ClusterNodeInformation node : nodes) {
    	   	Map<String, Object> nodeInfo = new HashMap<>();
    	   	nodeInfo.put("AnonymizedNodeIdentifier", node.getAnonymizedNodeIdentifier());
    	   	nodeInfo.put("humanReadableNodeName", node.humanReadableNodeName().isPresent() ? node.humanReadableNodeName().get() : "missing humanReadableNodeName");
    	   	nodeInfo.put("LocalSocketAddress", node.getLocalSocketAddress().toString());
	       retVal.put(node.getAnonymizedNodeIdentifier(), nodeInfo);
       }
       // Stored under a fixed key in the same map as the nodes, so the response mixes node entries
       // with this one extra entry.
       retVal.put("applicationProperties",applicationProperties.getSharedHomeDirectory());
       return Response.ok(retVal).build();
   }   
  
   @GET
   @Path("/msg")
   public Response sendMessage(@Context HttpServletRequest req,@QueryParam("message") String message) throws IOException {
       if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
          return Response.status(Response.Status.FORBIDDEN).build();
       }
       // The message is forwarded unchanged and echoed back as the body.
       this.iumClusterAnalyzer.sendMessage(message);
       return Response.ok(message).build();
   }   
   
   /**
	 * Reads a file relative to the local home directory.
	 * 
	 * @param filename name of the file inside the home directory
	 * @return the file content
	 * @throws IOException if the file does not exist or cannot be read
	 */
   public String readSharedFile(String filename) throws IOException {
	   
	      File localHome = this.bootstrapManager.getLocalHome();
	      File targetFile =  new File(localHome, filename);
	      
	      // Reject names that point outside the home directory
	      if (!targetFile.getCanonicalPath().startsWith(localHome.getCanonicalPath() + File.separator)) {
	          // Canonical paths collapse "..": with home /data/home, "../etc/x" becomes
	          // /data/etc/x and is rejected; appending the separator also rejects siblings such as
	          // /data/home2 and the home directory itself.
	          throw new IOException("Invalid file name: " + filename);
	      }
	      
	      if (!targetFile.exists()) {
	          throw new IOException("File does not exist: " + targetFile.getAbsolutePath());
	      }

      // Files.readString decodes the whole file as UTF-8 and throws on malformed input.
      return Files.readString(targetFile.toPath());
    }
   
    /**
     * Searches for a file or directory used by Tomcat.
     * @param fileOrDirectoryName The name of the file or directory to search for.
     * @return The absolute path to the file or directory, or null if not found.
     */
    public static String findTomcatFileOrDirectory(String fileOrDirectoryName) {
        // Check the catalina.base directory first
        String catalinaBase = System.getProperty("catalina.base");
        // Existence alone is checked, so a file or a directory of that name is accepted; with
        // catalina.base unset, the null parent makes File resolve the name against the process
        // working directory.
        File file = new File(catalinaBase, fileOrDirectoryName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        // Check the catalina.home directory if not found in catalina.base
        String catalinaHome = System.getProperty("catalina.home");
        file = new File(catalinaHome, fileOrDirectoryName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        // Check the working directory if not found elsewhere
        String workingDirectory = System.getProperty("working.dir");
        // The property is joined to "../" by plain concatenation, so "/opt/app/" gives the parent
        // /opt/app/../, that is /opt.
        file = new File(workingDirectory + "../", fileOrDirectoryName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        // Null means none of the three locations held the name.
        return null;
    }
   
}
