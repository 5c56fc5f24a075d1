/*
 * Declares cached lookups and updates for group membership. These cover enable and disable group
 * checks by user object or name, user and group lists from the cache or looked up directly, and
 * per-user, per-group and full cache eviction. There is also a removal cache mapping user names to
 * Long values, and add and remove buffers keyed by user and group. The results are booleans,
 * counts, name lists, a Quota or an IUMGroupAccess.
 */
package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.EntityException;

import java.util.List;
import java.util.Map;

public interface IUMHelperCacheService {

  /* check disable */
  public boolean isUserInDisableGroups(ConfluenceUser user);

  /**
   * Each enable and disable check has one form taking a ConfluenceUser and one taking a user name.
   */
  public boolean isUserInDisableGroups(String userName);

  /* check enable */
  public boolean isUserInEnableGroups(ConfluenceUser user);

  public boolean isUserInEnableGroups(String userName);

  public boolean freshIsUserInEnableGroups(ConfluenceUser user);

  public List<String> fromCacheUsersForGroup(String groupName);

  public IUMGroupAccess fromCacheIUMGroupAccessForUser(String userName);

  public List<String> fromCacheGroupsForUser(String userName);

  public int countFromCacheUsersForGroup(String groupName);

  public int countFromCacheUsersForGroupReal(String groupName);

  /**
   * This is the only method here that declares the checked EntityException, so callers must catch
   * it or rethrow it.
   */
  public Quota checkCanGetFreeSlots(String armedGroupName) throws EntityException;

  public List<String> getGroupsForUser(String userName);

  public List<String> getUsersForGroup(String groupName);

  public boolean isUserMemberOfGroup(String groupName, String userName);

  public void addUserToGroup(String username, String groupName);

  public void removeUserFromGroup(String userName, String groupName);

  public void omitReadOnlyAccessGroup(String groupName);

  public boolean removeUserAccessFromCache(ConfluenceUser user);

  public boolean removeUserAccessFromCache(String userName);

  public boolean removeGroupAccessFromCache(String groupName);

  public boolean removeGroupAccessFromCache(String[] groupList);

  public boolean removeIUMProcessing4UserCache();

  public void addUserToRemovalCache(String userName);

  public void removeUserFromRemovalCache(String userName);

  /**
   * Returns user names mapped to Long values; the interface gives no unit for those values.
   */
  public Map<String, Long> getUsersFromRemovalCache();

  public boolean removeAllCache();

  public boolean checkFillUsersPercentageFromCache(int threshold);

  public boolean addUserToIUMBuffer(String userName, String groupName);

  public boolean removeUserFromIUMBuffer(String userName, String groupName);

  public boolean isUserInAddIUMBuffer(String userName, String groupName);

  public boolean isUserInRemoveIUMBuffer(String userName, String groupName);

}
