/*
 * Declares the operations for managing users across groups. They cover checking whether a user is
 * in a given, enabled, disabled or pull group, and moving users between groups singly or as a
 * list. They also cover enabling and disabling users with a reason or request context, and
 * reporting the oldest user, quotas, sorted member lists and license usage. Several operations
 * report their outcome as a String or as a CurrentUser.
 */
package de.landevex.apps.bitbucket.ium.util;

import com.atlassian.bitbucket.auth.Authentication;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.DetailedUser;

import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.impl.OldestUser;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * IUM helper service for groups
 */
public interface IUMHelperService {
	
	
	public String test();
	

	 	/**
	 	 * Overloaded by ApplicationUser and by name, so callers without a resolved user can pass
	 	 * just the user name.
	 	 */
	 	public boolean isUserInGroups(ApplicationUser user,String group);
	 	
	 	public boolean isUserInGroups(String name,String group);
	 	
		public boolean isUserInDisabledGroups(ApplicationUser user);
	 	
	 	public boolean isUserInEnabledGroups(String groupName);
	 	
	 	public boolean isUserInEnabledGroups(ApplicationUser user);
	 	
	 	public boolean isUserInPullGroup(ApplicationUser user);
	 	
	 	
	 	public String disabelAllUsersFromTheEnabledGroups(String confiremd);
	 	
	 	public ApplicationUser disableUserFromGroup(ApplicationUser user,String fromgroupName,String reason,boolean notify,boolean force);
	 	
		/**
		 * enableUserFromGroup has four overloads, taking a name or an ApplicationUser, each with
		 * or without a claim flag, and all return a CurrentUser.
		 */
		public CurrentUser enableUserFromGroup(String userName, HttpServletRequest request);

	 	/**
	 	 * Though written without a modifier, this and the other unmarked methods are public, since
	 	 * interface methods are implicitly public.
	 	 */
	 	CurrentUser enableUserFromGroup(ApplicationUser user, HttpServletRequest request);
	 	
		public boolean disableOldestUser(String userName,String comment,ApplicationUser by);
		
		public String moveUserFromGroupToGroup(ApplicationUser user,String fromGroup,String toGroup,boolean forcedDelete);

		String moveUsersInListFromGroupToGroup(String[] userNames, String fromGroup, String toGroup, boolean forcedDelete);

		public List<DetailedUser> getSortedUserListFromGroup( String groupName,int sortType,String asc);
		
		
		
		public void moveUserToDisabled(ApplicationUser user);

		public Authentication checkAuthentication(String user,String passwd);
		
		public String getUserListFromGroup( String groupName);
		
		public String addUserToPullGroup(String targetUser);
		
		public String removeUserfromPullGroup(String targetUser);
		
		
		public OldestUser getOldestUser(String groupName);
		
		public CurrentUser enableUserFromGroup(ApplicationUser user, HttpServletRequest request, boolean  claim);


		public CurrentUser enableUserFromGroup(String userName, HttpServletRequest request, boolean  claim);

		public CurrentUser disableUserFromGroupforPullforUser(ApplicationUser userName, HttpServletRequest request);

		public ApplicationUser getUserByName(String userName);
		
		public int getQuotaForGroupOfUsername(String userName);
		
		/**
		 * The result pairs a queue size with a free-slot count, as defined by Quota.
		 */
		public Quota checkCanGetFreeSlots(String userName);

		public boolean forceDisableUserFromGroup(ApplicationUser user, HttpServletRequest request);

		Set<String> getLicenseUsedByIUM();

		List<String> getAllGroups();

		List<String> getBitbucketGroups();

		Set<String> getUsersWithBitbucketAccessOtherIUM();

	 	
	 
}
