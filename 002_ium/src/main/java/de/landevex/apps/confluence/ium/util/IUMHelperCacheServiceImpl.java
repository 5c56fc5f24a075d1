package de.landevex.apps.confluence.ium.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.cache.UserCachedManager;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.repository.PocketRepository;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Caches, per user, whether they sit in an enabled (seat) or disabled (waiting) IUM group, and,
 * per group, its member names. Entries are built from the host's memberships on first use and
 * dropped by the evict calls after each membership change. Also holds the removal cache (users
 * taken out by the jobs, in UserCachedManager) and the IUM buffer that keeps two admissions of
 * the same user to the same group from running at once.
 */
@Component("IUMHelperCacheService")
@ExportAsService(IUMHelperCacheService.class)
public class IUMHelperCacheServiceImpl implements IUMHelperCacheService {

    private static final Logger LOG = LoggerFactory.getLogger(IUMHelperCacheServiceImpl.class);

    private static final int PAGE = 1000;

    @ComponentImport
    private final UserAccessor userAccessor;
    @ComponentImport
    private final GroupManager groupManager;
    private final PocketRepository pocketRepository;
    private final UserCachedManager userCachedManager;

    private final Map<String, IUMGroupAccess> userAccessCache = new ConcurrentHashMap<>();
    private final Map<String, List<String>> groupUsersCache = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userGroupsCache = new ConcurrentHashMap<>();
    private final Map<String, Long> addBuffer = new ConcurrentHashMap<>();
    private final Map<String, Long> removeBuffer = new ConcurrentHashMap<>();

    @Inject
    public IUMHelperCacheServiceImpl(final UserAccessor userAccessor, final GroupManager groupManager,
                                     final PocketRepository pocketRepository, final UserCachedManager userCachedManager) {
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.pocketRepository = pocketRepository;
        this.userCachedManager = userCachedManager;
    }

    private static String[] split(String value) {
        return StringUtils.isEmpty(value) ? new String[0] : value.split(",");
    }

    private static String key(String userName) {
        return userName == null ? "" : userName.toLowerCase();
    }

    @Override
    public boolean isUserInDisableGroups(ConfluenceUser user) {
        return user != null && isUserInDisableGroups(user.getName());
    }

    @Override
    public boolean isUserInDisableGroups(String userName) {
        return userName != null && fromCacheIUMGroupAccessForUser(userName).isGroupDisable();
    }

    @Override
    public boolean isUserInEnableGroups(ConfluenceUser user) {
        return user != null && isUserInEnableGroups(user.getName());
    }

    @Override
    public boolean isUserInEnableGroups(String userName) {
        return userName != null && fromCacheIUMGroupAccessForUser(userName).isGroupEnable();
    }

    @Override
    public boolean freshIsUserInEnableGroups(ConfluenceUser user) {
        return user != null && computeAccess(getGroupsForUser(user.getName())).isGroupEnable();
    }

    @Override
    public IUMGroupAccess fromCacheIUMGroupAccessForUser(String userName) {
        return userAccessCache.computeIfAbsent(key(userName), k -> computeAccess(getGroupsForUser(userName)));
    }

    private IUMGroupAccess computeAccess(List<String> groups) {
        boolean enable = false;
        boolean disable = false;
        for (String group : split(DAO.getIUMGroups())) {
            enable |= groups.contains(group);
        }
        for (String group : split(DAO.getIUMGroupsDisabled())) {
            disable |= groups.contains(group);
        }
        return new IUMGroupAccess(disable, enable);
    }

    @Override
    public List<String> fromCacheUsersForGroup(String groupName) {
        List<String> users = groupUsersCache.computeIfAbsent(groupName, this::readUsersForGroup);
        return users != null ? users : new ArrayList<>();
    }

    @Override
    public List<String> fromCacheGroupsForUser(String userName) {
        return userGroupsCache.computeIfAbsent(key(userName), k -> getGroupsForUser(userName));
    }

    @Override
    public int countFromCacheUsersForGroup(String groupName) {
        return fromCacheUsersForGroup(groupName).size();
    }

    @Override
    public int countFromCacheUsersForGroupReal(String groupName) {
        int count = 0;
        for (int offset = 0; ; offset += PAGE) {
            List<String> page = pocketRepository.getUsersForGroup(groupName, true, offset, PAGE);
            count += page.size();
            if (page.size() < PAGE) {
                return count;
            }
        }
    }

    @Override
    public Quota checkCanGetFreeSlots(String armedGroupName) throws EntityException {
        String[] enabled = split(DAO.getIUMGroups());
        String[] disabled = split(DAO.getIUMGroupsDisabled());
        String[] sizes = split(DAO.getQueueSize());
        for (int i = 0; i < enabled.length; i++) {
            boolean match = enabled[i].equals(armedGroupName) || (i < disabled.length && disabled[i].equals(armedGroupName));
            if (match) {
                int queueSize = i < sizes.length ? ParseUtil.safeParseInt(sizes[i], 0) : 0;
                int freeSlots = queueSize == 0 ? Integer.MAX_VALUE : Math.max(0, queueSize - countFromCacheUsersForGroup(enabled[i]));
                return new Quota(queueSize, freeSlots, freeSlots == 0);
            }
        }
        return new Quota(0, 0, false);
    }

    @Override
    public List<String> getGroupsForUser(String userName) {
        if (userName == null || userAccessor.getUserByName(userName) == null) {
            return Collections.emptyList();
        }
        return new ArrayList<>(userAccessor.getGroupNamesForUserName(userName));
    }

    @Override
    public List<String> getUsersForGroup(String groupName) {
        List<String> users = readUsersForGroup(groupName);
        return users != null ? users : new ArrayList<>();
    }

    private List<String> readUsersForGroup(String groupName) {
        try {
            Group group = groupManager.getGroup(groupName);
            return group == null ? new ArrayList<>() : new ArrayList<>(userAccessor.getMemberNamesAsList(group));
        } catch (EntityException e) {
            LOG.error("Exception " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public boolean isUserMemberOfGroup(String groupName, String userName) {
        return fromCacheGroupsForUser(userName).contains(groupName);
    }

    @Override
    public void addUserToGroup(String userName, String groupName) {
        try {
            Group group = groupManager.getGroup(groupName);
            ConfluenceUser user = userAccessor.getUserByName(userName);
            if (group != null && user != null && !groupManager.hasMembership(group, user)) {
                groupManager.addMembership(group, user);
            }
        } catch (EntityException e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
        removeUserAccessFromCache(userName);
        groupUsersCache.remove(groupName);
    }

    @Override
    public void removeUserFromGroup(String userName, String groupName) {
        try {
            Group group = groupManager.getGroup(groupName);
            ConfluenceUser user = userAccessor.getUserByName(userName);
            if (group != null && user != null && groupManager.hasMembership(group, user)) {
                groupManager.removeMembership(group, user);
            }
        } catch (EntityException e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
        removeUserAccessFromCache(userName);
        groupUsersCache.remove(groupName);
    }

    @Override
    public void omitReadOnlyAccessGroup(String groupName) {
        removeGroupAccessFromCache(groupName);
    }

    @Override
    public boolean removeUserAccessFromCache(ConfluenceUser user) {
        return user != null && removeUserAccessFromCache(user.getName());
    }

    @Override
    public boolean removeUserAccessFromCache(String userName) {
        boolean had = userAccessCache.remove(key(userName)) != null;
        return userGroupsCache.remove(key(userName)) != null || had;
    }

    @Override
    public boolean removeGroupAccessFromCache(String groupName) {
        if (groupName == null) {
            return false;
        }
        boolean had = false;
        for (String group : groupName.split(",")) {
            had |= groupUsersCache.remove(group) != null;
        }
        // whoever joined or left the group is not known here: every user's access is read anew
        userAccessCache.clear();
        userGroupsCache.clear();
        return had;
    }

    @Override
    public boolean removeGroupAccessFromCache(String[] groupList) {
        boolean had = false;
        if (groupList != null) {
            for (String group : groupList) {
                had |= removeGroupAccessFromCache(group);
            }
        }
        return had;
    }

    @Override
    public boolean removeIUMProcessing4UserCache() {
        userAccessCache.clear();
        userGroupsCache.clear();
        return true;
    }

    @Override
    public void addUserToRemovalCache(String userName) {
        userCachedManager.setKeyValue(userName, System.currentTimeMillis());
    }

    @Override
    public void removeUserFromRemovalCache(String userName) {
        userCachedManager.deleteKey(userName);
    }

    @Override
    public Map<String, Long> getUsersFromRemovalCache() {
        return userCachedManager.getValues();
    }

    @Override
    public boolean removeAllCache() {
        userAccessCache.clear();
        userGroupsCache.clear();
        groupUsersCache.clear();
        return true;
    }

    @Override
    public boolean checkFillUsersPercentageFromCache(int threshold) {
        String[] enabled = split(DAO.getIUMGroups());
        String[] sizes = split(DAO.getQueueSize());
        for (int i = 0; i < enabled.length && i < sizes.length; i++) {
            int queueSize = ParseUtil.safeParseInt(sizes[i], 0);
            if (queueSize > 0 && countFromCacheUsersForGroup(enabled[i]) * 100 >= queueSize * threshold) {
                return true;
            }
        }
        return false;
    }

    private static String pair(String userName, String groupName) {
        return key(userName) + "\u0000" + groupName;
    }

    private static boolean live(Map<String, Long> buffer, String pair) {
        Long at = buffer.get(pair);
        if (at != null && System.currentTimeMillis() - at > Constants.DELAYED) {
            buffer.remove(pair, at);
            return false;
        }
        return at != null;
    }

    @Override
    public boolean addUserToIUMBuffer(String userName, String groupName) {
        removeBuffer.remove(pair(userName, groupName));
        return addBuffer.put(pair(userName, groupName), System.currentTimeMillis()) == null;
    }

    @Override
    public boolean removeUserFromIUMBuffer(String userName, String groupName) {
        removeBuffer.put(pair(userName, groupName), System.currentTimeMillis());
        return addBuffer.remove(pair(userName, groupName)) != null;
    }

    @Override
    public boolean isUserInAddIUMBuffer(String userName, String groupName) {
        return live(addBuffer, pair(userName, groupName));
    }

    @Override
    public boolean isUserInRemoveIUMBuffer(String userName, String groupName) {
        return live(removeBuffer, pair(userName, groupName));
    }
}
