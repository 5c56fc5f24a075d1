/*
 * Exposes three GET endpoints under /apps for the plugin's client code. "retry" asks the helper
 * service to re-enable the logged-in user and answers with a one-field JSON flag. "check" returns
 * the helper's Quota for a username. "log" lets an administrator switch the plugin's package
 * logger between DEBUG and INFO. Each endpoint catches every exception, logs it and still answers
 * 200 with a fallback body.
 */
package de.landevex.apps.bitbucket.ium.rest;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.log.LoggingService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;
import de.landevex.apps.bitbucket.ium.util.Quota;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/apps")
@Component
@UnrestrictedAccess
public class IUMRest {
	private static final Logger LOG = LoggerFactory.getLogger(IUMRest.class);

	@ComponentImport
    private final AuthenticationContext authenticationContext;

	@ComponentImport
	private SecurityService securityService;

	@ComponentImport
	private final LoggingService loggingService;

	@ComponentImport
	@Autowired
	private UserManager userManager;

	private final IUMHelperService helperService;

	@Autowired
	public IUMRest(SecurityService securityService,IUMHelperService helperService, AuthenticationContext authenticationContext,final LoggingService loggingService) {
		this.helperService = helperService;
		this.authenticationContext = authenticationContext;
		this.securityService = securityService;
		this.loggingService		= loggingService;
	}

	@GET
	@Path("/retry")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public Response attemptToEnableUser(@Context HttpServletRequest request) {
		boolean message = false;

		ApplicationUser user = authenticationContext.getCurrentUser();
		try {
			CurrentUser currentUser = helperService.enableUserFromGroup(user, request);
			// The flag is true only when the helper returns a CurrentUser whose user is set. It
			// stays false when the helper returns null, returns a CurrentUser with no user, or
			// throws.
			message = (currentUser != null && currentUser.user != null);
		} catch (Exception e) {
			LOG.error("Exception " + e.getMessage(),e);
		}

		return Response.ok("{\"warningMessage\":\"" + message + "\"}").build();
	}


    @GET
    @Path("/check")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
	public Response checkCanGetFreeSlots(@QueryParam("username") String username) {
	    Quota retVal = Quota.Empty;
		try {
			retVal = helperService.checkCanGetFreeSlots(username);
		} catch (Exception e) {
			LOG.error("Exception " + e.getMessage(),e);
		}

		return Response.ok( retVal).build();
	}

    @GET
    @Path("/log")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
	public Response switchLoggedLevel(@QueryParam("level") final int level) {
		// Anonymous callers and non-admins get 403 before any logging change is made.
		UserProfile user = userManager.getRemoteUser();
		if (user == null || !userManager.isAdmin(user.getUserKey())) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
    	String retVal;
		try {
			// Any positive level selects DEBUG and anything else selects INFO. For example,
			// level=1 gives DEBUG, while level=0, a negative value or a missing parameter (JAX-RS
			// gives 0 for an absent primitive int) gives INFO.
			retVal = level>0?"DEBUG":"INFO";
			LOG.info("setLoggerLevel = "+retVal);

			// The lambda below can only capture an effectively final variable, and retVal is
			// reassigned, so the chosen level is copied here first.
			final String toSetLevel = retVal;
			 // Runs the call with SYS_ADMIN permission granted for its duration; the second
			 // argument is the reason text for that elevation. The logger name is the plugin's
			 // root package, so every class beneath it follows the new level.
			 retVal = this.securityService.withPermission(Permission.SYS_ADMIN, "Landevex").call(() -> {
				 loggingService.setLevel("de.landevex.apps.bitbucket.ium", toSetLevel);
				 return toSetLevel;
			 });
		} catch (Exception e) {
			LOG.error("Exception " + e.getMessage(),e);
			// On failure the body is Quota.Empty, not the level string that a success returns.
			return Response.ok( Quota.Empty).build();
		}

		return Response.ok( retVal).build();
	}

	private static org.apache.log4j.Logger getLogger(final String loggerName)
    {
        // The name "root" maps to the log4j root logger; any other name is looked up as a named
        // logger.
        return "root".equals(loggerName) ? org.apache.log4j.Logger.getRootLogger() : org.apache.log4j.Logger.getLogger(loggerName);
    }
}
