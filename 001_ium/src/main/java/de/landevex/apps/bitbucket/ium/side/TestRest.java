/*
 * Exposes admin-only GET diagnostics under /test that list or count a group's users by last access
 * time, mostly through PocketRepository. Each endpoint follows the same order. It rejects
 * non-admins with 403, reads query parameters (numbers go through safeParseToInt, so missing or
 * bad values become 0), and where present looks up PocketRepository through ComponentLocator when
 * the field is still null. Time-based endpoints turn "time" minutes into a cutoff timestamp before
 * now. Results come back as a JSON list of strings formatted with the shared static SDF. Rows
 * without an ID are printed with getUserNameEx and "NEVER".
 */
package de.landevex.apps.bitbucket.ium.side;

import com.atlassian.bitbucket.auth.AuthenticationService;
import com.atlassian.bitbucket.permission.PermissionAdminService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.landevex.apps.bitbucket.ium.model.NavUser;
import de.landevex.apps.bitbucket.ium.model.NavUserDTO;
import de.landevex.apps.bitbucket.ium.repository.NavUserRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.sql.Timestamp;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * The class-level media types are overridden on every endpoint by application/json.
 */
@Path("/test")
@Consumes({ "text/html" })
@Produces({ "text/plain" })
@Component
public class TestRest {

	private static final Logger LOG = LoggerFactory.getLogger(TestRest.class);

	// Shared by all requests. Overriding the three-argument format as synchronized serialises
	// formatting, because SimpleDateFormat.format(Date) delegates to this method and the formatter
	// keeps internal state.
	private static SimpleDateFormat SDF = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss") {
		@Override
		public synchronized StringBuffer format(Date date,
				StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	};

	@ComponentImport
	private final UserManager userManager;
	@ComponentImport
	private final UserService userService;
	@ComponentImport
	private final UserAdminService userAdminService;
	@ComponentImport
	private final SecurityService securityService;
	@ComponentImport
	private final PermissionService permissionService;
	@ComponentImport
	private final PermissionAdminService permissionAdminService;
	@ComponentImport
	private final AuthenticationService authenticationService;

	private final IUMHelperService helperService;

	@ComponentImport
	private final ApplicationContext applicationContext;

	// Not final, because several endpoints replace a null value with one found through
	// ComponentLocator, and later requests then reuse that instance.
	private PocketRepository pocketRepository;

	private NavUserRepository navUserRepository;

	public TestRest(final UserManager userManger,
			final UserService userService, final UserAdminService aservice,
			final SecurityService securityService,
			final PermissionService permissionService,
			final PermissionAdminService permissionAdminService, 
			final ApplicationContext applicationContext,
			final AuthenticationService authenticationService,
			final NavUserRepository navUserRepository,
			final PocketRepository pocketRepository,
			final IUMHelperService helperService
			) {
		this.userManager = userManger;
		this.userService = userService;
		this.userAdminService = aservice;
		this.securityService = securityService;
		this.permissionService = permissionService;
		this.permissionAdminService = permissionAdminService;
		this.authenticationService = authenticationService;
		this.applicationContext = applicationContext;
		this.navUserRepository = navUserRepository;
		this.pocketRepository = pocketRepository;
		this.helperService  = helperService;
	}



	@Path("/nav1")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getNavUserForGroupLtTime(
			@Context  HttpServletRequest request) {
		// Authorization is checked before any parameter is read or any query is run.
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}



		String group = request.getParameter("group");
		// "time" is a number of minutes. When it is missing or invalid it becomes 0, which makes
		// the cutoff equal to the current time.
		long time = safeParseToInt(request.getParameter("time"));
		int offset =  safeParseToInt(request.getParameter("offset"));
		int cnt =  safeParseToInt(request.getParameter("cnt"));

		List<String> retVal = new ArrayList<>();


		// Lazy lookup for when the constructor received no repository; if the locator also returns
		// null, the endpoint returns an empty list.
		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}

		// The multiplication runs in long, so large minute values do not overflow int. For
		// example, time=30 gives 30 × 1000 × 60 = 1,800,000 ms, so the cutoff is 30 minutes ago.
		Timestamp ts = new Timestamp((new Date().getTime()) - (time * 1000l * 60l));

		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository
					.getNavUserForGroupLtTime(group, ts, offset, cnt);
			for (NavUserDTO navUser : navUsers) {
				// When getID is null there is no last access time to format, so the name comes
				// from getUserNameEx and the date is shown as "NEVER".
				if (navUser.getID() != null) {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserName(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}

	@Path("/nav2")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getActiveNavUserForGroupLtTime(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		String group = request.getParameter("group");
		long time = safeParseToInt(request.getParameter("time"));
		int offset =  safeParseToInt(request.getParameter("offset"));
		int cnt =  safeParseToInt(request.getParameter("cnt"));


		List<String> retVal = new ArrayList<>();

		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}

		Timestamp ts = new Timestamp((new Date().getTime()) - (time * 1000l * 60l));

		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository
					.getNavUserForGroupLtTime(group, true, ts, offset, cnt);
			for (NavUserDTO navUser : navUsers) {
				if (navUser.getID() != null) {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserName(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}

	@Path("/nav3")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getAllNavUserForGroup(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		String group = request.getParameter("group");
		int offset =  safeParseToInt(request.getParameter("offset"));
		int cnt =  safeParseToInt(request.getParameter("cnt"));

		List<String> retVal = new ArrayList<>();

		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}


		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository
					.getAllNavUserForGroup(group, offset, cnt);
			for (NavUserDTO navUser : navUsers) {
				if (navUser.getID() != null) {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserName(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}

	@Path("/nav4")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getSortedUserListFromGroup(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}



		String group = request.getParameter("group");
		int offset =  safeParseToInt(request.getParameter("offset"));
		int cnt =  safeParseToInt(request.getParameter("cnt"));
		String filtergroup = request.getParameter("filtergroup");

		List<String> retVal = new ArrayList<>();

		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}


		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository
					.getOldestUsers(group, offset, cnt);
			for (NavUserDTO navUser : navUsers) {
				if (navUser.getID() != null) {
					retVal.add(String.format("User %s %s %s - date %s",
							navUser.getUserName(),
							navUser.getGroupNameEx(),
							navUser.getUserNameEx(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s %s %s - date %s",
							navUser.getUserNameEx(),
							navUser.getGroupNameEx(),
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}

	@Path("/nav5")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getSortedUserListFromGroup2(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}



		String group = request.getParameter("group");
		int offset =  safeParseToInt(request.getParameter("offset"));
		int cnt =  safeParseToInt(request.getParameter("cnt"));
		String filtergroup = request.getParameter("filtergroup");

		List<String> retVal = new ArrayList<>();

		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}


		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository
					.getOldestUsers(group, filtergroup,  offset, cnt);
			for (NavUserDTO navUser : navUsers) {
				if (navUser.getID() != null) {
					retVal.add(String.format("User %s %s %s - date %s",
							navUser.getUserName(),
							navUser.getGroupNameEx(),
							navUser.getUserNameEx(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s %s %s - date %s",
							navUser.getUserNameEx(),
							navUser.getGroupNameEx(),
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}
	@Path("/nav6")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response countSortedUserListFromGroup2(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}



		String group = request.getParameter("group");
		String filtergroup = request.getParameter("filtergroup");
		List<String> retVal = new ArrayList<>();


		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}


		if (pocketRepository != null) {
			long countOldestUsers = pocketRepository
					.countOldestUsers(group, filtergroup);

			return Response.ok(countOldestUsers).build();
		}

		return Response.status(Response.Status.BAD_REQUEST).entity("Missing pocket").build();
	}

	@Path("/nav7")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getInactiveActiveNavUserForGroupLtTime(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		String group = request.getParameter("group");
		String group2 = request.getParameter("group2");
		long time = safeParseToInt(request.getParameter("time"));

		List<String> retVal = new ArrayList<>();

		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}

		Timestamp ts = new Timestamp((new Date().getTime()) - (time * 1000l * 60l));

		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository
					.getNavUserForGroupLtTime(group,  group2,  ts,  100);
			for (NavUserDTO navUser : navUsers) {
				if (navUser.getID() != null) {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserName(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}


	@Path("/nav8")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getCountOfNavUserForGroup(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		String group = request.getParameter("group");
		long time = safeParseToInt(request.getParameter("time"));

		List<String> retVal = new ArrayList<>();

		if (pocketRepository == null) {
			pocketRepository = ComponentLocator.getComponent(
					PocketRepository.class);
		}

		Timestamp ts = new Timestamp((new Date().getTime()) - (time * 1000l * 60l));

		if (pocketRepository != null) {
			long count = pocketRepository.getCountOfNavUserForGroup(group);
			retVal.add(String.format("Group %s - count of NavUser  %d",
					group,  count));
		}

		return Response.ok(retVal).build();
	}

	@Path("/nav9")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getCountOfUsersForGroup(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		String group = request.getParameter("group");
		List<String> retVal = new ArrayList<>();


		if (pocketRepository  != null) {
			long count = pocketRepository.getCountOfUsersForGroup(group);
			retVal.add(String.format("Group %s - count  %d",
					group,  count));
		}

		return Response.ok(retVal).build();
	}

	@Path("/timeview")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getAllNavUserForGroupX(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}



		String group = request.getParameter("group");


		List<String> retVal = new ArrayList<>();

		// 5 × 1000 × 60 = 300,000 ms, so the cutoff is five minutes ago.
		Timestamp ts = new Timestamp((new Date().getTime()) - (5 * 1000l * 60l));



		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository
					.getNavUserForGroupLtTime(group,ts,  0, 20);
			for (NavUserDTO navUser : navUsers) {
				if (navUser.getID() != null) {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserName(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}


	@Path("/view")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getOldestNavUserForGroup(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		String group = request.getParameter("group");


		List<String> retVal = new ArrayList<>();

		if (pocketRepository != null) {
			List<NavUserDTO> navUsers = pocketRepository.getOldestUsers(group, 0, 20);
			for (NavUserDTO navUser : navUsers) {

				if (navUser.getID() != null) {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserName(),
							SDF.format(navUser.getLastAccessTime())));
				} else {
					retVal.add(String.format("User %s - date %s",
							navUser.getUserNameEx(),
							"NEVER"));
				}
			}

		}

		return Response.ok(retVal).build();
	}





	@Deprecated
	@Path("/action2")
	@GET
	@Consumes({ "application/json" })
	@Produces({ "application/json" })
	public Response getActionIUMEnableUsers(
			@Context  HttpServletRequest request) {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		String group = request.getParameter("group");


		List<String> retVal = new ArrayList<>();

		// Page start 0 with limit 1000, so only the first 1000 members of the group are
		// considered.
		Page<ApplicationUser> users = userService
				.findUsersByGroup(group, new PageRequestImpl(0, 1000));


		String[] userNames = users.stream()
				.map(user -> user.getName())
				.toArray(String[]::new);


		NavUserRepository navUserRepository = (NavUserRepository)
				applicationContext.getBean(NavUserRepository.class);

		if (navUserRepository != null) {


			NavUser[] navUsers = navUserRepository.getOldestUsers(userNames, 10);

			for (NavUser navUser : navUsers) {


				retVal.add(String.format("User %s - date %s",
						navUser.getUserName(),
						SDF.format(navUser.getLastAccessTime())));
			}

		}

		return Response.ok(retVal).build();
	}



	// Anonymous requests have no remote user and are therefore never treated as admin.
	private boolean isAdmin() {
		UserProfile user = userManager.getRemoteUser();
		return user != null && userManager.isAdmin(user.getUserKey());
	}

	// Returns 0 for null or empty input and also for unparsable input such as "abc", which is
	// logged first. "12" gives 12 and "-5" gives -5, and a negative time puts the cutoff in the
	// future.
	private int safeParseToInt(String time) {
		if (time == null|| time.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(time);
		}catch(Exception e) {
			LOG.error("Exception " + e.getMessage(), e);
		}
		return 0;
	}
}
