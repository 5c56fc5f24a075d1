/*
 * Makes each target Bitbucket group hold the same members as the union of its source groups.
 * doProcessingJob splits the comma-separated source and target settings into pairs matched by
 * position. processPair reads every member with getUsersFromGroup, computes two set differences,
 * then adds the missing users and removes the surplus ones under a temporary ADMIN permission from
 * SecurityService. Services reach the shared singleton through injectService and must be set
 * before a run. If either repository is null the run does nothing, and each processed pair yields
 * one ProcessResult.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.google.common.collect.Sets;

import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMSyncJob implements IJob {
    private Logger LOG = LoggerFactory.getLogger(IUMSyncJob.class);
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static IUMSyncJob instance;

    private PermissionService permissionService;
    private PocketRepository pocketRepository;
    private JobResultRepository jobResultRepository;
    private SecurityService securityService;
    private UserAdminService userAdminService;

    private IUMSyncJob() {
    }

    /**
     * Creates the shared instance lazily. The injectService overloads write through this static
     * field, so it has to exist before they are called.
     */
    public static IUMSyncJob getInstance() {
        if (instance == null) {
            instance = new IUMSyncJob();
        }
        return instance;
    }

    @Override
    public void injectService(PocketRepository pocketRepository,
                              JobResultRepository jobResultRepository,
                              SecurityService securityService,
                              UserAdminService userAdminService) {
        instance.pocketRepository = pocketRepository;
        instance.jobResultRepository = jobResultRepository;
        instance.securityService = securityService;
        instance.userAdminService = userAdminService;
    }

    @Override
    public void injectService(PermissionService permissionService) {
        instance.permissionService = permissionService;
    }



    /**
     * Reset to zero at the start of every run that has both group settings, and logged once all
     * pairs are done.
     */
    int syncUsers = 0;

    @Override
    public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("IUMDailyJob Process #[" + SDF.format(new Date())+ "] ");
        }
        List<ProcessResult> processResultList = new ArrayList<>();


        // Commas separate pairs and semicolons separate the source groups inside one pair. For
        // example, source "a;b,c" with target "x,y" yields the pair ("a;b", "x") and the pair
        // ("c", "y").
        String sourceGroups = (String) parameters.get("source_all_groups");
        String targetGroup = (String) parameters.get("target_all_group");

        if (LOG.isDebugEnabled()) {
            LOG.debug("IUMSyncJob Sync groups = {} -> {}  at [ {} ] "
                    ,sourceGroups
                    ,targetGroup
                    ,SDF.format(new Date()));
        }

        if (pocketRepository != null && jobResultRepository != null) {
            if (!StringUtils.isEmpty(sourceGroups) && !StringUtils.isEmpty(targetGroup)) {
                String[] arraySourceGroups = sourceGroups.split(",");
                String[] arrayTargetGroups = targetGroup.split(",");
                syncUsers = 0;
                // A pair is processed only if a target exists at the same index and neither entry
                // is empty. Source "a,b" with target "x" syncs only a into x. Empty slots such as
                // the middle entry of "a,,c" are skipped, and extra target entries beyond the
                // number of sources are ignored.
                for (int i = 0; i < arraySourceGroups.length; i++) {
                    if (arrayTargetGroups.length>i
                        && !isEmpty(arraySourceGroups[i])
                        && !isEmpty(arrayTargetGroups[i])
                    ) {
                        ProcessResult processResult = processPair(arraySourceGroups[i], arrayTargetGroups[i]);
                        processResultList.add(processResult);
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("IUMSyncJob copied #" + syncUsers + " to groups " + targetGroup);
                }
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("IUMSyncJob Processed #[" + SDF.format(new Date())+ "] ");
        }
        return processResultList;
    }

    private ProcessResult processPair(String sourceGroups, String targetGroup) {

        // Splits one pair's source entry into its individual groups on semicolons.
        String[] arrayEnableGroups =  isEmpty(sourceGroups)?null:sourceGroups.split(";");

        if (LOG.isDebugEnabled()) {
            LOG.debug("IUMSyncJob Sync groups = {} -> {}  at [ {} ] "
                    ,sourceGroups
                    ,targetGroup
                    ,SDF.format(new Date()));
        }

        // The result is created before any lookup so that the early returns below still hand back
        // a result for this pair.
        ProcessResult processResult = new ProcessResult("SyncJob", sourceGroups, targetGroup);
        if (arrayEnableGroups != null
                && arrayEnableGroups.length > 0
                && targetGroup != null
                && targetGroup.length() > 0) {
            List<DetailedUser> targetUsers;
            // If the target members cannot be read, the pair is abandoned before any membership
            // change is made.
            try {
                targetUsers = getUsersFromGroup(targetGroup);
            }
            catch (Exception ex) {
                LOG.error("Exception=" + ex.getMessage(), ex);
                return processResult;
            }
            List<DetailedUser> sourceUsers = new ArrayList<>();
            // A failure on any single source group aborts the whole pair. If it carried on with an
            // incomplete source list, members of the unread group would appear in the removal set.
            for (String group: arrayEnableGroups) {
                try {
                    sourceUsers.addAll(getUsersFromGroup(group));
                } catch (Exception ex) {
                    LOG.error("Exception=" + ex.getMessage(), ex);
                    return processResult;
                }
            }

            // Turning the lists into sets collapses users who appear in several overlapping source
            // groups.
            Set<DetailedUser> targetUserSet = targetUsers.stream().collect(Collectors.toSet());
            Set<DetailedUser> sourceUserSet = sourceUsers.stream().collect(Collectors.toSet());

            // Sets.difference returns live views, not copies. With source {u1,u2} and target
            // {u2,u3}, u1 is added and u3 is removed, while u2 is left alone.
            Sets.SetView<DetailedUser> set2AddView = Sets.difference(sourceUserSet, targetUserSet);
            Sets.SetView<DetailedUser> set2RemoveView = Sets.difference(targetUserSet, sourceUserSet);

            // Additions run before removals, and each runs in its own elevated call.
            addUserToGroup(set2AddView, targetGroup);

            removeUserToGroup(set2RemoveView, targetGroup);

        } else {
            LOG.info("IUMSyncJob skipped Empty Source/Target config");
        }

        return processResult;
    }

    /**
     * Each removal has its own try block, so one failing user is logged and the remaining users
     * are still removed. The lambda returns 0 only because call expects a value.
     */
    private void removeUserToGroup(Sets.SetView<DetailedUser> sourceUsers, String targetGroup) {
        securityService.withPermission(Permission.ADMIN, "Landevex").call(() -> {
            for (DetailedUser detailedUser: sourceUsers) {
                if (detailedUser != null) {
                    try {
                        userAdminService.removeUserFromGroup(targetGroup, detailedUser.getName());
                    } catch (Exception e) {
                        LOG.error("Exception[removeUserFromGroup]: "+e.getMessage(), e);
                    }
                }
            }
            return 0;
        });
    }

    /**
     * All names are sent in a single addMembersToGroup call. An exception is logged, and none of
     * the batch is retried individually.
     */
    private void addUserToGroup(Sets.SetView<DetailedUser> sourceUsers, String targetGroup) {
        securityService.withPermission(Permission.ADMIN, "Landevex").call(() -> {
            Set<String> users = sourceUsers.stream().map(DetailedUser::getName).collect(Collectors.toSet());
            try {
                userAdminService.addMembersToGroup(targetGroup, users);
            } catch (Exception e) {
                LOG.error("Exception[removeUserFromGroup]: "+e.getMessage(), e);
            }
            return 0;
        });
    }

    /**
     * Fetches members in pages of 1000 until getNextPageRequest returns null. The empty filter
     * string passed to findUsersWithGroup is combined with the group name, and each page is read
     * under an elevated ADMIN permission.
     */
    private List<DetailedUser> getUsersFromGroup(String group) {
        List<DetailedUser> res = new ArrayList<DetailedUser>();
        PageRequest pagerq = new PageRequestImpl(0, 1000);
        do {
            // pagerq is reassigned inside the loop, so the lambda captures this final copy
            // instead.
            final PageRequest request = pagerq;
            Page<DetailedUser> users = securityService.withPermission(Permission.ADMIN, "Retrieving repository hook")
                    .call(() -> userAdminService.findUsersWithGroup(group, "", request));
            for (DetailedUser user: users.getValues()) {
                res.add(user);
            }
            pagerq = users.getNextPageRequest();
        } while (pagerq != null);
        return res;
    }

    /**
     * Only null and zero-length strings count as empty. A single space is treated as a group name.
     */
    private static boolean isEmpty(final String value) {
        return (value == null || value.length() == 0);
    }

}
