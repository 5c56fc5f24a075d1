/*
 * Declares the membership operations built on the cache service. They cover group checks, moving
 * users between enabled and disabled groups, listing inactive users, force enable and disable,
 * quota and licence counts, and group lookups. Raw membership add and remove calls and analytics
 * event emission are declared too. Most operations come in pairs, one taking a ConfluenceUser and
 * one taking a user name, and several take a Group where others take a group name.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;

import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.analytical.UserActionEventType;
import de.landevex.apps.confluence.ium.impl.CurrentUser;
import de.landevex.apps.confluence.ium.impl.OldestUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

public interface IUMHelperService {

  public String test();

  public boolean isUserInGroups(String userName, String groupName);

  public boolean isUserInGroups(ConfluenceUser user, String groupName);

  public String disableAllUsersFromTheEnabledGroups(String enabledGroupName);

  /**
   * The boolean result and the isTrial flag are the only extra inputs and outputs beyond the user
   * and the two groups.
   */
  public boolean disableUserFromGroup(ConfluenceUser user, Group enabledGroup, Group disabledGroup, boolean isTrial);

  /**
   * Enabling also receives the current HTTP request and returns a CurrentUser, not a boolean.
   */
  public CurrentUser enableUserFromGroup(String userName, HttpServletRequest request);

  public CurrentUser enableUserFromGroup(ConfluenceUser user, HttpServletRequest request);

  /**
   * Takes the armed and disarmed groups plus a user, and returns an OldestUser describing the
   * result.
   */
  public OldestUser disableOldestUser(Group armedGroup, Group disarmedGroup, ConfluenceUser user);

  /**
   * Note the flag polarity: here removeFromSource=true drops the source membership.
   */
  public String moveUserFromGroupToGroup(ConfluenceUser user, String fromGroupName, String toGroupName, boolean removeFromSource);

  /**
   * Here the flag is stayInSource, so true keeps the source membership, the opposite of the
   * single-user form above.
   */
  public String moveUsersInListFromGroupToGroup(String[] userNames, String fromGroupName, String toGroupName, boolean stayInSource);

  public List<OldestUser> getSortedUserListFromGroup(String groupName, int findService, String SQse);

  public void moveUserToDisabled(ConfluenceUser user);

  public void moveUserToDisabled(String userName);

  public List<String> getOnlyDisabledUsers();

  public List<String> getDisabledUsers();

  /**
   * There are four overloads. Two take single group names, one with paging through
   * firstResultsNumber and maxResultsNumber. One takes arrays of group names, and one takes only
   * the inactivity value.
   */
  public List<String> getInactiveUsers4EnabledGroups(String enabledGroupName, String disabledGroupName, long inactivityMinute, int firstResultsNumber, int maxResultsNumber);

  public List<String> getInactiveUsers4EnabledGroups(String enabledGroupName, String disabledGroupName, long inactivityMinute);

  public List<String> getInactiveUsers4EnabledGroups(String[] computed_confluenceGroups, String[] computed_disableGroups, long defaultInactivityTreshold);

  public List<String> getInactiveUsers4EnabledGroups(long inactivityMinute);

  public void removeUserFromGroup(ConfluenceUser user, String moveFromGroupName);

  public void removeUserFromGroup(String userName, String groupName);

  public int getQuotaForGroupOfUsername(ConfluenceUser user);

  /**
   * The List<Group> returned by forceEnableUserFromGroup has the same type that
   * forceDisableUserFromGroup accepts.
   */
  public List<Group> forceEnableUserFromGroup(String userName);

  public List<Group> forceEnableUserFromGroup(ConfluenceUser user);

  public boolean forceDisableUserFromGroup(ConfluenceUser user, List<Group> groups);

  public List<String> getConfluenceGroups();

  public List<String> getOnlyConfluenceGroups();

  public List<String> getAllGroups();

  public Set<String> getUserNamesWithConfluenceAccessOtherIUM();

  public Set<ConfluenceUser> getUsersWithConfluenceUserAccess();

  public Set<ConfluenceUser> getUsersWithConfluenceAccessOtherIUM();

  public int countLicenseConsumingUsers();

  /**
   * Group lookup and the member-list methods that follow declare EntityException, so callers must
   * handle that checked exception.
   */
  public Group getGroupByName(String groupName) throws EntityException;

  public List<ConfluenceUser> getUsersFromGroup(String groupName) throws EntityException;

  public List<ConfluenceUser> getUsersFromGroup(Group group) throws EntityException;

  /**
   * getActiveMemberNames and getActiveMemberNames2 each have a paged form (offset, maxResults) and
   * an unpaged form.
   */
  public List<String> getActiveMemberNames(String groupName, int offset, int maxResults) throws EntityException;

  public List<String> getActiveMemberNames(String groupName) throws EntityException;

  public List<String> getActiveMemberNames2(String groupName, int offset, int maxResults) throws EntityException;

  public List<String> getActiveMemberNames2(String groupName) throws EntityException;

  public void removeUserFromGroup(ConfluenceUser user, Group group);

  public void removeUserFromGroup(String userName, Group group);

  public void addUserToGroup(String userName, String groupName);

  public void addUserToGroup(ConfluenceUser user, Group group);

  public void addUserNamesToGroup(Set<String> userNames, Group group);

  public void removeUserNamesFromGroup(Set<String> userNames, Group group);

  public void addUsersToGroup(Set<ConfluenceUser> users, Group group);

  /**
   * These two are the only add and remove calls that return a boolean and declare EntityException;
   * the other add and remove methods return void.
   */
  public boolean doAddMembership2Group(Group armedGroup, ConfluenceUser user) throws EntityException;

  public boolean doRemoveMembership2Group(Group armedGroup, ConfluenceUser user) throws EntityException;

  public List<String> getGroupsForUser(ConfluenceUser user);

  /**
   * One form emits a single event; the other takes an explicit count.
   */
  public void emitAnalyticaEvent(CounterActionEventType counterActionEventType);

  public void emitAnalyticaEvent(CounterActionEventType counterActionEventType, int count);

  /**
   * A user action event can be emitted for a user object, a single user name, or a list of user
   * names.
   */
  public void emitUserActionEvent(ConfluenceUser user, UserActionEventType userActionEventType);

  public void emitUserActionEvent(String userName, UserActionEventType userActionEventType);

  public void emitUserActionEvent(List<String> userNames, UserActionEventType userActionEventType);

}
