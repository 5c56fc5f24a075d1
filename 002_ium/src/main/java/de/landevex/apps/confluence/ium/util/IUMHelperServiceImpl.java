/*
 * Manages users' membership in configured pairs of groups. Three comma-separated settings from DAO
 * are matched by index: enabled group i pairs with disabled group i and queue size i, and earlier
 * pairs are tried first. enableUserFromGroup moves a user from a disabled group into its enabled
 * group. When the enabled group is at its queue size, disableOldestUser first removes a member who
 * has been inactive long enough, using last-access rows from PocketRepository. Most single-user
 * adds and removes go through doAddMembership2Group and doRemoveMembership2Group, which consult
 * buffers in IUMHelperCacheService. Callers then drop the affected user and group entries from
 * that cache. Other methods list users by group or by the global USECONFLUENCE permission, and
 * publish analytics and user-action events only while audit status is on.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.analytical.CounterActionEvent;
import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.analytical.UserActionEvent;
import de.landevex.apps.confluence.ium.analytical.UserActionEventType;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.impl.CurrentUser;
import de.landevex.apps.confluence.ium.impl.OldestUser;
import de.landevex.apps.confluence.ium.model.NavUserDTO;
import de.landevex.apps.confluence.ium.repository.PocketRepository;
import de.landevex.apps.confluence.ium.search.GroupUserSearcher;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component named IUMHelperService and exported as a plugin service under
 * the IUMHelperService interface, so other plugin code shares this one instance and its lock.
 */
@Component("IUMHelperService")
@ExportAsService(IUMHelperService.class)
public class IUMHelperServiceImpl implements IUMHelperService {

	private static final Logger log = LoggerFactory.getLogger(IUMHelperServiceImpl.class);

	
	/**
	 * Resolves group names to Group objects and performs the real membership checks, adds and
	 * removes.
	 */
	@ComponentImport 
	private final GroupManager groupManager;
	
	@ComponentImport
	private final UserManager userManager;
	
	@ComponentImport
	private final UserAccessor userAccessor;
	
	@ComponentImport
	private final SpacePermissionManager spacePermissionManager;

	@ComponentImport
	private final EventPublisher eventPublisher;

	/**
	 * Holds the add and remove buffers consulted before membership changes, plus per-user and
	 * per-group access entries that must be dropped after every change so later reads see current
	 * membership.
	 */
	private IUMHelperCacheService iumHelperCacheService;

	/**
	 * Supplies last-access rows per group; getOldestUser and getSortedUserListFromGroup return
	 * empty results when it is null.
	 */
	private PocketRepository pocketRepository;

	private final GroupUserSearcher groupUserSearcher;

	public static final boolean MOVE_USER = false;

	/**
	 * Only spacePermissionManager is null-checked here; the other collaborators are stored as
	 * given and first used when a method needs them.
	 */
	@Inject
	public IUMHelperServiceImpl(final GroupManager groupManager, final UserManager userManager,
			final UserAccessor userAccessor, final SpacePermissionManager spacePermissionManager ,
			GroupUserSearcher groupUserSearcher,
			final EventPublisher eventPublisher , IUMHelperCacheService iumHelperCacheService , PocketRepository pocketRepository) {

		this.groupManager = groupManager;
		this.userManager = userManager;
		this.userAccessor = userAccessor;
		this.eventPublisher = eventPublisher;
		this.spacePermissionManager = Objects.requireNonNull(spacePermissionManager);
		this.iumHelperCacheService = iumHelperCacheService;
		this.pocketRepository = pocketRepository;
		this.groupUserSearcher = groupUserSearcher;

	}

	@Override
	public String test() {
		return "Hallo Max";
	}

	/**
	 * A null or empty group list lets every caller pass, even a null user. Otherwise the list is
	 * split on commas without trimming, so entries must match group names exactly. The first group
	 * the user belongs to returns true: for "a,b" with the user only in b, a fails, b succeeds,
	 * result true.
	 */
	@Override
	public boolean isUserInGroups(String currentUser, String groups) {
		
		if ( groups == null || "".equals(groups) ) {
			//No groups --> all has access
			return true;
		}
		
		if ( currentUser != null ) {
			String[] gArr = groups.split(",");
			
			for(String group : gArr) {
				if(userManager.isUserInGroup(currentUser, group)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same rule as the name-based overload, but membership is checked by the user's key rather
	 * than a name.
	 */
	@Override
	public boolean isUserInGroups(ConfluenceUser currentUser, String groups) {
		
		if ( groups == null || "".equals(groups) ) {
			//No groups --> all has access
			return true;
		}
		
		if ( currentUser != null ) {
			String[] gArr = groups.split(",");
			
			for(String group : gArr) {
				if(userManager.isUserInGroup(currentUser.getKey(), group)) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Empty strings are returned for equal or empty target names, and null for an empty source
	 * name. The returned log line is built whether or not disableUserFromGroup reported success,
	 * and any exception is logged and yields an empty string.
	 */
	@Override
	public String moveUserFromGroupToGroup(ConfluenceUser user, String group, String toGroup, boolean move) {
		 
		if (  group.equals(toGroup) ) {
			return "";
		}

		try {
			if ( group == null || "".equals(group) ) {
				return null;
			}
			
			
			if ( toGroup == null || "".equals(toGroup) ) {
				return "";
			}
			
			StringBuffer theLog = new StringBuffer();
			Group theGroup = groupManager.getGroup(group);
			Group thetoGroup = groupManager.getGroup(toGroup);
			
			// isWeb is true, so the user is added to the target before any removal, and the source
			// membership is removed only when move is set. The boolean result is not checked.
			disableUserFromGroup(user, theGroup, thetoGroup, move , true);
			theLog.append(user.getName() + "=>" + thetoGroup.getName() + "</br>\n");
			
			return theLog.toString();
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage(), e);
		}
		
		return "";
	}

	/**
	 * Each name that resolves to a user is counted and passed to moveUserFromGroupToGroup, so the
	 * count includes users whose move did nothing. For names a, x, b with x unknown, the header
	 * reads 2 users. The returned HTML is the header followed by the per-user lines.
	 */
	@Override
	public String moveUsersInListFromGroupToGroup(final String[] selectedUsersList, String group, String toGroup,
			boolean move) {
		if (group == null || toGroup == null || group.equals(toGroup)) {
			return "";
		}

		try {
			int totalRemoved = 0;
			// group is already known to be non-null here, so this only catches the empty name, and
			// it returns null unlike the other early exits.
			if (group == null || "".equals(group)) {
				return null;
			}

			if (toGroup == null || "".equals(toGroup)) {
				return "";
			}

			StringBuffer theLog = new StringBuffer();

			for (String it : selectedUsersList) {
				ConfluenceUser user = userAccessor.getUserByName(it);

				if (user != null) {
					totalRemoved++;
					theLog.append(moveUserFromGroupToGroup(user, group, toGroup, move));
					// Only a move takes away the source membership, so only then is the user's
					// cached access stale.
					if (move) {
						iumHelperCacheService.removeUserAccessFromCache(user);
					}
				}

			}

			// Both group cache entries are dropped after the loop, even when no name resolved to a
			// user.
			iumHelperCacheService.removeGroupAccessFromCache(group);
			iumHelperCacheService.removeGroupAccessFromCache(toGroup);

			String action = "Copied";
			if (move) {
				action = "Moved";
			}

			return "<b>" + action + " " + totalRemoved + " Users</b> form Group <b>" + group
					+ "</b> to Group <b>" + toGroup + "</b></br></br>\n" + theLog.toString();
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage(), e);
		}
		return "";
	}


	/**
	 * Moves every current member of the source group, with move fixed to true. Unlike the list
	 * variant, this method clears no cache entries itself.
	 */
	public String moveAllUsersFromGroupToGroup(String group, String toGroup) {

		if (group == null || toGroup == null || group.equals(toGroup)) {
			return "";
		}

		try {
			int totalRemoved = 0;
			if (group == null || "".equals(group)) {
				return null;
			}

			if (toGroup == null || "".equals(toGroup)) {
				return "";
			}

			StringBuffer theLog = new StringBuffer();
			Group theGroup = groupManager.getGroup(group);

			for (ConfluenceUser it : userAccessor.getMembers(theGroup)) {
				totalRemoved++;
				theLog.append(moveUserFromGroupToGroup(it, group, toGroup, true));
			}

			return "<b>Moved " + totalRemoved + " Users</b> form Group <b>" + group + "</b> to Group <b>"
					+ toGroup + "</b></br></br>\n" + theLog.toString();
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage(), e);
		}

		return "";
	}

	/**
	 * Finds each index whose enabled group name equals movegroup and moves all its members to the
	 * disabled group at the same index. For enabled "A,B", disabled "A0,B0" and movegroup "B", the
	 * members of B go to B0. The disabled list must be at least as long as the enabled list for
	 * the matching index to exist.
	 */
	@Override
	public String disableAllUsersFromTheEnabledGroups(String movegroup) {
		try {
			String group = DAO.getIUMGroups(); 
			String groupDisabled = DAO.getIUMGroupsDisabled();
			
			String[] groups = null;
			String[] groupsDisabled = null;
			
			if ( group != null ) {
				groups = group.split(",");
			}
			
			if ( groupDisabled != null ) {
				groupsDisabled = groupDisabled.split(",");
			}
		
			StringBuffer theLog = new StringBuffer();
			for (int i = 0; i < groups.length; i++) {
				group = groups[i];
				
				if ( group.equals(movegroup)) {
						theLog.append(moveAllUsersFromGroupToGroup(group , groupsDisabled[i]));
				}
			}

			return theLog.toString();
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage(), e);
		}
		
		return "";
	}
	
	/**
	 * isWeb false means nothing is added to groupDisabled; with move true the user is only removed
	 * from group, and with move false nothing changes and true is returned.
	 */
	@Override
	public boolean disableUserFromGroup(ConfluenceUser user, Group group, Group groupDisabled , boolean move ) {
		return disableUserFromGroup(user, group, groupDisabled , move , false);
	}
	
	/**
	 * Moves or copies membership from group to groupDisabled. A user not in group counts as
	 * success. With isWeb, the user is first added to groupDisabled, and a failure there is logged
	 * and returns false, leaving group untouched. With move false, nothing is removed. The method
	 * returns false only when the add, the removal or the membership check fails.
	 */
	public boolean disableUserFromGroup(ConfluenceUser user, Group group, Group groupDisabled , boolean move  , boolean isWeb) {
		// The user and both groups are dereferenced only inside this guard, so the same call
		// behaves differently for null arguments depending on the debug level.
		if (log.isDebugEnabled()) {
			log.debug("IUMHelperService disableUserFromGroup: user {}  from group {} to group {} , move={} isWeb={} " , user.getName() , 
				group.getName() , groupDisabled.getName(), move , isWeb);
		}
		
		try {
			if (groupManager.hasMembership(group, user)) {
				if ( isWeb) {
					// add 
					try {
						// A false result here means another caller had already claimed this user
						// and group in the add buffer; it is not checked, so the flow continues as
						// if the add happened.
						doAddMembership2Group(groupDisabled, user);
						if (log.isInfoEnabled()) {
							log.info("disableUserFromGroup: Intent for addMembership : user {} to group {} " , user.getName() , 
								groupDisabled.getName());
						}
					}
					catch(Exception e) {
						log.error("Exception[addUserToGroup]: "+e.getMessage(), e);
						return false;
					}
				}
				
				// A copy stops here, leaving the source membership in place.
				if (  move == false ) {
					return true;
				}
				
				// remove
				try {
					// The boolean from doRemoveMembership2Group is not consulted: it reports a
					// failed removal by returning false rather than throwing, so this branch
					// returns true once the call returns.
					doRemoveMembership2Group(group, user);
					if (log.isInfoEnabled()) {
						log.info("disableUserFromGroup: Intent for removeMembership : user {} from group {} " , user.getName() , 
							group.getName());
					}
					
					return true;
				}
				catch(Exception e) {
					log.error("Exception[removeUserFromGroup]: "+e.getMessage(), e);
				}
				
			}  else {
				return true;
			}
		} catch (Exception e) {
			log.error("Exception: " + e.getMessage(), e);
		}
		
		return false;
	}

	@Override
	public boolean doAddMembership2Group(final Group group , final ConfluenceUser user) throws EntityException  {
		// only one IUM can add the same user to the same group at the same time
		boolean claimed;
		// The buffer check and the claim run together under the instance lock, so two callers
		// cannot both claim the same user and group; the addMembership call itself runs outside
		// the lock.
		synchronized (this) {
			claimed = !iumHelperCacheService.isUserInAddIUMBuffer(user.getName(), group.getName());
			if (claimed) {
				iumHelperCacheService.addUserToIUMBuffer(user.getName(), group.getName());
			}
		}
		// True means this call performed the add; false means the pair was already in the add
		// buffer and nothing was done. The claim is not released in this method, and an exception
		// from addMembership propagates after the claim is made.
		if ( claimed ) {
					groupManager.addMembership(group, user);
					if (log.isInfoEnabled()) {
						log.info("REAL addMembership : user {} to group {} " , user.getName() , 
										group.getName());
					}

			return true;
		}
		return false;
	}

	@Override
	public boolean doRemoveMembership2Group(final Group group , final ConfluenceUser user) throws EntityException {
		// When isUserInRemoveIUMBuffer does not report the pair, removeUserFromIUMBuffer is called
		// for it. This runs without the lock used for adds, and the removal below happens in
		// either case.
		if ( !iumHelperCacheService.isUserInRemoveIUMBuffer(user.getName(), group.getName())) {
			iumHelperCacheService.removeUserFromIUMBuffer(user.getName(), group.getName());
		}

		// Exceptions from removeMembership are logged and turned into false; only the two buffer
		// calls above can throw to the caller.
		try {

			groupManager.removeMembership(group, user);
			if ( log.isInfoEnabled() ) {
				log.info("REAL removeMembership : user {} from group {} " , user.getName() ,
						group.getName() );
			}
			return true;
		} catch ( Exception e ) {
			log.error("Exception removeMembership : user {} from group {} " , user.getName() ,
				group.getName() );
			log.error("Exception removeMembership "+e.getMessage(),e);
		}
		return false;
	}

	@Override
	public List<String> getGroupsForUser(final ConfluenceUser user) {
		return userAccessor.getGroupNames(user);
	}
	
	/**
	 * Resolves the name and delegates. The other overload handles every outcome through its result
	 * object and catch block.
	 */
	@Override
	public CurrentUser enableUserFromGroup(final String userName , HttpServletRequest request) {
		final ConfluenceUser user = userAccessor.getUserByName(userName);
		return enableUserFromGroup (user , request);
	}


	/**
	 * The result's user is set when the user already is, or now has been put, in an enabled group,
	 * and null otherwise; noOfUsers carries a queue size for the caller to report. The first loop
	 * returns at once if the user is already in any enabled group, and otherwise resolves every
	 * pair's Group objects. The second loop admits the user through the first pair, in list order,
	 * whose disabled group holds them. The third loop copies the user into the remaining pairs.
	 */
	@Override
	public CurrentUser enableUserFromGroup(final ConfluenceUser user , HttpServletRequest request) {
		int maxQueueSize = 0;
		try {
			final String group = DAO.getIUMGroups();
			final String groupDisabled = DAO.getIUMGroupsDisabled();
			final String queueSizeTxt = DAO.getQueueSize();
			
			String[] groupsEnabled = null;
			String[] groupsDisabled = null;
			String[] queueSizes = null;

			if (group != null) {
				groupsEnabled = group.split(",");
			}

			if (groupDisabled != null) {
				groupsDisabled = groupDisabled.split(",");
			}

			if (queueSizeTxt != null) {
				queueSizes = queueSizeTxt.split(",");
			}

			Group[] enableGroups = new Group[groupsEnabled.length];
			Group[] disableGroups = new Group[groupsEnabled.length];
			for (int i = 0; i < groupsEnabled.length; i++) {
				// An existing enabled membership in any pair ends the call here with noOfUsers 0,
				// before later groups are resolved.
				if(userManager.isUserInGroup(user.getKey(), groupsEnabled[i])) {
					CurrentUser currentUser = new CurrentUser(user , 0);
					return currentUser;	
				}
				
				enableGroups[i] = groupManager.getGroup(groupsEnabled[i]);
				disableGroups[i] = groupManager.getGroup(groupsDisabled[i]);
			}

			CurrentUser currentUser = new CurrentUser(null , 0);
			for (int i = 0; i < groupsEnabled.length; i++) {
				// here the code need to check the license limitaion
				int queueSize = Integer.parseInt(queueSizes[i]);
				OldestUser oldestUserFound = null;
				if (userManager.isUserInGroup(user.getKey(), groupsDisabled[i])) {
					if (log.isDebugEnabled()) {
						log.debug("IUMHelperService user " + user.getName()+ " found in disabled group :" + groupsDisabled[i]);
					}

					// The member count comes from the cache service, not from a live group query,
					// which is why every membership change in this class drops the group's cache
					// entry.
					int noOfUsers = iumHelperCacheService.fromCacheUsersForGroup(groupsEnabled[i]).size();

					if (log.isDebugEnabled()) {
						log.debug("IUMHelperService enable group="
								+ enableGroups[i] + ", has=" + noOfUsers + ", max_allow="
								+ queueSize);
					}

					// A queue size of 0 means unlimited, so eviction is attempted only for a
					// limited queue that is at or over its size. disableOldestUser returns the
					// requesting user when nobody was evicted, and isDifferentUser maps that case
					// to null.
					if (queueSize != 0 && noOfUsers >= queueSize) {
						final OldestUser oldestUser = disableOldestUser(enableGroups[i], disableGroups[i],
								user);
						oldestUserFound = isDifferentUser(oldestUser, user);
					}

									

					// noOfUsers records the first queue size met among the pairs whose disabled
					// group holds the user.
					if ( currentUser.noOfUsers == 0 ) {
						currentUser.noOfUsers = queueSize;
					}

					if ( oldestUserFound!=null){
						// Sends Analytical Event
						emitAnalyticaEvent(CounterActionEventType.ANALYTICAL_EVENT_LICENSE_REQ);
					}
					
					// Running maximum of queue sizes, reported when the user cannot be admitted or
					// an exception ends the call.
					maxQueueSize = maxQueueSize > queueSize ? maxQueueSize : queueSize;
					// The count was read before any eviction. With a queue size of 5, a count of 3
					// admits; a count of 5 admits only after an eviction; a count of 6 does not
					// admit even after an eviction, and the next pair is tried.
					if (queueSize == 0 || noOfUsers < queueSize
							|| (noOfUsers == queueSize && oldestUserFound != null)) {

						// guard turns false only on an exception. A false result from
						// doAddMembership2Group still counts as admitted.
						boolean guard=true;	
						try {

							doAddMembership2Group(enableGroups[i], user);
							iumHelperCacheService.removeUserAccessFromCache(user);
							iumHelperCacheService.removeGroupAccessFromCache(enableGroups[i].getName());
							// Sends Analytical Event
							emitAnalyticaEvent(CounterActionEventType.ANALYTICAL_EVENT_IUM);

							if (log.isDebugEnabled()) {
								log.debug("IUMHelperService add user " + user.getName()
										+ " to " + enableGroups[i].getName());
							}

						} catch (Exception e) {
							log.error("Error :" + e.getMessage(), e);
							guard=false;
						}

						// The loop stops at the first pair where admission was attempted, even
						// when it failed. In that case user is null and the fallback below fills
						// noOfUsers.
						currentUser = new CurrentUser(guard?user : null,0);
						// break here, because the higher priority group had
						// already been ok, so doesn't care
						// other groups.
						break;
					}
				} // not disabled user
			} // for all groups
			
			// Once admitted, the user is added to every other enabled group whose disabled
			// counterpart holds them, with no queue check or eviction. A failing pair is logged
			// and skipped.
			if ( currentUser.user != null) {
				// check all groups
				for (int i = 0; i < groupsEnabled.length; i++) {
					if (userManager.isUserInGroup(user.getKey(), groupsDisabled[i]) && !userManager.isUserInGroup(user.getKey(), groupsEnabled[i])) {
						try {
							doAddMembership2Group(enableGroups[i], user);
						} catch (Exception e) {
							log.error("Error :" + e.getMessage(), e);
							continue;
						}
						iumHelperCacheService.removeUserAccessFromCache(user);
						iumHelperCacheService.removeGroupAccessFromCache(enableGroups[i].getName());

						if (log.isDebugEnabled()) {
							log.debug("IUMHelperService multi-group add user " + user.getName()
									+ " to " + enableGroups[i].getName());
						}					
					}
				}
				
				return currentUser;
			}
			
			
			// When no queue size was recorded, because the user sits in no disabled group or every
			// size met was 0, the largest size seen is reported instead.
			if ( currentUser.noOfUsers == 0 ) {
				currentUser.noOfUsers = maxQueueSize;
			}
				
			return currentUser;
		} catch (Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}

		// Reached only through the catch block, carrying the largest queue size parsed before the
		// exception.
		CurrentUser currentUser = new CurrentUser(null , maxQueueSize);
		return currentUser;
	}
	
	/**
	 * A failed name lookup, or any exception from the delegate, is logged and gives an empty list.
	 */
	@Override
	public List<Group> forceEnableUserFromGroup(final String user) {
		try {
			return forceEnableUserFromGroup(userAccessor.getUserByName(user));
		} catch (Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}
		return Collections.emptyList();
	}
	
	/**
	 * Adds the user to every enabled group whose disabled counterpart holds them and that they are
	 * not yet in, without queue checks or eviction. The returned list holds the groups where the
	 * add did not throw, including adds skipped because the buffer was already claimed, and it can
	 * be passed to forceDisableUserFromGroup to undo the change. The result is empty when either
	 * setting is empty.
	 */
	@Override
	public List<Group> forceEnableUserFromGroup(final ConfluenceUser user) {
		List<Group> groupList = new ArrayList<>();
		try {

			final String group = DAO.getIUMGroups();
			final String groupDisabled = DAO.getIUMGroupsDisabled();

			if (org.apache.commons.lang3.StringUtils.isEmpty(group) || org.apache.commons.lang3.StringUtils.isEmpty(groupDisabled)) {
				return groupList;
			}
			
			final String[] groupsEnabled = group.split(",");
			final String[] groupsDisabled = groupDisabled.split(",");

			Group[] enableGroups = new Group[groupsEnabled.length];
			Group[] disableGroups = new Group[groupsEnabled.length];

			for (int i = 0; i < groupsEnabled.length; i++) {
				enableGroups[i] = groupManager.getGroup(groupsEnabled[i]);
				disableGroups[i] = groupManager.getGroup(groupsDisabled[i]);
				if ( !userManager.isUserInGroup(user.getKey(), groupsEnabled[i]) && userManager.isUserInGroup(user.getKey(), groupsDisabled[i])) {
					try {
						doAddMembership2Group(enableGroups[i], user);
						if (log.isDebugEnabled()) {
							log.debug("IUMHelperService add user " + user.getName() + " to "+ enableGroups[i].getName());
						}
						groupList.add(enableGroups[i]);
					} catch (Exception e) {
						log.error("Error :" + e.getMessage() , e);
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}
		
		return groupList;
	}
	
	/**
	 * Returns true when every call returns without throwing, whatever each removal reported. The
	 * first exception stops the loop, and earlier removals stay in effect.
	 */
	@Override
	public boolean forceDisableUserFromGroup(final ConfluenceUser user , List<Group> groupList) {
		boolean retVal = false;
		try {
			for (final Group group : groupList) {
				doRemoveMembership2Group(group, user);
				if ( log.isDebugEnabled() ) {
					log.debug("IUMHelperService remove user (REST)" + user.getName() + " to " + group.getName() );
				}
			}
			
			retVal = true;
		} catch (Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}
		
		return retVal;
	}

	 @Override
	public OldestUser disableOldestUser(final Group groupEnabled, final Group groupDisabled, final ConfluenceUser user) {
		long duration = Long.parseLong(DAO.getInactivityDuration()) *1000 *60;
		Timestamp refTime = new Timestamp((System.currentTimeMillis() - duration));
		long now = (new Timestamp(System.currentTimeMillis())).getTime();
		List<OldestUser> oldestUserList = getOldestUser(groupEnabled, user , refTime, 10);
		
		if ( oldestUserList.size() > 0 ) {
			for(OldestUser oldestUser : oldestUserList) {
				if ( oldestUser!=null && oldestUser.user != null ) {
					long diff = now - oldestUser.ts;
					// only users inactive longer than the configured duration are disabled
					if ( oldestUser.ts == 0 || duration == 0 || diff > duration) {
						if (log.isDebugEnabled()) {
							log.debug("disableOldestUser oldestUser={}  diff={} duration={}" , oldestUser.user.getName() , diff , duration);
						}
						
						if ( disableUserFromGroup(oldestUser.user, groupEnabled, groupDisabled , true) ) {
							iumHelperCacheService.removeUserAccessFromCache(oldestUser.user);
							iumHelperCacheService.removeGroupAccessFromCache(groupEnabled.getName());
							return oldestUser;
						}
					}
				}
			}
		}
		
		if (log.isDebugEnabled()) {
			log.debug("disableOldestUser NO oldest user that {} " , (user.getName()));
		}
		
		// Returning the requester with time 0 marks that no one was evicted; isDifferentUser
		// relies on the name match to detect this.
		return new OldestUser(user , 0l);
		
	}
	
	/**
	 * Rows with an ID carry their last access time. Rows with only userNameEx get time 0, which
	 * disableOldestUser treats as never active. A name that does not resolve leaves a null user in
	 * the entry, which disableOldestUser skips. The size check runs after each add, so up to cnt +
	 * 1 entries can be collected before sorting by ascending time.
	 */
	public List<OldestUser> getOldestUser(final Group group, final ConfluenceUser appUser , Timestamp refTime , int cnt) {

		List<OldestUser> oldestUserList = new ArrayList<>();
		
		if (pocketRepository != null)
		{
			List<NavUserDTO> navUsers = pocketRepository.getNavUserForGroupLtTime(group.getName() , refTime , 0 , cnt);
			for (final NavUserDTO navUser: navUsers) {
				
				if (navUser.getID() != null) {
					oldestUserList.add(new OldestUser(userAccessor.getUserByName(navUser.getUserName()) , navUser.getLastAccessTime().getTime() ));
				} else if (navUser.getUserNameEx() != null) {
					oldestUserList.add(new OldestUser(userAccessor.getUserByName(navUser.getUserNameEx()) , 0L ));
				}
				
				if (oldestUserList.size()>cnt) {
					break; //and return the list
				}
	
				
			}
		}
		Collections.sort(oldestUserList,OldestUser.TIME_ASC_COMPARATOR);
		
		return oldestUserList;
	}
	
	@Override
	@Deprecated
	public List<OldestUser> getSortedUserListFromGroup(final String group , int max , final String filtergroup) {
			if (pocketRepository != null)
			{
				List<NavUserDTO> navUserList = pocketRepository.getOldestUsers(group , filtergroup , 0, max);
				
				List<OldestUser> oldestUsers = new ArrayList<>();
				
				for (NavUserDTO navUser: navUserList) {
					final ConfluenceUser user = userAccessor.getUserByName(navUser.getUserNameEx()!=null ? navUser.getUserNameEx() : navUser.getUserName());
					
					
					if (user != null) {
						final OldestUser oUser = new OldestUser(user , navUser.getLastAccessTime() == null? 0L:navUser.getLastAccessTime().getTime());
						
						oldestUsers.add(oUser);
					}
					
					if (oldestUsers.size()>max) {
						break;
					}
				}
				return oldestUsers;
				
				
			}
			
			
			return Collections.emptyList();
		
	}
	
	@Override
	public void moveUserToDisabled(ConfluenceUser user) {
		
		String group = DAO.getIUMGroups(); 
		String groupDisabled = DAO.getIUMGroupsDisabled();
		
		String[] groups = null;
		String[] groupsDisabled = null;
		
		if ( group != null ) {
			groups = group.split(",");
		}
		
		if ( groupDisabled != null ) {
			groupsDisabled = groupDisabled.split(",");
		}
		
		for (int i = 0; i < groups.length; i++) {
			if (userManager.isUserInGroup(user.getKey(), groups[i])) {
				try {
					Group theGroup = groupManager.getGroup(groups[i]);
					Group thetoGroup = groupManager.getGroup(groupsDisabled[i]);
					
					if (theGroup != null && thetoGroup != null) {
						disableUserFromGroup(user, theGroup , thetoGroup , true);
					}
				} catch (EntityException e) {
					log.error ("Exception "+  e.getMessage(),e);
				}

				iumHelperCacheService.removeGroupAccessFromCache(groups[i]);
				
				//Sends Analytical Event
				emitAnalyticaEvent(CounterActionEventType.ANALYTICAL_EVENT_LICENSE_REQ);
			}
		}
		
		iumHelperCacheService.removeUserAccessFromCache(user);
	}

	@Override
	public void moveUserToDisabled(String userName) {
		ConfluenceUser user = userAccessor.getUserByName(userName);
		moveUserToDisabled(user);
	}

	/**
	 * Collects members of each disabled group who are not also in the enabled group at the same
	 * index. For a disabled group holding {a, b} whose enabled partner holds {b}, only a is added.
	 * Disabled groups past the end of the enabled list contribute all their members. A pair whose
	 * enabled group does not resolve is skipped. The set removes duplicates and the order is not
	 * kept.
	 */
	@Override
	public List<String> getOnlyDisabledUsers() {
		String IUMDisabled = DAO.getIUMGroupsDisabled();

		if (IUMDisabled != null && IUMDisabled.length() != 0) {
			String[] IUMDisables = IUMDisabled.split(",");
			String[] IUMEnables = null;

			final String IUMEnable = DAO.getIUMGroups();

			if (IUMEnable != null && IUMEnable.length() != 0) {
				IUMEnables = IUMEnable.split(",");
			} else {
				IUMEnables = new String[0];
			}

			final Set<String> usersSet = new HashSet<String>();
			for (int i = 0; i < IUMDisables.length; i++) {

				try {
					Group gDisable = groupManager.getGroup(IUMDisables[i]);
					if (gDisable != null) {
						Group gEnable = IUMEnables.length > i ? groupManager.getGroup(IUMEnables[i]) : null;
						if (gEnable != null || IUMEnables.length <= i) {
							List<String> disabledUserName = userAccessor.getMemberNamesAsList(gDisable);
							List<String> enabledUserName = gEnable != null ? userAccessor.getMemberNamesAsList(gEnable):new ArrayList<>();

							disabledUserName.removeAll(enabledUserName);
							usersSet.addAll(disabledUserName);
						}
					}
				} catch (EntityException e) {
					log.error("EntityException: " + e.getMessage(), e);
				}
			}

			return new ArrayList<String>(usersSet);
		}

		return new ArrayList<String>();
	}

	/**
	 * Union of all members of every resolvable disabled group, with no subtraction of enabled
	 * members.
	 */
	@Override
	public List<String> getDisabledUsers() {
		String IUMDisabled = DAO.getIUMGroupsDisabled();

		if (IUMDisabled != null && IUMDisabled.length() != 0) {
			String[] IUMDisables = IUMDisabled.split(",");
			final Set<String> usersSet = new HashSet<String>();
			for (int i = 0; i < IUMDisables.length; i++) {

				try {
					Group gDisable = groupManager.getGroup(IUMDisables[i]);
					if (gDisable != null) {
						List<String> disabledUserName = userAccessor.getMemberNamesAsList(gDisable);
						usersSet.addAll(disabledUserName);
					}
				} catch (EntityException e) {
					log.error("EntityException: " + e.getMessage(), e);
				}
			}

			return new ArrayList<String>(usersSet);
		}

		return new ArrayList<String>();
	}

	/**
	 * The comma-separated group lists are passed straight to the repository with paging arguments.
	 * Each row yields userName, or userNameEx when userName is null. Any exception is logged and
	 * an empty list is returned.
	 */
	@Override
	public List<String> getInactiveUsers4EnabledGroups(String IUMEnables , String IUMDisables ,final long refTS 
			,final int offset,final int ctx) {
		List<String> inactiveUsers = new ArrayList<>();
		try {
			List<NavUserDTO> navUserList = pocketRepository.getNavUserForGroupWithGroupLtTime(IUMEnables ,IUMDisables ,  new Timestamp(refTS), offset,ctx);
			
			inactiveUsers.addAll(navUserList.stream().map(navUser-> {
				if ( navUser.getUserName() != null ) {
					return navUser.getUserName();
				}
				
				return navUser.getUserNameEx();
			}).collect(Collectors.toList()));
		} catch (Exception e) {
			log.error("EntityException: " + e.getMessage(), e);
		}
		
		return inactiveUsers;

	}
	
	/**
	 * Passes offset -1 and count 0; how the repository reads those values is decided there.
	 */
	@Override
	public List<String> getInactiveUsers4EnabledGroups(String IUMEnables , String IUMDisables ,final long refTS) {
		return getInactiveUsers4EnabledGroups(IUMEnables,IUMDisables,refTS,-1,0);

	}
	
	/**
	 * Queries one enabled/disabled pair per index and concatenates the results, so a user found in
	 * two pairs appears twice. A failing pair, including a disabled list that is too short, is
	 * logged inside the loop, and the remaining pairs still run.
	 */
	@Override
	public List<String> getInactiveUsers4EnabledGroups(String[] IUMEnables , String[] IUMDisables ,final long refTS) {

		List<String> inactiveUsers = new ArrayList<>();
		for (int i = 0; i < IUMEnables.length; i++) {
			try {
				List<NavUserDTO> navUserList = pocketRepository.getNavUserForGroupWithGroupLtTime(IUMEnables[i] ,IUMDisables[i] ,  new Timestamp(refTS));
				
				inactiveUsers.addAll(navUserList.stream().map(navUser-> {
					if ( navUser.getUserName() != null ) {
						return navUser.getUserName();
					}
					
					return navUser.getUserNameEx();
				}).collect(Collectors.toList()));
			} catch (Exception e) {
				log.error("EntityException: " + e.getMessage(), e);
			}
		}
		
		return inactiveUsers;
	}

	/**
	 * Returns an empty list unless both group settings are non-empty.
	 */
	@Override
	public List<String> getInactiveUsers4EnabledGroups(final long refTS) {
		final String IUMDisabled = DAO.getIUMGroupsDisabled();
		if (IUMDisabled != null && IUMDisabled.length() != 0) {
			final String IUMEnable = DAO.getIUMGroups();
			if (IUMEnable != null && IUMEnable.length() != 0) {
				final String[] IUMDisables = IUMDisabled.split(",");
				final String[] IUMEnables = IUMEnable.split(",");
				return getInactiveUsers4EnabledGroups(IUMEnables , IUMDisables, refTS);
			} else {
				return new ArrayList<>();
			}
		}

		return new ArrayList<>();
	}

	/**
	 * Name lookup and delegation share one catch, so any failure is only logged.
	 */
	@Override
	public void removeUserFromGroup(String user, String enableGroup) {
		try {
			final ConfluenceUser confluenceUser = userAccessor.getUserByName(user);
			removeUserFromGroup(confluenceUser , enableGroup);
		} catch (Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}

	}



	/**
	 * Only groups on the current page of the user's group pager are checked. From those, the user
	 * is removed from each group whose name exactly matches an entry of the comma list.
	 */
	@Override
	public void removeUserFromGroup(ConfluenceUser user, String enableGroup) {
		try {
			String[] enableGroups = enableGroup.split(",");
			List<Group> groups = userAccessor.getGroups(user).getCurrentPage();
			for (Group group : groups) {
				if (!check(enableGroups, group.getName())) {
					continue;
				} else {
					
					doRemoveMembership2Group(group, user);
					if (log.isInfoEnabled()) {
						log.info("removeUserFromGroup: Intent to removeMembership: user {} from group {} " , user.getName() , 
							group.getName());
					}
				}
			}
		} catch (EntityException e) {
			log.error("Exception " + e.getMessage(), e);
		}
		
	}
	
	/**
	 * Returns the queue size of the first disabled group, in list order, that holds the user:
	 * disabled "D1,D2" with sizes "5,10" and the user in D2 gives 10. A null user or no match
	 * gives 0.
	 */
	@Override
	public int getQuotaForGroupOfUsername(ConfluenceUser user) {
		int quota = 0;

		String groupDisabled = DAO.getIUMGroupsDisabled();
		String queueSizeTxt = DAO.getQueueSize();

		String[] groupsDisabled = null;
		String[] queueSizes = null;

		if ( user == null ) {
			return quota;
		}
		
		if (groupDisabled != null) {
			groupsDisabled = groupDisabled.split(",");
		}

		if (queueSizeTxt != null) {
			queueSizes = queueSizeTxt.split(",");
		}

		for (int i = 0; i < groupsDisabled.length; i++) {
			if (userManager.isUserInGroup(user.getKey(), groupsDisabled[i])) {
				return Integer.parseInt(queueSizes[i]);
			}
		}

		return quota;
	}

	/**
	 * Get confluence Access group name
	 */
	@Override
	public List<String> getConfluenceGroups() {
		List<String> groups = new ArrayList<>();

		try {
			List<SpacePermission> globalPermission = spacePermissionManager.getGlobalPermissions("USECONFLUENCE");

			groups = globalPermission.stream().filter(spacePermission->spacePermission!=null && spacePermission.getGroup() != null).map(SpacePermission::getGroup).collect(Collectors.toList());
		} catch (Exception e) {
			log.error ("Exception= "+e.getMessage(),e);
		}
		return groups;
	}


	@Override
	public List<String> getOnlyConfluenceGroups() {
		List<String> groups = new ArrayList<>();
		
		List<SpacePermission> globalPermission;
		try {
			globalPermission = spacePermissionManager.getGlobalPermissions("USECONFLUENCE");
			final Set<String> confluencePermission = spacePermissionManager.getGlobalPermissions("ADMINISTRATECONFLUENCE").stream().filter(spacePermission->spacePermission!=null && spacePermission.getGroup() != null).map(SpacePermission::getGroup).collect(Collectors.toSet());
			final Set<String> systemPermission = spacePermissionManager.getGlobalPermissions("SYSTEMADMINISTRATOR").stream().filter(spacePermission->spacePermission!=null && spacePermission.getGroup() != null).map(SpacePermission::getGroup).collect(Collectors.toSet());
			groups = globalPermission.stream().filter(spacePermission->spacePermission!=null && spacePermission.getGroup() != null).map(SpacePermission::getGroup).filter(grp->(!confluencePermission.contains(grp) && !systemPermission.contains(grp))).collect(Collectors.toList());	
		} catch (Exception e) {
			log.error ("Exception= "+e.getMessage(),e);
		}
		
		
		return groups;
	}


	@Override
	public List<String> getAllGroups() {

		List<String> groups = new ArrayList<>();

		try {
			for (Group it:userAccessor.getGroupsAsList()) {
				groups.add(it.getName());
			}
		} catch (Exception e) {
			log.error ("Exception= "+e.getMessage(),e);
		}

		return groups;
	}

	@Override
	public Group getGroupByName(String groupName) throws EntityException {
		return groupManager.getGroup(groupName);
	}

	@Override
	public List<ConfluenceUser> getUsersFromGroup(String groupName) throws EntityException {
		List<ConfluenceUser> users = new ArrayList<>();

		Group group = groupManager.getGroup(groupName);

		if ( group != null ) {
			for (ConfluenceUser it:userAccessor.getMembers(group)) {
				users.add(it);
			}
		}
		return users;
	}

	@Override
	public List<ConfluenceUser> getUsersFromGroup(Group group) throws EntityException {
		List<ConfluenceUser> users = new ArrayList<>();

		if ( group != null ) {
			for (ConfluenceUser it:userAccessor.getMembers(group)) {
				users.add(it);
			}
		}
		return users;
	}

	
	@Override
	public List<String> getActiveMemberNames(String groupName, int startIndex, int maxResults) throws EntityException {
		return groupUserSearcher.getActiveUserNamesInGroup(groupName, startIndex, maxResults);
	}

	@Override
	public List<String> getActiveMemberNames(String groupName) throws EntityException {
		int startIndex = 0;
		int maxResults = 5000;
		List<String> retVal = new ArrayList<>();
		
		while (true) {
			List<String> memberNames = getActiveMemberNames (groupName , startIndex , maxResults);
			
			if ( memberNames.size() == 0 ) {
				return retVal;
			} else {
				retVal.addAll(memberNames);
			}
			
			startIndex += memberNames.size();
		}
	}
	
	@Override
	public List<String> getActiveMemberNames2(String groupName) throws EntityException {
		int startIndex = 0;
		int maxResults = 15000;
		List<String> retVal = new ArrayList<>();
		
		while (true) {
			List<String> memberNames = getActiveMemberNames2 (groupName , startIndex , maxResults);
			
			if ( memberNames.size() == 0 ) {
				return retVal;
			} else {
				retVal.addAll(memberNames);
			}
			
			startIndex += memberNames.size();
		}
	}

	@Override
	public List<String> getActiveMemberNames2(String groupName, int startIndex, int maxResults) throws EntityException {
		List<String> retVal = pocketRepository.getUsersForGroup(groupName, true , startIndex, maxResults);
		return retVal;
	}

	
	@Override
	public void removeUserFromGroup(String userName, Group group) {
		removeUserFromGroup(userAccessor.getUserByName(userName), group);
	}
	
	@Override
	public void removeUserFromGroup(ConfluenceUser user, Group group) {
		if ( group == null || user == null ) {
			return;
		}
		
		try {
			doRemoveMembership2Group(group, user);
			if ( log.isInfoEnabled() ) {
				log.info("removeUserFromGroup: Intent to removeMembership: user {} from group {} " , user.getName() , 
					group.getName());
			}
		} catch (EntityException e) {
			log.error("Exception " + e.getMessage(), e);
		}
		
	}

	
	@Override
	public void addUserToGroup(ConfluenceUser user, Group group) {
		if ( group == null || user == null ) {
			return;
		}
		
		try {
			doAddMembership2Group(group, user);
			if ( log.isInfoEnabled() ) {
				log.info("addUserToGroup: Intent to addMembership: user {} from group {} " , user.getName() , 
					group.getName());
			}
		} catch (EntityException e) {
			log.error("Exception " + e.getMessage(), e);
		}
		
	}

	@Override
	public void addUserToGroup(String userName, String group) {
		try {
			addUserToGroup(userAccessor.getUserByName(userName) , groupManager.getGroup(group));
		} catch (EntityException e) {
			log.error("Exception " + e.getMessage(), e);
		}
	}
	
	@Override
	public void addUsersToGroup(Set<ConfluenceUser> confluenceUsers, Group group) {
		if ( group == null || confluenceUsers == null ) {
			return;
		}
		
		if ( confluenceUsers.size() == 0 ) {
			return;
		}
		
		try {
			for (ConfluenceUser confluenceUser : confluenceUsers) {
				try {
					if ( log.isDebugEnabled() ) {
						log.info("IUMHelperService addUsersToGroup: confluenceUser# {} from group {} " , confluenceUser.getName() , 
							group.getName());
					}
					
					doAddMembership2Group(group, confluenceUser);
				}
				catch(Exception e) {
					log.error("Exception " + e.getMessage(), e);
				}
			}
		}
		catch(Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}
		
	}

	@Override
	public void addUserNamesToGroup(Set<String> users, Group group) {
		if ( group == null || users == null ) {
			return;
		}
		
		if ( users.size() == 0 ) {
			return;
		}
		
		try {
			for (String user : users) {
				try {
					groupManager.addMembership(group, userAccessor.getUserByName(user));
					
					if ( log.isInfoEnabled() ) {
						log.info("IUMHelperService addMembership: confluenceUser# {} from group {} " , user , 
							group.getName());
					}
				}
				catch(Exception e) {
					log.error("Exception " + e.getMessage(), e);
				}
			}
		}
		catch(Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}
	}

	@Override
	public void removeUserNamesFromGroup(Set<String> users, Group group) {
		if ( group == null || users == null ) {
			return;
		}
		
		if ( users.size() == 0 ) {
			return;
		}
		
		try {
			for (String user : users) {
				try {
					groupManager.removeMembership(group, userAccessor.getUserByName(user));
					
					if ( log.isInfoEnabled() ) {
						log.info("IUMHelperService removeMembership: confluenceUser# {} from group {} " , user , 
							group.getName());
					}
				}
				catch(Exception e) {
					log.error("Exception " + e.getMessage(), e);
				}
			}
		}
		catch(Exception e) {
			log.error("Exception " + e.getMessage(), e);
		}
	}
	
	private static <T> Set<T> getIntersection(List<T> list1, List<T> list2) { 
		Set<T> result = new HashSet<T>(); 
		for(T elem1 : list1) { 
	        if(list2.contains(elem1)) { 
	            result.add(elem1); 
	        } 
	    } 
	     
	    return result; // return the resultant Set 
	}
	
	/**
	 * Exact, case-sensitive linear search, used to match group names against the comma list in
	 * removeUserFromGroup.
	 */
	private static boolean check(String[] array, String value) {
	    boolean test = false;
	    for (String item : array) {
	        if (item.equals(value)) {
	            test = true;
	            break;
	        }
	    }
	    return test;
	}

	@Override
	public Set<String> getUserNamesWithConfluenceAccessOtherIUM() {
		final Set<String> users = new HashSet<>();
		
		final Set<String> enableGroups = new HashSet<>();
		final String[] groupsName = DAO.getIUMGroups().split(",") ;
		
		for (String group : groupsName) {
			enableGroups.add(group);
		}
		
		try {
			List<SpacePermission> globalPermission = spacePermissionManager.getGlobalPermissions("USECONFLUENCE");

			final Set<String> accessUsers = globalPermission.stream().filter(spacePermission->spacePermission!=null && spacePermission.getGroup() != null).
					map(SpacePermission::getGroup).
					filter(groupName->!enableGroups.contains(groupName)).
					flatMap(groupName->{
						final List<String> groupUsers = new ArrayList<>();
						if (groupName!=null) {
							
							Group realGroup;
							try {
								realGroup = groupManager.getGroup(groupName);
								if ( realGroup != null ) {
									groupUsers.addAll(userAccessor.getMemberNamesAsList(realGroup));
								}
							} catch (EntityException e1) {
								log.error("EntityException "+e1.getMessage(), e1);
							}
						}
						
						return groupUsers.stream();
					}).
					collect(Collectors.toSet());

			users.addAll(accessUsers);
		} catch (Exception e) {
			log.error ("Exception= "+e.getMessage(),e);
		}
		return users;
	}

	
	@Override
	public Set<ConfluenceUser> getUsersWithConfluenceAccessOtherIUM() {
		final Set<ConfluenceUser> users = new HashSet<>();
		
		final Set<String> enableGroups = new HashSet<>();
		final String[] groupsName = DAO.getIUMGroups().split(",") ;
		
		for (String group : groupsName) {
			enableGroups.add(group);
		}

		try {
			List<SpacePermission> globalPermission = spacePermissionManager.getGlobalPermissions("USECONFLUENCE");

			final Set<ConfluenceUser> accessUsers = globalPermission.stream().filter(spacePermission->spacePermission!=null && spacePermission.getGroup() != null).
					map(SpacePermission::getGroup).
					filter(groupName->!enableGroups.contains(groupName)).
					flatMap(groupName->{
						final List<ConfluenceUser> groupUsers = new ArrayList<>();
						if (groupName!=null) {
							
							Group realGroup;
							try { realGroup = groupManager.getGroup(groupName);
								if ( realGroup != null ) {
									final Iterable<ConfluenceUser> members = userAccessor.getMembers(realGroup);
									members.forEach(groupUsers::add);
								}
								
							} catch (EntityException e1) {
								log.error("EntityException "+e1.getMessage(), e1);
							}
						}
						return groupUsers.stream();
					}).
					collect(Collectors.toSet());
			

			users.addAll(accessUsers);
		} catch (Exception e) {
			log.error ("Exception= "+e.getMessage(),e);
		}
		return users;
		
	}

	@Override
	public Set<ConfluenceUser> getUsersWithConfluenceUserAccess() {
		final Set<ConfluenceUser> users = new HashSet<>();
		
		try {
			List<SpacePermission> globalPermission = spacePermissionManager.getGlobalPermissions("USECONFLUENCE");

			final Set<ConfluenceUser> accessUsers = globalPermission.stream().filter(spacePermission->spacePermission!=null && spacePermission.getGroup() != null).
					map(SpacePermission::getGroup).
					flatMap(groupName->{
						final List<ConfluenceUser> groupUsers = new ArrayList<>();
						if (groupName!=null) {
							
							Group realGroup;
							try { realGroup = groupManager.getGroup(groupName);
								if ( realGroup != null ) {
									final Iterable<ConfluenceUser> members = userAccessor.getMembers(realGroup);
									for (final ConfluenceUser user : members) {
										groupUsers.add(user);
									}
								}
								
							} catch (EntityException e1) {
								log.error("EntityException "+e1.getMessage(), e1);
							}
						}
						
						return groupUsers.stream();
					}).collect(Collectors.toSet());
			

			users.addAll(accessUsers);
		} catch (Exception e) {
			log.error ("Exception= "+e.getMessage(),e);
		}
		return users;
	}

	@Override
	public int countLicenseConsumingUsers() {
		return userAccessor.countLicenseConsumingUsers();
	}

	/**
	 * Returns null when nothing was found or when the candidate has the same name as the
	 * requester, ignoring case. This tells a real eviction apart from the fallback in
	 * disableOldestUser.
	 */
	private static OldestUser isDifferentUser(final OldestUser oldestUserFound , final ConfluenceUser user){
		
		if ( oldestUserFound == null || oldestUserFound.user == null || oldestUserFound.user.getName().equalsIgnoreCase(user.getName())){
				return null;
		}		
		
		return oldestUserFound;
	}

	@Override
	public void emitAnalyticaEvent(CounterActionEventType counterActionEventType, final int quantity){
		if(DAO.getAuditStatus() == true && counterActionEventType != null)
		{
			eventPublisher.publish(CounterActionEvent.createAnalyticalEvent4Type(counterActionEventType, quantity));
		}		
	}
	
	@Override
	public void emitAnalyticaEvent(CounterActionEventType counterActionEventType){
		if(DAO.getAuditStatus() == true && counterActionEventType != null)
		{
			eventPublisher.publish(CounterActionEvent.createAnalyticalEvent4Type(counterActionEventType));
		}		
	}
	
	@Override
	public void emitUserActionEvent(ConfluenceUser user , UserActionEventType userActionEventType){
		if(DAO.getAuditStatus() == true && userActionEventType != null && user != null)
		{
			eventPublisher.publish(UserActionEvent.createUserActionEvent4Type(user , userActionEventType));
		}		
	}
	
	@Override
	public void emitUserActionEvent(List<String> userName , UserActionEventType userActionEventType){
		if(DAO.getAuditStatus() == true && userActionEventType != null && userName!=null)
		{
			for (String name : userName) {
				ConfluenceUser user = userAccessor.getUserByName(name);
				
				if ( user != null ) {
					eventPublisher.publish(UserActionEvent.createUserActionEvent4Type(user , userActionEventType));
				} else {
					log.warn("emitUserActionEvent: User not found for userName={}" , name);
				}
			}
		}		
	}


	@Override
	public void emitUserActionEvent(String userName , UserActionEventType userActionEventType){
		if(DAO.getAuditStatus() == true && userActionEventType != null && userName!=null)
		{
			ConfluenceUser user = userAccessor.getUserByName(userName);
			
			if ( user != null ) {
				eventPublisher.publish(UserActionEvent.createUserActionEvent4Type(user , userActionEventType));
			} else {
				log.warn("emitUserActionEvent: User not found for userName={}" , userName);
			}
		}		
	}
}
