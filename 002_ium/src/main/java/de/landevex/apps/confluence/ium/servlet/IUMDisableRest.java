/*
 * Exposes three JSON GET endpoints under /disable for the group-based enable/disable scheme. retry
 * asks the helper service to re-enable the calling user. check reports a quota for the first of a
 * named user's cached groups that is also in the configured disabled-groups list. active reports
 * whether the current user is in the enable groups, the disable groups, or both. The resource
 * holds no per-request state, only the two injected services.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.impl.CurrentUser;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.Quota;
import de.landevex.apps.confluence.ium.util.UserStatus;

import java.util.Arrays;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/disable")
@Consumes(MediaType.TEXT_HTML)
@Produces(MediaType.TEXT_PLAIN)
@Component
@UnrestrictedAccess
@SuppressWarnings("deprecation")
public class IUMDisableRest {
	private static final Logger LOG = LoggerFactory.getLogger(IUMDisableRest.class);
	private final IUMHelperService helperService;
	private final IUMHelperCacheService iumHelperCacheService;
	public IUMDisableRest(IUMHelperService helperService,IUMHelperCacheService iumHelperCacheService){
		this.helperService=helperService;
		this.iumHelperCacheService=iumHelperCacheService;
	}

	@Path("/retry")
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response attemptToEnableUser(@Context HttpServletRequest request){
		// Null for an anonymous caller; it is passed on to enableUserFromGroup unchanged.
		final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		CurrentUser currentUser = helperService.enableUserFromGroup(user,request);
		// True only when the helper returned a CurrentUser whose user field is set. The boolean is
		// written as a quoted string, e.g. {"warningMessage":"true"}.
		boolean message =currentUser!=null && currentUser.user!=null;
        return Response.ok("{\"warningMessage\":\"" +message+ "\"}").build();
	}
	
	@Path("/check")
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response checkCanGetFreeSlots(@QueryParam("username") String username){
		Quota retVal = null;
		try {
			// String.valueOf turns a null setting into "null". The split does no trimming, so "a,
			// b" gives "a" and " b", and " b" matches only a group named with that leading space.
			List<String> disabledGroups = Arrays.asList(String.valueOf(DAO.getIUMGroupsDisabled()).split(","));
			// If none of the user's groups is in the disabled list, findFirst yields null, and
			// that null is what checkCanGetFreeSlots receives.
			retVal = iumHelperCacheService.checkCanGetFreeSlots(iumHelperCacheService.fromCacheGroupsForUser(username).stream().filter(disabledGroups::contains).findFirst().orElse(null));
			return Response.ok(retVal).build();
		} catch (EntityException e) {
			LOG.error("EntityException "+e.getMessage(),e);
			// A failed group lookup still answers 200, with Quota.Empty.
			return Response.ok(Quota.Empty).build();
		}
	}

	@Path("/active") 
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkActiveUser(){
		final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		// Anonymous callers get UserStatus.Empty instead of an error status.
		if(user==null) {
			return Response.ok(UserStatus.Empty).build();
		}
		try {
			boolean isEnabled = iumHelperCacheService.isUserInEnableGroups(user);
			boolean isDisable = iumHelperCacheService.isUserInDisableGroups(user);
	        return Response.ok(new UserStatus(user,isEnabled,isDisable)).build();
		}catch(Exception e) {
			LOG.error("Exception "+e.getMessage(),e);
			return Response.ok(UserStatus.Empty).build();					
		}
    }
}
