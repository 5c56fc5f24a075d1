/*
 * Removes users from configured pairs of groups when they either hold Confluence access through
 * other groups or are disabled. Source and target group lists come from DAO as comma-separated
 * strings and are matched by position; doProcessingJob walks the pairs and hands each one to
 * processPair, which reads both memberships, works out who to remove and reports the counts in one
 * ProcessResult per pair. The job is a shared singleton whose services arrive through the two
 * injectService overloads, which must run before doProcessingJob. The plugin cache is cleared
 * once, after all pairs.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.user.Group;
import com.google.common.collect.Sets;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMDailyJob implements IJob {

  private Logger LOG = LoggerFactory.getLogger(IUMDailyJob.class);

  private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private static IUMDailyJob instance;

  private IUMHelperService    helperService;

  private IUMHelperCacheService iumHelperCacheService;

  private JobResultRepository jobResultRepository;

  private DisabledUserManager disabledUserManager;

  private HelperTrialProcessing helperTrialProcessing;

  private IUMDailyJob() {
  }

  /**
   * Creates the one shared instance on the first call; every later caller, including the
   * injectService methods, works on that same object.
   */
  public static IUMDailyJob getInstance() {
    if (instance == null) {
      instance = new IUMDailyJob();
    }
    return instance;
  }

  @Override
  public void injectService(HelperTrialProcessing helperTrialProcessing,IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService,
                            JobResultRepository jobResultRepository) {
    instance.helperService = helperService;
    this.iumHelperCacheService = iumHelperCacheService;
    this.jobResultRepository = jobResultRepository;
    this.helperTrialProcessing=helperTrialProcessing;
  }

  @Override
  public void injectService(DisabledUserManager disabledUserManager) {
    this.disabledUserManager = disabledUserManager;
  }

  int syncUsers = 0;

  @Override
  public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMDailyJob Process #[" + SDF.format(new Date()) + "] ");
    }

    List<ProcessResult> processResultList = new ArrayList<ProcessResult>();

    String sourceGroups = DAO.getIUMGroups();
    String targetGroup = DAO.getIUMGroupsDisabled();

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMDailyJob search for disabled users in groups = {} -> {}  at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));
    }

    // The sync is skipped and an empty list returned when the helper service or repository has not
    // been injected or either group list is empty; the parameters map is never read.
    if (helperService != null && jobResultRepository != null && !StringUtils.isEmpty(sourceGroups) && !StringUtils.isEmpty(targetGroup)) {

      String[] arraySourceGroups = sourceGroups.split(",");
      String[] arrayTargetGroups = targetGroup.split(",");

      // Fetched once and shared by every pair, so each processPair call compares against the same
      // snapshot of users who hold access through other groups.
      Set<ConfluenceUser> confluenceUserAccess = helperService.getUsersWithConfluenceAccessOtherIUM();

      syncUsers = 0;

      for (int i = 0; i < arraySourceGroups.length; i++) {
        // Pairs are formed by position: with sources "a,b,c" and targets "x,y", only a→x and b→y
        // run. An empty entry on either side, as in "a,,c", skips that index.
        if (arrayTargetGroups.length > i && !ParseUtil.isEmpty(arraySourceGroups[i]) && !ParseUtil.isEmpty(arrayTargetGroups[i])) {
          ProcessResult processResult = processPair(arraySourceGroups[i], arrayTargetGroups[i], confluenceUserAccess);
          processResultList.add(processResult);
        }
      }

      // Cleared after all pairs, so cached group data read later reflects the removals made here.
      iumHelperCacheService.removeAllCache();

      if (LOG.isDebugEnabled()) {
        LOG.debug("IUMDailyJob removed disabled #" + syncUsers + " from group " + targetGroup);
      }

    }

    if (LOG.isInfoEnabled()) {
      LOG.info("IUMDailyJob Processed #[" + SDF.format(new Date()) + "] syncUsers=" + syncUsers);
    }

    return processResultList;

  }

  private ProcessResult processPair(String sourceGroups, String targetGroup, Set<ConfluenceUser> confluenceUserAccess) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMDailyJob Sync groups = {} -> {}  at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));
    }

    // The result's start timestamp is used at the end to compute elapsed time. On an early return
    // below, the result goes back without counts or elapsed time.
    ProcessResult processResult = new ProcessResult("DailyJob", sourceGroups, targetGroup);

    if (sourceGroups != null && sourceGroups.length() > 0 && targetGroup != null && targetGroup.length() > 0) {
      Group confluenceTargetGroup;
      List<ConfluenceUser> targetUsers;
      // A failure to resolve or read the target group ends only this pair; the caller still adds
      // the empty result and moves on to the next pair.
      try {
        confluenceTargetGroup = helperService.getGroupByName(targetGroup);
        targetUsers = helperService.getUsersFromGroup(confluenceTargetGroup);
      } catch (Exception ex) {
        LOG.error("Exception=" + ex.getMessage(), ex);
        return processResult;
      }

      Group confluenceSourceGroup;
      List<ConfluenceUser> sourceUsers;
      try {
        confluenceSourceGroup = helperService.getGroupByName(sourceGroups);
        sourceUsers = helperService.getUsersFromGroup(confluenceSourceGroup);
      } catch (Exception ex) {
        LOG.error("Exception=" + ex.getMessage(), ex);
        return processResult;
      }

      // The lists are copied into new sets, so the removals below do not change the collections
      // the views are built from.
      Set<ConfluenceUser> targetUserSet = targetUsers.stream().collect(Collectors.toSet());
      Set<ConfluenceUser> sourceUserSet = sourceUsers.stream().collect(Collectors.toSet());

      // Without a DisabledUserManager no user counts as disabled, so only users with other access
      // are removed.
      Set<ConfluenceUser> disabledTargetUserSet = disabledUserManager != null ? targetUsers.stream().filter(usr -> disabledUserManager.isDisabled(usr.getName())).collect(Collectors.toSet()) : Collections.EMPTY_SET;
      Set<ConfluenceUser> disabledSourceUserSet = disabledUserManager != null ? sourceUsers.stream().filter(usr -> disabledUserManager.isDisabled(usr.getName())).collect(Collectors.toSet()) : Collections.EMPTY_SET;

      // With the two views below this reduces to: remove from each group its members who are also
      // in the access set, plus its disabled members. Example: user u is in the source group and
      // the access set, and user d is disabled in the target group, so u leaves the source group
      // and d leaves the target group.
      Sets.SetView<ConfluenceUser> setWithoutIUMAccess = Sets.union(Sets.intersection(confluenceUserAccess, sourceUserSet),Sets.intersection(confluenceUserAccess, targetUserSet));

      Sets.SetView<ConfluenceUser> set2RemoveView = Sets.union(Sets.intersection(targetUserSet, setWithoutIUMAccess), disabledTargetUserSet);
      Sets.SetView<ConfluenceUser> set1RemoveView = Sets.union(Sets.intersection(sourceUserSet, setWithoutIUMAccess), disabledSourceUserSet);

      // Counts only successful removals; a user whose removal fails is logged and the loop
      // continues with the next one.
      processResult.setUserRemoved(0);
      set2RemoveView.stream().forEach(user -> {
        try {
          helperService.removeUserFromGroup(user, confluenceTargetGroup);
          processResult.setUserRemoved(processResult.getUserRemoved() + 1);
          if (LOG.isInfoEnabled()) {
            LOG.info("IUMDailyJob removed user {} from groups   {} ", user.getName(), targetGroup);
          }
        } catch (Exception e) {
          LOG.error("Exception " + e.getMessage(), e);
        }
      });

      // Removals from the source group are recorded in the result's copied counter.
      processResult.setUserCopied(0);
      set1RemoveView.stream().forEach(user -> {
        try {
          helperService.removeUserFromGroup(user, confluenceSourceGroup);
          processResult.setUserCopied(processResult.getUserCopied() + 1);
          if (LOG.isInfoEnabled()) {
            LOG.info("IUMDailyJob removed user {} from groups {} ", user.getName(), targetGroup);
          }
        } catch (Exception e) {
          LOG.error("Exception " + e.getMessage(), e);
        }
      });

    } else {
      LOG.warn("IUMSyncJob skipped Empty Source/Target config");
    }

    // Elapsed milliseconds since the result was created.
    processResult.setElapsedTime(System.currentTimeMillis() - processResult.getStartTimestamp());

    return processResult;
  }
}
