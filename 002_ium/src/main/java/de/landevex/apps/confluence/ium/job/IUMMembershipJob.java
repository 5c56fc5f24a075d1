/*
 * Enforces free-version membership limits by passing the adjustment to HelperTrialProcessing and
 * recording what changed. doProcessingJob returns an empty list unless the free version is active
 * and a disabled-group list is configured. It then takes the results of adjustStatus4FreeVersion
 * and, for each one that removed users, writes a membership alert and emits an analytics event
 * with the number of users. processPair trims a source group down to a maximum by removing members
 * from both the source and the target group. The singleton gets its services through two
 * injectService overloads, which must run before processing.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.AlertType;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMMembershipJob implements IJob {

  private Logger LOG = LoggerFactory.getLogger(IUMMembershipJob.class);

  private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  private static IUMMembershipJob instance;

  private IUMHelperService helperService;

  private IUMHelperCacheService iumHelperCacheService;

  private JobResultRepository jobResultRepository;

  private IUMAlertRepository alertRepository;

  private HelperTrialProcessing helperTrialProcessing;

  private IUMMembershipJob() {

  }

  public static IUMMembershipJob getInstance() {

    if (instance == null) {
      instance = new IUMMembershipJob();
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
  public void injectService(IUMAlertRepository alertRepository) {
    instance.alertRepository = alertRepository;
  }

  int syncUsers = 0;

  @Override
  public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {

    // Paid installations get an empty immutable list at once, before any configuration is read.
    if (!ConditionEvaluatorIUMImpl.isFreeVersion()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("IUMMembershipJob not trial at [ {} ] ", SDF.format(new Date()));
      }
      return Collections.emptyList();
    }

    List<ProcessResult> processResultList = new ArrayList<ProcessResult>();

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMMembershipJob Process #[" + SDF.format(new Date()) + "] ");
    }

    String sourceGroups = DAO.getIUMGroups();
    String targetGroup = DAO.getIUMGroupsDisabled();
    String queueSize = DAO.getQueueSize();

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMMembershipJob check groups ={} <=> {} at [ {} ] ", sourceGroups, targetGroup, SDF.format(new Date()));
    }

    // Once a disabled group is configured, the IUM group list and the queue size string must be
    // non-null, because they are split without a check.
    if (!StringUtils.isEmpty(targetGroup)) {
      String[] iumGroups = sourceGroups.split(",");
      String[] iumGroupDISs = targetGroup.split(",");
      String[] iumQueueSize = queueSize.split(",");

      // The returned list replaces the empty one, so the job reports exactly what the adjustment
      // returned.
      processResultList=helperTrialProcessing.adjustStatus4FreeVersion();

       for(ProcessResult processResult: processResultList){
         if (processResult.getUsers().size() > 0) {
           // The alert is keyed on the first disabled group and on the current_user parameter,
           // which is null when absent. It records the number of affected users and the seat
           // adjustment.
           helperTrialProcessing.markMembershipChanges(AlertType.ALERT_JOBS_MEMBERSHIP, (String)parameters.get("current_user"),iumGroupDISs[0],processResult.getUsers().size(),processResult.getAdjustSeats());
           helperService.emitAnalyticaEvent(CounterActionEventType.ANALYTICAL_EVENT_REDUCED_EXCEED,processResult.getUsers().size());
         }
       }

    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMMembershipJob Processed #[" + SDF.format(new Date()) + "] ");
    }

    return processResultList;

  }

  private ProcessResult processPair(GroupManager groupManager, UserAccessor userAccessor, String sourceGroup, String targetGroup, int maxUsers) {

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMMembershipJob process groups = {} -> {}  at [ {} ] ", sourceGroup, targetGroup, SDF.format(new Date()));
    }

    // The cached member count, not the list read below, decides how many users to remove.
    int groupNameCount = iumHelperCacheService.countFromCacheUsersForGroupReal(sourceGroup);

    ProcessResult processResult = new ProcessResult("MembershipJob", sourceGroup, targetGroup);
    processResult.setUserRemoved(0);

    // Example: 7 cached members with maxUsers 5 set removeCount to 2, so the first two users
    // removed successfully leave both groups and the loop stops.
    if (groupNameCount > maxUsers) {

      try {
        Group sGroup = groupManager.getGroup(sourceGroup);
        Group tGroup = groupManager.getGroup(targetGroup);
        List<ConfluenceUser> users = helperService.getUsersFromGroup(sGroup);
        int removeCount = groupNameCount - maxUsers;

        for (ConfluenceUser user : users) {
          // A user whose removal fails is logged and skipped without lowering removeCount, so the
          // next user is tried instead. If leaving the source group succeeds but leaving the
          // target group fails, that user is out of the source group yet neither listed nor
          // counted.
          try {
            groupManager.removeMembership(sGroup, user);
            groupManager.removeMembership(tGroup, user);
            processResult.getUsers().add(user.getName());
            removeCount--;
            processResult.setUserRemoved(processResult.getUserRemoved() + 1);
            if (removeCount == 0) {
              break;
            }
          } catch (Exception e) {
            LOG.error("Exception while removing user from group [{}]", sourceGroup, e);
          }
        }
      } catch (Exception e) {
        // A failure to look up the groups or to list the users leaves the result with no further
        // removals.
        LOG.error("Exception while removing user from group [{}]", sourceGroup, e);
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("IUMMembershipJob removed #" + processResult.getProcess() + " from group " + sourceGroup);
    }

    return processResult;
  }

}
