/*
 * Moves users between paired Bitbucket groups: an "enabled" group and its "disabled" counterpart,
 * matched by index across the comma-separated lists from DAO.getIUMGroups,
 * DAO.getIUMGroupsDisabled and DAO.getQueueSize. Enabling puts a user from a disabled group into
 * the matching enabled group when that group is under its queue size. If the group is full, the
 * method first tries to evict a member idle for longer than DAO.getDuration minutes. Disabling
 * does the reverse, using last-access data from PocketRepository and live membership from
 * UserService and UserAdminService. Membership changes run inside
 * securityService.withPermission(ADMIN, ...), and a reference-counted pullgroup plus several group
 * and licence listing helpers share the same services.
 */
package de.landevex.apps.bitbucket.ium.util;

import com.atlassian.bitbucket.auth.Authentication;
import com.atlassian.bitbucket.auth.AuthenticationService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionAdminService;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.permission.SetPermissionRequest;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.impl.OldestUser;
import de.landevex.apps.bitbucket.ium.model.NavUserDTO;
import de.landevex.apps.bitbucket.ium.repository.NavUserRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.security.Principal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("IUMHelperService")
public class IUMHelperServiceImpl implements IUMHelperService {

	private static final Logger LOG = LoggerFactory.getLogger(IUMHelperServiceImpl.class);

	/**
	 * Name of the group managed by addUserToPullGroup, removeUserfromPullGroup and
	 * isUserInPullGroup.
	 */
	public static final String PULLGROUP = "pullgroup";

	@ComponentImport
	private final UserService userService;
	@ComponentImport
	private final SecurityService securityService;
	@ComponentImport
	private final UserAdminService userAdminService;
	@ComponentImport
	private final PermissionAdminService permissionAdminService;
	@ComponentImport
	private final UserManager userManager;
	@ComponentImport
	private final AuthenticationService authenticationService;
	@ComponentImport
	private final PermissionService permissionService;

	public static final boolean MOVE_USER = false;

	private final NavUserRepository navUserRepository;
	private final PocketRepository pocketRepository;

	/**
	 * All collaborators arrive through constructor injection into final fields; pullGroupHolds is
	 * the only mutable state kept by an instance.
	 */
	@Inject
	public IUMHelperServiceImpl(
			NavUserRepository navUserRepository
			, PocketRepository pocketRepository
			, UserService userService
			, UserAdminService userAdminService
			, PermissionAdminService permissionAdminService
			, UserManager userManager
			, SecurityService securityService
			, AuthenticationService authenticationService
			, PermissionService permissionService
			) {
		this.navUserRepository=navUserRepository;
		this.pocketRepository=pocketRepository;
		this.userService=userService;
		this.userAdminService=userAdminService;
		this.userManager = userManager;
		this.securityService=securityService;
		this.permissionAdminService=permissionAdminService;
		this.authenticationService=authenticationService;
		this.permissionService=permissionService;
	}


	@Override
	public boolean isUserInGroups (ApplicationUser currentUser, final String groups) {
		// A null or empty group list means no restriction, so every caller passes, even with a
		// null user.
		if ((groups == null) || "".equals(groups) ) return true;

		if ( currentUser != null) {
			// Entries are used exactly as split, without trimming, so "a, b" checks a group named
			// " b".
			String[] groupsName = groups.split(",");
			for (String group : groupsName) {
				try {
					// Each membership check runs with elevated ADMIN rights and the method returns
					// true on the first matching group; an exception for one group is logged and
					// the loop tries the next one.
					Boolean isInGroup = securityService
							.withPermission(Permission.ADMIN, "Retrieving repository hook")
							.call(()->{

								return userService.isUserInGroup(currentUser, group);
							});
					if (!isInGroup) continue;
					return isInGroup;
				}
				catch (Exception e) {
					LOG.error("Exception:"+e.getMessage(), e);
				}
			}
		}

		// Reached for a null user, when no group matched, or when every check threw.
		return false;
	}

	@Override
	public boolean isUserInGroups (String username, final String group) {
		try {
			// Looks the user up by name and checks a single group, both under ADMIN; any exception
			// is logged and reported as false.
			Boolean isInGroup = securityService
					.withPermission(Permission.ADMIN, "Retrieving repository hook")
					.call(()->{
						ApplicationUser user = userService.getUserByName(username);
						return userService.isUserInGroup(user, group);
					});
			return isInGroup;
		}
		catch (Exception e) {
			LOG.error("Error Line 85:"+e.getMessage(), e);
		}

		return false;
	}


	@Override
	public ApplicationUser getUserByName(String user) {
		try {
			// Elevated lookup; any exception becomes null, so callers cannot tell a failed lookup
			// from an unknown name.
			return securityService.withPermission(Permission.ADMIN, "IUM Auth")
					.call(() -> userService.getUserByName(user));
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	public Authentication checkAuthentication(final String user,final String password) {
		try {
			// Authentication runs under ADMIN, and any exception is returned as null, the same
			// result callers see for a failed login.
			return securityService.withPermission(Permission.ADMIN, "IUM Auth")
				.call(() -> {return authenticationService.authenticate(user, password);});
		} catch (Exception e) {
			return null;
		}
	}


	@Override
	public int getQuotaForGroupOfUsername(String username) {
		// Returns the queue size of the first disabled group the user belongs to, or 0 when none
		// matches. Example: disabled "d1,d2", sizes "5,3", user only in d2 gives 3.
		int quota=0;
		String groupDisabled = DAO.getIUMGroupsDisabled();
		String queueSizeTxt = DAO.getQueueSize();
		String[] groupsDisabled = null;
		String[] queueSizes = null;
		if (groupDisabled != null) groupsDisabled = groupDisabled.split(",");
		if (queueSizeTxt != null) queueSizes = queueSizeTxt.split(",");

		// The queue-size list needs at least as many entries as the disabled list. A non-numeric
		// size escapes as NumberFormatException.
		for (int i = 0; i < groupsDisabled.length; i++) {
			if (queueSizes[i] == null || queueSizes[i].length() == 0) continue;
			if (userService.isUserInGroup(username, groupsDisabled[i])) {
				return Integer.parseInt(queueSizes[i]);
			}
		}

		return quota;
	}


	@Override
	public Quota checkCanGetFreeSlots(String username) {
		String groupDisabled = DAO.getIUMGroupsDisabled();
		String queueSizeTxt = DAO.getQueueSize();
		String groupEnabled = DAO.getIUMGroups();
		ApplicationUser user = userService.getUserByName(username);

		// A missing config string or an unknown user gives Quota.Empty before any parsing.
		if (groupEnabled == null || groupDisabled == null || queueSizeTxt == null || user == null) return Quota.Empty;

		String[] groupsDisabled = groupDisabled.split(",");
		String[] groupsEnabled = groupEnabled.split(",");
		String[] queueSizes = queueSizeTxt.split(",");
		// Index i pairs disabled group i, enabled group i and queue size i; blank size entries are
		// skipped.
		for (int i = 0; i < groupsDisabled.length; i++) {
			if (queueSizes[i] == null || queueSizes[i].length() ==0) continue;
			int qs = Integer.parseInt(queueSizes[i]);
			int queue = 0;
			// Thanks to &&, the repository count is fetched only for a member of disabled group i.
			// Example: size 5, 3 members, gives Quota(5, 2). With the group full, the else branch
			// then checks enabled group i.
			if ( userService.isUserInGroup(user, groupsDisabled[i]) && (queue = (int) pocketRepository.getCountOfUsersForGroup(groupsEnabled[i])) < qs) {
				return new Quota(qs, qs-queue);
			}
			else if (userService.isUserInGroup(user, groupsEnabled[i])) {
				// A user already in enabled group i is reported as holding one slot of that
				// group's size.
				return new Quota(qs, 1);
			}
		}

		return Quota.Empty;

	}

	@Override
	public String test() {
		return "Hallo Alex";
	}

	/**
	 * Non-numeric text yields 0.0, but a null argument is not caught, because Double.parseDouble
	 * throws NullPointerException for null.
	 */
	public static double getNumeric(String str) {
		double d = 0;
		try {
		d = Double.parseDouble(str);
		return d;
		} catch (NumberFormatException nfe) {
		return (0.);
		}
		}

	/**
	 * toGroup has to be a full group name
	 */
	@Override
	public String moveUserFromGroupToGroup(ApplicationUser user, String group, String toGroup, boolean move) {
		// Identical source and target is a no-op that returns an empty string.
		if (group.equals(toGroup)) return "";

		try {
			// An empty source returns null while an empty target returns "", so callers can tell
			// which one was missing.
			if (group == null || "".equals(group)) return null;
			if (toGroup == null || "".equals(toGroup)) return "";
			StringBuffer theLog = new StringBuffer();

			//remove the user from disabler enabler group
			disableUserFromGroup (user, group, toGroup, move, true);
			theLog.append(user.getName()+"=>"+toGroup+"</br>\n");

			return theLog.toString();
		}
		catch (Exception e) {
			return "";
		}
	}


	/**
	 * toGroup has to be a full group name
	 */
	@Override
	public String moveUsersInListFromGroupToGroup(String[] selectedUsersList, String group, String toGroup, boolean move) {
		// Unknown names are skipped and not counted, so totalRemoved counts resolved users, not
		// users actually changed. Example: three names, one unknown, move=false gives "Copied 2
		// Users".
		if (group == null || toGroup == null  || group.equals(toGroup)) return "";

		try {
			int totalRemoved=0;
			if (group == null || "".equals(group)) return null;
			if (toGroup == null || "".equals(toGroup)) return "";
			StringBuffer theLog = new StringBuffer();
			for (String it : selectedUsersList) {
				//remove the user from disabler enabler group
				ApplicationUser user = userService.getUserByName(it);
				if (user != null) {
					totalRemoved++;
					theLog.append(moveUserFromGroupToGroup (user, group, toGroup, move));
				}
			}

			String action = "Copied";
			if (move) action = "Moved";
			// The summary and per-user log are HTML fragments meant to be shown in a page.
			return "<b>"+action+" "+totalRemoved+" Users</b> form Group <b>"+group+"</b> to Group <b>"+toGroup+"</b></br></br>\n"+theLog.toString();
		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * Always moves (move=true); the full member list is gathered before the loop, so removals made
	 * inside it do not affect which users are read.
	 */
	public String moveAllUsersFromGroupToGroup (String group, String toGroup) {

		if (group == null || toGroup == null  || group.equals(toGroup)) return "";

		try {
			int totalRemoved=0;
			if (group == null || "".equals(group)) return null;
			if (toGroup == null || "".equals(toGroup)) return "";
			StringBuffer theLog = new StringBuffer();
			for (ApplicationUser it : getUsersFromGroup(group)) {
				totalRemoved++;
				theLog.append(moveUserFromGroupToGroup (it, group, toGroup, true));
			}
			return "<b>Moved "+totalRemoved+" Users</b> form Group <b>"+group+"</b> to Group <b>"+toGroup+"</b></br></br>\n"+theLog.toString();
		}
		catch (Exception e) {
			return "";
		}
	}

	@Override
	public String disabelAllUsersFromTheEnabledGroups(String movegroup) {

		try {
			String group = DAO.getIUMGroups();
			String groupDisabled = DAO.getIUMGroupsDisabled();
			String[] groups = null;
			String[] groupsDisabled = null;
			if (group != null) groups = group.split(",");
			if (groupDisabled != null) groupsDisabled = groupDisabled.split(",");

			StringBuffer theLog = new StringBuffer();
			for (int i=0; i<groups.length;i++) {
				group = groups[i];
				if (group.equals(movegroup)) {
					theLog.append(moveAllUsersFromGroupToGroup (group, groupsDisabled[i]));
				}
			}

			return theLog.toString();
		}
		catch (Exception e) {
			return "";
		}
	}

	/**
	 * With isWeb=false the user is never added to groupDisabled, so move=true only removes them
	 * from group and move=false changes nothing.
	 */
	public ApplicationUser disableUserFromGroup (ApplicationUser user, String group, String groupDisabled, boolean move) {
		return disableUserFromGroup (user, group, groupDisabled, move, false);
	}

	@Override
	public ApplicationUser disableUserFromGroup (ApplicationUser user, String group, String groupDisabled, boolean move, boolean isWeb) {
		try
		{
			securityService
					.withPermission(Permission.ADMIN, "Acme")
					.call(()->{return doDisableUserFromGroup(user, group, groupDisabled, move, isWeb);});

			return user;
		}
		catch (Exception e) {
			LOG.error("Error Line 240 "+e.getMessage(), e);
		}

		return null;
	}

	/** Number of requests currently relying on each user being in pullgroup */
	private final Map<String, Integer> pullGroupHolds = new HashMap<>();

	/**
	 * Add a user to pullgroup. Only the first of overlapping requests for the user adds them.
	 */
	@Override
	public String addUserToPullGroup(String user) {
		// The lock covers the elevated group change too, so adds and removes for all users run one
		// at a time. Example: two overlapping adds leave the count at 2, and only the first calls
		// doAddUserToPullGroup.
		synchronized (pullGroupHolds) {
		Integer holds = pullGroupHolds.get(user);
		// The count is raised before the add is tried and is not lowered if it throws, so a later
		// add for that user returns early.
		pullGroupHolds.put(user, holds == null ? 1 : holds + 1);
		if (holds != null) {
			return user;
		}
		try {
			String res = securityService.withPermission (Permission.ADMIN, "Acme")
					.call(()-> doAddUserToPullGroup (user))
					;
			return res;
		}
		catch (Exception e) {
			// Null signals that the elevated add threw.
			return null;
		}
		}
	}

	/**
	 * Besides group membership, grants the user the global LICENSED_USER permission directly.
	 */
	private String doAddUserToPullGroup(String user) {
		Set<String> userSet = new HashSet<>(Arrays.asList(user));
		this.userAdminService.addMembersToGroup(PULLGROUP, userSet);
		ApplicationUser appUser = userService.getUserByName(user);
		permissionAdminService.setPermission(new SetPermissionRequest.Builder()
				.globalPermission(Permission.LICENSED_USER)
				.user(appUser)
				.build());
		return user;
	}

	/**
	 * Remove a user from pullgroup. Only the last of overlapping requests for the user removes them.
	 */
	@Override
	public String removeUserfromPullGroup(String user) {
		synchronized (pullGroupHolds) {
		// A count above 1 is put back reduced by one and the user stays. A count of 1, or no entry
		// at all, leads to real removal. Example: counts 2, then 1, then removed.
		Integer holds = pullGroupHolds.remove(user);
		if (holds != null && holds > 1) {
			pullGroupHolds.put(user, holds - 1);
			return user;
		}
		try {
			String res = securityService.withPermission (Permission.ADMIN, "Acme")
					.call(()-> doRemoveUserFromPullGroup (user))
					;
			return res;
		}
		catch (Exception e) {
			return null;
		}
		}
	}

	private String doRemoveUserFromPullGroup(String user) {
		this.userAdminService.removeUserFromGroup(PULLGROUP, user);
		ApplicationUser appUser = userService.getUserByName(user);
		// Revokes every global permission the user holds, not only the LICENSED_USER granted by
		// doAddUserToPullGroup.
		permissionAdminService.revokeAllGlobalPermissions(appUser);
		return user;
	}


	/**
	 * Does nothing and returns null unless the user is currently in group. The add to
	 * groupDisabled happens only for web calls and comes before the removal, so a failed add
	 * leaves the user in group. Exceptions from either step are passed on to the caller.
	 */
	public ApplicationUser doDisableUserFromGroup (ApplicationUser user, String group, String groupDisabled, boolean move, boolean isWeb) {
		// Runs without its own elevation, so callers must already hold ADMIN, as
		// disableUserFromGroup provides.
		if ( userService.isUserInGroup(user, group)) {
			Set<String> userSet = new HashSet<>(Arrays.asList(user.getName()));
			try {
				// Web calls add the user to groupDisabled before any removal, so a failure leaves
				// the user in at least one group.
				if (isWeb)
					userAdminService.addMembersToGroup(groupDisabled, userSet);

				if (move){
					userAdminService.removeUserFromGroup(group, user.getName());
					if (LOG.isDebugEnabled()) LOG.debug("Remove user {} from group {}",  user.getName(), groupDisabled);
				}

				return user;
			}
			catch (Exception e) {
				// Rethrown so disableUserFromGroup logs it and returns null.
				throw e;
			}
		}

		return null;
	}

	@Override
	public CurrentUser enableUserFromGroup(String userName, HttpServletRequest request) {
		// Overloads without ignoreQueue use the queue limits (ignoreQueue=false).
		return enableUserFromGroup (userName, request, false);
	}

	@Override
	public CurrentUser enableUserFromGroup(ApplicationUser user, HttpServletRequest request) {
		return enableUserFromGroup (user, request, false);
	}

	@Override
	public CurrentUser enableUserFromGroup(String userName, HttpServletRequest request, boolean ignoreQueue) {
		try
		{
			// The lookup runs outside the elevated call; an unknown name reaches
			// _enableUserFromGroup as null. Exceptions are logged and give null.
			ApplicationUser user = userService.getUserByName(userName);
			CurrentUser res = securityService.withPermission (Permission.ADMIN, "Retrieving repository hook").call(()->{
			return _enableUserFromGroup (user, request, ignoreQueue);});
			return res;
		}
		catch (Exception e) {
			LOG.error("Exception : "+e.getMessage(), e);
		}
		return null;
	}

	@Override
	public CurrentUser enableUserFromGroup(ApplicationUser user, HttpServletRequest request, boolean ignoreQueue) {
		try
		{

			// The enable step runs with ADMIN and LICENSED_USER. With ignoreQueue, the escalation
			// below also grants PROJECT_ADMIN and LICENSED_USER for the rest of the current
			// request.
			CurrentUser res = securityService.withPermission (Permission.ADMIN, "Retrieving repository hook")
					.withPermission(Permission.LICENSED_USER).call(()->{
						return _enableUserFromGroup (user, request, ignoreQueue);
					});
			if (ignoreQueue) {
				securityService.escalate("Retrieving repository hook")
						.withPermission(Permission.PROJECT_ADMIN)
						.withPermission(Permission.LICENSED_USER)
						.applyToRequest();
			}
			return res;
		}
		catch (Exception e) {
			LOG.error("Exception : "+e.getMessage(), e);
		}
		return null;
	}

	private CurrentUser _enableUserFromGroup(ApplicationUser user, HttpServletRequest request, boolean ignoreQueue) {
		// Locks on the class object, so enable operations across all instances in this JVM run one
		// at a time and the count-then-add sequence stays consistent between them.
		synchronized(IUMHelperServiceImpl.class) {

			try {
				String groupEnabled = DAO.getIUMGroups();
				String groupDisabled  = DAO.getIUMGroupsDisabled();
				String queueSizeTxt = DAO.getQueueSize();
				String[] groupsEnabled = (groupEnabled != null) ? groupEnabled.split(",") : null;
				String[] groupsDisabled = (groupDisabled != null) ? groupDisabled.split(",") : null;
				String[] queueSizes = (queueSizeTxt != null ) ? queueSizeTxt.split(",") : null;

				// Missing or empty configuration gives a CurrentUser with no user and 0.
				if (groupsEnabled == null || groupsDisabled == null|| queueSizes == null) return new CurrentUser(null, 0);
				if (groupsEnabled.length == 0 || groupsDisabled.length == 0|| queueSizes.length == 0) return new CurrentUser(null, 0);

				OldestUser oldestUser=null;
				CurrentUser currentUser = new CurrentUser(null, 0);
				// Walks the index-aligned lists; a bad queue size or a short list throws and is
				// turned into CurrentUser(null, 0) by the catch below.
				for (int i = 0; i < groupsEnabled.length ; i++) {
					int queueSize = Integer.parseInt(queueSizes[i]);
					// When no index admits the user, the returned object still carries the queue
					// size of the last index inspected.
					currentUser.noOfUsers = queueSize;
					groupEnabled = groupsEnabled[i];
					groupDisabled= groupsDisabled[i];

					oldestUser=null;
					//Ignore queueing while already in the group
					if ( userService.isUserInGroup (user, groupEnabled)) {
						currentUser = new CurrentUser(user, 0);
						break;
					}
					else if ( userService.isUserInGroup (user, groupDisabled)) {
						long noOfUsers = pocketRepository.getCountOfUsersForGroup(groupEnabled);
						//Queue is full => remove oldest user from queue to disabled group
						boolean couldDisableOldestUser = false;
						// Admission: ignoreQueue, a queue size of 0 meaning unlimited, room below
						// the size, or a successful eviction. The || order means disableOldestUser
						// runs only when the cheaper tests fail.
						if ( ignoreQueue || queueSize==0 || noOfUsers < queueSize
								|| (couldDisableOldestUser = disableOldestUser(groupEnabled, groupDisabled, user))
								) {
							//Add the user to enabled group
							if ( ignoreQueue || queueSize==0 || noOfUsers <= queueSize) {
								Set<String> userSet = new HashSet<>(Arrays.asList(user.getName()));
								userAdminService.addMembersToGroup(groupEnabled, userSet);
								if (ignoreQueue) {
									boolean isUserInGroup = userService.isUserInGroup (user, groupEnabled);
									if (LOG.isDebugEnabled()) LOG.debug(" isUserInGroup : "+isUserInGroup);
								}
								if (LOG.isDebugEnabled()) LOG.debug("Add user {} from group {} to group {} noOfUsers={} queueSize={}",  user.getName(),  groupsDisabled[i],  groupsEnabled[i], noOfUsers, queueSize);
								// The CurrentUser carries the queue size of the group that
								// admitted the user.
								currentUser = new CurrentUser(user, queueSize);
								break;
							}
						}
					}
				}

				//Add the user to every enabled group whose disabled counterpart the user belongs to
				if (currentUser.user != null) {
					// These additions skip the queue-size check used above.
					for (int i = 0; i < groupsEnabled.length ; i++) {
						if (userService.isUserInGroup(user, groupsDisabled[i]) && !userService.isUserInGroup(user, groupsEnabled[i]) ) {
							userAdminService.addMembersToGroup(groupsEnabled[i], new HashSet<>(Arrays.asList(user.getName())));
						}
					}
				}

				return currentUser;
			}
			catch (Exception e) {
				LOG.error ("Error parsing groups "+e.getMessage(), e);
				return new CurrentUser(null, 0);
			}

		}

	}

	@Override
	public CurrentUser disableUserFromGroupforPullforUser( ApplicationUser user, HttpServletRequest request) {
		try
		{

			OldestUser oldest=null;
			String group = DAO.getIUMGroups();
			String groupDisabled  = DAO.getIUMGroupsDisabled();
			String queueSizeTxt = DAO.getQueueSize();
			String[] queueSizes = null;
			String[] groups = null;
			String[] groupsDisabled = null;
			if (queueSizeTxt != null) queueSizes=queueSizeTxt.split(",");
			if (group != null) groups = group.split(",");
			if (groupDisabled != null) groupsDisabled = groupDisabled.split(",");

			for (int i = 0; i < groups.length ; i++) {
				group = groups[i];
				groupDisabled= groupsDisabled[i];
				int queueSize = Integer.parseInt(queueSizes[i]);
				int noOfUsers = (int) pocketRepository.getCountOfUsersForGroup(group);
				//Defensive
				if ( queueSize<=0 || noOfUsers < queueSize - 1) return null;

				// getOldestUser always returns an object, though its user can be null when the
				// group has no eligible member.
				oldest =getOldestUser(group);
				if (oldest != null) {
					// The four-argument overload removes the user from group without adding them
					// to groupDisabled.
					disableUserFromGroup(oldest.user, group, groupDisabled, true);
				}
			}

			// Reports the candidate from the last index processed.
			CurrentUser currentUser = new CurrentUser(oldest.user, 0);

			return currentUser;
		}
		catch (Exception e) {
			LOG.error ("Error 2 parsing groups "+e.getMessage(), e);
			return new CurrentUser(null, 0);
		}

	}

	@Override
	public OldestUser getOldestUser(String group) {
		// Uses repository snapshots (NavUserDTO) rather than live Bitbucket membership, and skips
		// administrators.
		List<NavUserDTO> users = getOptimisedUsersFromGroup(group);
		if (LOG.isDebugEnabled()) LOG.debug("Group ["+group+"] size="+users.size());
		// Ceiling for the search: only a timestamp below it can become a candidate.
		long oldestTS = 4120528639000L;  //far-future start value
		NavUserDTO oldestUser = null;
		long lastTS=0;
		for (NavUserDTO user: users) {
			try {
				if (userManager.isAdmin(user.getName())) continue;
				Date lastDate = user.getLastAccessTime();
				lastTS = lastDate==null?0:lastDate.getTime();

				if (LOG.isDebugEnabled()) LOG.debug("LastOperationTimestamp["+user.getName()+"]="+lastTS);

				// The smallest non-zero last access time wins. A member with no recorded access
				// (0) is returned at once with ts 0, ahead of any dated member.
				if (lastTS < oldestTS) {
					if ( lastTS != 0) {
						oldestTS = lastTS;
						oldestUser = user;
						if (LOG.isDebugEnabled()) LOG.debug("Candidate OldestUser["+user.getName()+"]="+lastTS);
					}
					else {
						if (LOG.isDebugEnabled()) LOG.debug("OldestUser["+user.getName()+"]="+lastTS);
						return new OldestUser(userService.getUserByName(user.getName()), 0L);
					}
				}
			} catch (Exception e) {
				LOG.error("Exception "+e.getMessage(), e);
			}
		}

		if (LOG.isDebugEnabled()) LOG.debug("OldestUser["+(oldestUser!=null?oldestUser.getName():"N/A")+"]="+oldestTS);

		// The winner is looked up again in UserService; with no candidate, the user is null and
		// the ceiling value is returned as ts.
		return new OldestUser(oldestUser!=null?userService.getUserByName(oldestUser.getName()):null, oldestTS);
	}


	@Override
	public boolean disableOldestUser(String groupEnabled, String groupDisabled, ApplicationUser user) {
		// DAO.getDuration is in minutes: 30 becomes 1,800,000 ms. A null or non-numeric value
		// throws NumberFormatException to the caller.
		long duration = Long.parseLong(DAO.getDuration())*1000*60; //[min] ->milli seconds
		Timestamp refTime = new Timestamp(System.currentTimeMillis()-duration);
		long now = new Timestamp(System.currentTimeMillis()).getTime(); //ref time

		// Asks for up to 10 members of the enabled group whose last access is before now minus
		// duration.
		List<OldestUser> oldestUserList = getOldestUser(groupEnabled, user, refTime, 10);
		if (oldestUserList.size() >0) {
			for (OldestUser oldestUser:oldestUserList) {
				if (oldestUser != null && oldestUser.user != null) {
					long diff = now - oldestUser.ts;
					//In case ts = 0 then user never been enabled => force disable
					if (oldestUser.ts != 0 && duration != 0 &&  diff <= duration) {
						continue;
					}
					if (LOG.isDebugEnabled()) LOG.debug("disableOldestUser oldestUser={}  diff={} duration={}", oldestUser.user.getName(), diff, duration);
					// Returns true on the first candidate where disableUserFromGroup returns
					// non-null, which happens whenever its elevated call completes.
					if (disableUserFromGroup(oldestUser.user, groupEnabled, groupDisabled, true) != null) {
						return true;
					}
				}
			}
		}
		if (LOG.isDebugEnabled()) LOG.debug("disableOldestUser NO oldest user that {} ", user.getName());
		return false;
	}


	/**
	 * Get the users of the group with operation timestamp below refTime (now - duration)
	 * @param group
	 * @param refTime now - duration
	 * @param cnt
	 * @return
	 */
	public List<OldestUser> getOldestUser(String group, ApplicationUser appUser, Timestamp refTime, int cnt) {
		List<OldestUser> oldestUserList = new ArrayList<>();

		if (pocketRepository != null ) {
			// Reads page 0 with cnt rows of repository users in group whose last access is before
			// refTime.
			List<NavUserDTO> navUsers = pocketRepository.getNavUserForGroupLtTime(group, refTime, 0, cnt);

			for (NavUserDTO navUser: navUsers) {
				// Rows with an ID carry their last access time. Rows without one but with
				// getUserNameEx get ts 0, and disableOldestUser treats ts 0 as always eligible.
				if (navUser.getID() != null) {
					oldestUserList.add(new OldestUser(userService.getUserByName(navUser.getUserName()), navUser.getLastAccessTime().getTime()));
				}
				//Never been enabled => force disabling!!!
				else if (navUser.getUserNameEx() != null) {
					oldestUserList.add(new OldestUser(userService.getUserByName(navUser.getUserNameEx()), 0L));
				}
				if (oldestUserList.size() > cnt) break;

			}

		}
		// Sorted with OldestUser.TIME_ASC_COMPARATOR so disableOldestUser tries candidates in that
		// order.
		Collections.sort(oldestUserList, OldestUser.TIME_ASC_COMPARATOR);

		return oldestUserList;
	}

	@Override
	public List<DetailedUser> getSortedUserListFromGroup(String group, int max, String filtergroup) {

		// Returns members of group who are also in filtergroup, ordered by last authentication
		// with never-authenticated users first, and capped at max. Any exception yields whatever
		// has been collected, normally an empty list.
		List<DetailedUser> userList = new ArrayList<>();

		try{
			List<DetailedUser> allUsers = null;
			List<DetailedUser> filterUsers = null;
			int numAll=0;
			int numFilter=0;
			String theFilter = null;

			allUsers = getUsersFromGroup(group);

			if (allUsers == null) return userList;

			List<DetailedUser> theUsers;

			if (filtergroup == null || "".equals(filtergroup)) {
				theUsers = allUsers;
			}
			else {

				filterUsers = getUsersFromGroup(filtergroup);
				numAll=allUsers.size();
				if (filterUsers != null) numFilter=filterUsers.size();

				if (numFilter == 0 || numAll == 0) return userList;


				// Walks the smaller list and checks membership against the other group. Example:
				// group 50 and filter 10 walks the filter's 10. Equal sizes also walk the filter
				// list.
				if (numAll>0 && numFilter>numAll) {
					theUsers = allUsers;
					theFilter = filtergroup;
				}
				else {
					theUsers = filterUsers;
					theFilter = group;
				}

				//first remove the users not in filtergroup
				for (Iterator<DetailedUser> iterator = theUsers.iterator(); iterator.hasNext();) {
					DetailedUser theUser = iterator.next();
					if (!userService.isUserInGroup(theUser, theFilter)) {
						iterator.remove();
					}
				}
			}

			Collections.sort(theUsers, new Comparator<DetailedUser>()

			{
				@Override
				public int compare(DetailedUser o1, DetailedUser o2)
				{
					int res=0;
					Long t1 = 0L;
					Long t2 = 0L;

					if (o1.getLastAuthenticationTimestamp() != null) t1=o1.getLastAuthenticationTimestamp().getTime();

					if (o2.getLastAuthenticationTimestamp() != null) t2=o2.getLastAuthenticationTimestamp().getTime();

					// Missing timestamps count as 0. Equality uses longValue(), because == on two
					// Long objects compares references outside the small cached range.
					res = t1 < t2 ? -1 : (t1.longValue() == t2.longValue()) ? 0 : 1;
					return res;
				}

			}); // sorting

			int count = 0;
			// max 0 returns the whole sorted list; a negative max returns an empty one because
			// count < max never holds.
			if (max == 0) return theUsers;

			for (DetailedUser o : theUsers)
			{
				if (count < max) userList.add(o);
				count++;
			}
			return userList;
		}
		catch (Exception e) {
			return userList;
		}


	}

	@Override
	public String getUserListFromGroup(String group) {

		// Builds a plain-text report of "name:timestamp" lines in ascending last-authentication
		// order; any exception returns "Error".
		List<DetailedUser> theUsers = new ArrayList<>();
		StringBuffer results = new StringBuffer();


		try{
			theUsers = getUsersFromGroup(group);
			if (theUsers == null) {
				results.append("No Users");
				return results.toString();
			}

			Collections.sort(theUsers, new Comparator<DetailedUser>()

			{
				@Override
				public int compare(DetailedUser o1, DetailedUser o2)
				{
					int res=0;
					Long t1 = 0L;
					Long t2 = 0L;

					if (o1.getLastAuthenticationTimestamp() != null) t1=o1.getLastAuthenticationTimestamp().getTime();

					if (o2.getLastAuthenticationTimestamp() != null) t2=o2.getLastAuthenticationTimestamp().getTime();

					res = t1 < t2 ? -1 : (t1.longValue() == t2.longValue()) ? 0 : 1;
					return res;
				}

			}); // sorting

			results.append("Users:\n");
			for (DetailedUser theUser : theUsers) {
				// A missing timestamp is printed as "null".
				results.append(theUser.getName()+":"+theUser.getLastAuthenticationTimestamp()+"\n");
			}

			return results.toString();
		}
		catch (Exception e) {
			return "Error";
		}


	}

	@Override
	public void moveUserToDisabled(ApplicationUser user) {
		// For each enabled group holding the user, calls the four-argument disable, so the user
		// leaves the group without being added to the disabled counterpart.
		String group = DAO.getIUMGroups();
		String groupDisabled  = DAO.getIUMGroupsDisabled();
		String[] groups = null;
		String[] groupsDisabled = null;
		if (group != null) groups = group.split(",");
		if (groupDisabled != null) groupsDisabled = groupDisabled.split(",");

		for (int i=0; i< groups.length; i++) {
			String theGroup="Error";
			if (userService.isUserInGroup(user.getName(), groups[i])) {
				try {
					theGroup = groups [i];
					String thetoGroup=groupsDisabled[i];
					if (theGroup != null && thetoGroup != null) {
						disableUserFromGroup (user, theGroup, thetoGroup, true);
					}
				}
				catch (Exception e) {}
			}
		}

	}


	@Override
	public boolean isUserInDisabledGroups (ApplicationUser user) {

		// True on the first disabled group containing the user. Missing config or a null user
		// throws inside the try and is logged as false.
		String groupDisabled = DAO.getIUMGroupsDisabled();
		String[] groupsDisabled = null;
		if (groupDisabled != null) groupsDisabled = groupDisabled.split(",");

		try {
			for (int i = 0; i < groupsDisabled.length; i++) {
				String theDisabledGroup = groupsDisabled[i];
				if (userService.isUserInGroup(user.getName(), theDisabledGroup)) {
					return true;
				}
			}

			return false;
		}
		catch (Exception e) {
			LOG.error("Exception:"+e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean isUserInEnabledGroups (String username) {
		// Resolves the name and delegates to the ApplicationUser overload.
		ApplicationUser user = userService.getUserByName(username);
		return isUserInEnabledGroups(user);
	}

	@Override
	public boolean isUserInEnabledGroups (ApplicationUser user) {
		// Same scan over the enabled groups; missing config is logged and gives false.
		String groupEnabled = DAO.getIUMGroups();
		String[] groupsEnabled = null;
		if (groupEnabled != null) groupsEnabled = groupEnabled.split(",");

		try {
			for (int i = 0; i < groupsEnabled.length; i++) {
				String theDisabledGroup = groupsEnabled[i];
				if (userService.isUserInGroup(user.getName(), theDisabledGroup)) {
					return true;
				}
			}

			return false;
		}
		catch (Exception e) {
			LOG.error("Exception:"+e.getMessage(), e);
		}
		return false;
	}

	@Override
	public boolean isUserInPullGroup (ApplicationUser user) {
		if (userService.isUserInGroup(user.getName(), PULLGROUP)) {
			return true;
		}

		return false;
	}

	/**
	 * Get the users of the group from the pocket repository
	 * @param group
	 * @return
	 */
	private List<NavUserDTO> getOptimisedUsersFromGroup(String group) {
		List<NavUserDTO> navUserList = pocketRepository.getAllNavUserForGroup(group);
		return navUserList;
	}

	private long countOptimisedUsersFromGroup(String group) {
		long count = pocketRepository.getCountOfNavUserForGroup(group);
		return count;
	}

	/**
	 * Get the users of the group from Bitbucket
	 * @param group
	 * @return
	 */
	private List<DetailedUser> getUsersFromGroup(final String group) {
		// Pages through live members 200 at a time under ADMIN, following getNextPageRequest until
		// it is null, and returns a mutable list that callers sort and trim in place.
		List<DetailedUser> res = new ArrayList<>();
		Page<DetailedUser> users;
		PageRequest pagerq = new PageRequestImpl(0, 200);

		do {
			final PageRequest request = pagerq;
			users = securityService.
					withPermission(Permission.ADMIN, "Retrieving repository hook")
					.call(() -> userAdminService.findUsersWithGroup(group, "", request));
			for (Iterator<DetailedUser> iterator = users.getValues().iterator(); iterator.hasNext();) {
				res.add(iterator.next());
			}
			pagerq = users.getNextPageRequest();
		}
		while (pagerq != null) ;

		return res;
	}

	/**
	 * Remove the user from EM groups
	 * @param user
	 * @param request
	 * @return
	 */
	public boolean _forceDisableUserFromGroup(ApplicationUser user, HttpServletRequest request) {
		// Uses SAL's UserManager for the membership test and UserAdminService for removal. A
		// failure on one group is logged and the rest are still processed. Only a failure reading
		// the group list returns false.
		try {
			String[] groupNames = DAO.getIUMGroups().split(",");
			for (String groupName : groupNames) {
				try {
					if (userManager.isUserInGroup(user.getName(), groupName)) {
						userAdminService.removeUserFromGroup(groupName, user.getName());

						LOG.info("RemoveUser {} from {}: ", user.getName(), groupName);
					}
					else {
						if (LOG.isDebugEnabled()) LOG.debug("RemoveUser {} not belong {}: ", user.getName(), groupName);
					}
				} catch (Exception ex) {
					LOG.error("Exception: " + ex.getMessage(), ex);
				}
			}
			if (LOG.isDebugEnabled()) LOG.debug("Task performed on: " + new Date());
			return true;
		}
		catch (Exception ex) {
			LOG.error("Exception: " + ex.getMessage(), ex);
		}

		return false;
	}

	/**
	 * Remove the user from EM groups
	 * @param user
	 * @param request
	 * @return
	 */
	@Override
	public boolean forceDisableUserFromGroup(ApplicationUser user, HttpServletRequest request) {
		try {
			// Runs the removal under ADMIN; an exception in the elevated call is logged and
			// reported as false.
			boolean success = securityService.
					withPermission(Permission.ADMIN, "Retrieving repository hook")
					.call(() -> {
						return _forceDisableUserFromGroup(user, request);
					});
			if (LOG.isDebugEnabled()) LOG.debug("forceDisableUserFromGroup= "+success);
			return success;
		}
		catch (Exception ex) {
			LOG.error("Exception: " + ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Get the list of user who retrieved a license token from the EM
	 */
	@Override
	public Set<String> getLicenseUsedByIUM() {
		// Union of repository member names across the enabled groups, narrowed to users holding
		// LICENSED_USER.
		String[] groupNames = DAO.getIUMGroups().split(",");
		Set<String> usersFromGroups = new HashSet<String>();

		for (String group : groupNames) {
			Set<String> usersFromGroup = getOptimisedUsersFromGroup(group).stream().map(NavUserDTO::getName).collect(Collectors.toSet());
			usersFromGroups.addAll(usersFromGroup);
		}

		///Retrive only users that had a license
		Set<String> users = permissionService.getUsersWithPermission(Permission.LICENSED_USER);
		usersFromGroups.retainAll(users);

		if (LOG.isDebugEnabled()) LOG.debug("forceDisableUserFromGroup= "+ usersFromGroups.stream().collect(Collectors.joining(",")));

		return usersFromGroups;
	}

	/**
	 * Get all Groups
	 * @return
	 */
	@Override
	public List<String> getAllGroups() {
		// Pages through all groups 100 at a time using the start and limit of each next-page
		// request; on an exception returns what was gathered so far.
		List<String> groups = new ArrayList<>();
		int start = 0;
		int limit = 100;

		try {
			while (true) {
				PageRequest page = new PageRequestImpl(start, limit);
				Page<String> pageGroups = userService.findGroups(page);
				pageGroups.stream().forEach(grp -> groups.add(grp));
				PageRequest nextPage = pageGroups.getNextPageRequest();

				if (nextPage == null) {
					return groups;
				}
				start = nextPage.getStart();
				limit = nextPage.getLimit();
			}
		}
		catch (Exception e) {
			LOG.error("Exception= " + e.getMessage(), e);
		}
		return groups;
	}

	/**
	 * Get all groups for bitbucket
	 * @return
	 */
	@Override
	public List<String> getBitbucketGroups() {
		// Same paging, limited to groups granted LICENSED_USER.
		List<String> groups = new ArrayList<>();
		int start = 0;   //bitbucket page starts with zero
		int limit = 100;

		try {
			while (true) {
				PageRequest page = new PageRequestImpl(start, limit);
				Page<String> pageGroups = permissionService.getGrantedGroups(Permission.LICENSED_USER, page);
				pageGroups.stream().forEach(grp -> groups.add(grp));
				PageRequest nextPage = pageGroups.getNextPageRequest();

				if (nextPage == null) {
					return groups;
				}
				start = nextPage.getStart();
				limit = nextPage.getLimit();
			}
		}
		catch (Exception e) {
			LOG.error("Exception= " + e.getMessage(), e);
		}
		return groups;
	}

	/**
	 * Get the user who has a BBT righs different from a IUM managed group
	 * @return
	 */
	@Override
	public Set<String> getUsersWithBitbucketAccessOtherIUM() {
		// Licensed groups come from a single page of up to 100 entries, minus the enabled groups.
		// Each remaining group's members are paged through fully, and the result is the set of
		// their names.
		Set<String> users = new HashSet<>();
		Set<String> enableGroups = new HashSet<>();
		int start = 0;   //bitbucket page starts with zero
		int limit = 100;


		String[] groupsName = DAO.getIUMGroups().split(",");
		for (String group : groupsName) {
			enableGroups.add(group);
		}
		try {
			PageRequest page = new PageRequestImpl(start, limit);
			Page<String> pageGroups = permissionService.getGrantedGroups(Permission.LICENSED_USER, page);
			pageGroups.stream().filter(grp -> !enableGroups.contains(grp))
				.forEach(grp -> {
					int gStart =	0;
					int gLimit =	100;
					for (;;) {
						PageRequest gPage = new PageRequestImpl(gStart, gLimit);
						Page<ApplicationUser> pageUsers = userService.findUsersByGroup(grp, gPage);
						users.addAll(pageUsers.stream().map(Principal::getName).collect(Collectors.toSet()));
						PageRequest nextPage = pageUsers.getNextPageRequest();

						if (nextPage == null) {
							// Leaves the lambda for this group only; the stream continues with the
							// next group.
							return;
						}
						gStart = nextPage.getStart();
						gLimit = nextPage.getLimit();
					}

				});
		}
		catch (Exception e) {
			LOG.error("Exception= " + e.getMessage(), e);
		}

		return users;
	}

}
