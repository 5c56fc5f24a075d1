/*
 * Mirrors membership from source groups into target groups: for each configured pair it adds
 * source members missing from the target and removes target members no longer in any source,
 * leaving out users who already have Confluence user access. doProcessingJob splits the
 * comma-separated parameters into pairs and fetches the access set once. It then hands each pair
 * to processPair, which builds one ProcessResult per pair. A single shared instance is reached
 * through getInstance, and injectService must fill its collaborators before a run; without
 * helperService the run does nothing. The trial-limit check can block the additions for a pair,
 * while the removals for that pair still go ahead.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.user.Group;
import com.google.common.collect.Sets;

import de.landevex.apps.confluence.ium.model.AlertType;
import de.landevex.apps.confluence.ium.model.FreeProcessing;
import de.landevex.apps.confluence.ium.model.IUMAlertDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import java.io.Serializable;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMSyncJob implements IJob {

    private Logger LOG = LoggerFactory.getLogger(IUMSyncJob.class);

    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Lazily created by getInstance without synchronization; injectService writes its
     * collaborators into this one object, so every caller shares them.
     */
    private static IUMSyncJob instance;

    private IUMHelperService helperService;
    private IUMHelperCacheService iumHelperCacheService;
    private JobResultRepository jobResultRepository;
    private DisabledUserManager disabledUserManager;
    private HelperTrialProcessing helperTrialProcessing ;

    private IUMSyncJob() {
    }

    public static IUMSyncJob getInstance() {
        if (instance == null) {
            instance = new IUMSyncJob();
        }
        return instance;
    }

    @Override
    public void injectService(HelperTrialProcessing helperTrialProcessing, IUMHelperService helperService,
                              IUMHelperCacheService iumHelperCacheService,
                              JobResultRepository jobResultRepository) {

        // Assigns through the static instance, so the services land on the shared singleton that
        // doProcessingJob reads.
        instance.helperService = helperService;
        instance.iumHelperCacheService = iumHelperCacheService;
        instance.jobResultRepository = jobResultRepository;
        instance.helperTrialProcessing =  helperTrialProcessing;

    }

    @Override
    public void injectService(DisabledUserManager disabledUserManager) {
        this.instance.disabledUserManager = disabledUserManager;
    }


    //-------------------------Main
    int syncUsers = 0;

    @Override
    public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
        if (LOG.isDebugEnabled())
            LOG.debug("IUMSyncJob Process #[" + SDF.format(new Date()) + "] ");

        List<ProcessResult> processResultList = new ArrayList<>();

        // Both group parameters are comma-separated lists matched by position, and a source entry
        // may join several groups with ';'. For example, source "a;b,c" and target "x,y" give the
        // pairs a+b→x and c→y. Both values are split without a null check, so both parameters must
        // be present.
        String sourceGroups = (String) parameters.get("source_all_groups");
        String targetGroup = (String) parameters.get("target_all_group");
        String currentUser = (String) parameters.get("current_user");

        if (LOG.isDebugEnabled())
            LOG.debug("IUMSyncJob Sync groups = {} -> {}  at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));

        // Without an injected helper service the job skips all work and returns an empty list.
        if (helperService != null) {

            String[] arraySourceGroups = sourceGroups.split(",");
            String[] arrayTargetGroups = targetGroup.split(",");

            // Fetched once per run and shared by every pair, so all pairs exclude the same set of
            // users.
            Set<ConfluenceUser> confluenceUserAccess = helperService.getUsersWithConfluenceUserAccess();

            syncUsers = 0;

            for (int i = 0; i < arraySourceGroups.length; i++) {
                // Source entries beyond the last target entry are skipped, and extra target
                // entries are never read; a pair where either side is empty produces no result.
                if (arrayTargetGroups.length > i) {
                    if (!ParseUtil.isEmpty(arraySourceGroups[i]) && !ParseUtil.isEmpty(arrayTargetGroups[i])) {
                        ProcessResult processResult = processPair(currentUser,arraySourceGroups[i], arrayTargetGroups[i], confluenceUserAccess);
                        processResultList.add(processResult);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("IUMSyncJob copied #" + processResult.getUserCopied() + " to groups " + targetGroup);
                            LOG.debug("IUMSyncJob removed #" + processResult.getUserRemoved() + " from groups " + targetGroup);
                        }
                    }

                }

            }

            // Cleared after all pairs, so cached data that the membership changes above may have
            // made stale is dropped.
            iumHelperCacheService.removeAllCache();

        }

        if (LOG.isInfoEnabled())
            LOG.info("IUMSyncJob Processed #[" + SDF.format(new Date()) + "] ");

        return processResultList;
    }

    private ProcessResult processPair(String currentUser,String sourceGroups, String targetGroup, Set<ConfluenceUser> confluenceUserAccess) {
        // A null array marks an empty source spec, which routes to the warning branch below and
        // yields a result carrying only the elapsed time.
        String[] arraySourcGroups = ParseUtil.isEmpty(sourceGroups) ? null : sourceGroups.split(";");

        if (LOG.isDebugEnabled())
            LOG.debug("IUMSyncJob Sync groups = {} -> {}  at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));

        ProcessResult processResult = new ProcessResult("SyncJob", sourceGroups, targetGroup);

        List<String> targetUsers = new ArrayList<>();

        if (arraySourcGroups != null && arraySourcGroups.length > 0 && targetGroup != null && targetGroup.length() > 0) {

            try {
                // Looked up before any change; this is the group passed to the add and remove
                // calls, and its name appears in the debug logs.
                Group confluenceTargetGroup = helperService.getGroupByName(targetGroup);

                // logic -- 3 sets operation
                // copy Users so, that only source Users can added ( set)
                //    - marked group users
                //    - non-marked group user
                // remove Users, that marked group has more users from non-markedgroups

                targetUsers.addAll(helperService.getActiveMemberNames2(targetGroup));

                if (LOG.isDebugEnabled())
                    LOG.debug("targetGroup= {} targetUsers : {} ", targetGroup, targetUsers.stream().collect(Collectors.joining("|")));

                List<String> sourceUsers = new ArrayList<>();
                for (String group : arraySourcGroups) {
                    sourceUsers.addAll(helperService.getActiveMemberNames2(group));
                }

                if (LOG.isDebugEnabled())
                    LOG.debug("sourceGroups= {} sourceUsers : {} ", sourceGroups, sourceUsers.stream().collect(Collectors.joining("|")));

                // Duplicates collapse here, so a user who sits in several source groups is
                // considered once.
                Set<String> targetUserSet = targetUsers.stream().collect(Collectors.toSet());

                //source users list
                Set<String> sourceUserSet = sourceUsers.stream().collect(Collectors.toSet());

                Set<String> confluenceUserAccessSet = confluenceUserAccess.stream().map(Principal::getName).collect(Collectors.toSet());
                if (LOG.isDebugEnabled())
                    LOG.debug("ConfluenceUsers confluenceUsers : {} ", confluenceUserAccessSet.stream().collect(Collectors.joining("|")));

                // Add is source minus target minus access holders; remove is target minus source
                // minus access holders. Example: source {a,b,c}, target {b,d,e} and access {c,e}
                // give add {a} and remove {d}, so c and e are left alone on both sides. These
                // Guava views are lazy and read through the underlying sets.
                Sets.SetView<String> set2AddView = Sets.difference(Sets.difference(sourceUserSet, targetUserSet), confluenceUserAccessSet);
                Sets.SetView<String> set2RemoveView = Sets.difference(Sets.difference(targetUserSet, sourceUserSet), confluenceUserAccessSet);

                processResult.setUserCopied(0L);
                // The additions are copied into a plain set, which both the trial check and the
                // add call receive.
                Set<String> addedConfluenceUsers = set2AddView.stream().collect(Collectors.toSet());
                FreeProcessing freeProcessing = helperTrialProcessing.exceedLimitByCopyUsers2TargetGroup(targetGroup, addedConfluenceUsers);

                // When the free/trial check reports a warning, no users are added, the copied
                // count stays 0 and the alert message becomes the pair's error; otherwise all
                // computed users are added.
                if ( freeProcessing.isFree() && freeProcessing.isWarning()) {
                    IUMAlertDTO alertDTO = helperTrialProcessing.markSyncProcessingError(AlertType.ALERT_JOBSYNC, currentUser ,targetGroup,set2AddView.size());
                    processResult.setError(alertDTO.getMessage());
                }
                else {
                    if (LOG.isDebugEnabled())
                        LOG.debug("ADD Users : {} add to group {} ", addedConfluenceUsers.stream().collect(Collectors.joining("|")), confluenceTargetGroup.getName());
                    helperService.addUserNamesToGroup(addedConfluenceUsers, confluenceTargetGroup);
                    processResult.setUserCopied(addedConfluenceUsers.size());
                    if (LOG.isInfoEnabled())
                        LOG.info("IUMSyncJob added users# {} to groups {} ", addedConfluenceUsers.size(), targetGroup);
                }

                // Removal runs whether or not the additions were blocked above.
                processResult.setUserRemoved(0L);
                Set<String> removeConfluenceUsers = set2RemoveView.stream().collect(Collectors.toSet());
                if (LOG.isDebugEnabled())
                    LOG.debug("REMOVE Users : {} remove from group {} ", removeConfluenceUsers.stream().collect(Collectors.joining("|")), confluenceTargetGroup.getName());

                helperService.removeUserNamesFromGroup(removeConfluenceUsers, confluenceTargetGroup);
                processResult.setUserRemoved(removeConfluenceUsers.size());
                if (LOG.isInfoEnabled())
                    LOG.info("IUMSyncJob removed users# {} to groups {} ", removeConfluenceUsers.size(), targetGroup);

            } catch (Exception ex) {
                // On any failure the result is returned as it stands, with whatever counts were
                // set so far and no elapsed time.
                LOG.error("Exception=" + ex.getMessage(), ex);
                return processResult;
            }
        } else {
            LOG.warn("IUMSyncJob skipped Empty Source/Target config");
        }

        // Measured against the start timestamp the result carries; this step is skipped on the
        // exception path above.
        processResult.setElapsedTime(System.currentTimeMillis() - processResult.getStartTimestamp());

        return processResult;
    }
}
