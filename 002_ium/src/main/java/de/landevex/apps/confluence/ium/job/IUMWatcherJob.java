/*
 * Removes inactive users from monitored groups once a group's cached member count passes a
 * configured share of its queue size. doProcessingJob guards a run with the shared Mutex.MUTEX
 * lock and runs doLocalProcessingJob on its own thread, waiting for its results. A run that cannot
 * take the lock within 100 ms returns an empty list. doLocalProcessingJob reads its settings from
 * DAO and picks the group pairs over the threshold. It then asks the helper service for inactive
 * members of each and removes them one by one, keeping the caches in step. Each group handled
 * yields one ProcessResult. Removal is capped per group by a user count and for the whole run by a
 * four-minute deadline.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import java.io.Serializable;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMWatcherJob implements IJob {

    private Logger LOG = LoggerFactory.getLogger(IUMWatcherJob.class);

    /**
     * SimpleDateFormat is not thread-safe and this static instance is shared across threads, so
     * the overriding format is synchronized to serialize formatting.
     */
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };
    /**
     * Lazily created by getInstance without synchronization; the injected collaborators live on
     * this single object.
     */
    private static IUMWatcherJob instance;

    private IUMHelperService helperService;
    private IUMHelperCacheService iumHelperCacheService;
    private JobResultRepository jobResultRepository;

    private HelperTrialProcessing helperTrialProcessing;

    public static final double THRESHOLD = 0.9;

    private IUMWatcherJob() {
    }

    public static IUMWatcherJob getInstance() {
        if (instance == null) {
            instance = new IUMWatcherJob();
        }
        return instance;
    }

    @Override
    public void injectService(HelperTrialProcessing helperTrialProcessing, IUMHelperService helperService,
                              IUMHelperCacheService iumHelperCacheService,
                              JobResultRepository jobResultRepository) {

        instance.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.jobResultRepository = jobResultRepository;
        this.helperTrialProcessing = helperTrialProcessing;

    }


    @Override
    public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
        // Tracks whether the lock was taken, so the finally block only unlocks what this call
        // holds.
        boolean locked = false;
        try {
            // Trying to acquire the lock
            locked = Mutex.MUTEX.tryLock(100, TimeUnit.MILLISECONDS);

            if (locked) {
                // A fresh single-thread executor is created per run. Calling shutdown right after
                // submit lets it finish the one task and then end its thread.
                ExecutorService executorService = Executors.newSingleThreadExecutor();

                // Run the worker method on a separate thread and wait for its result
                Future<List<ProcessResult>> retVal = executorService.submit(new Callable<List<ProcessResult>>() {
                    @Override
                    public List<ProcessResult> call() throws Exception {
                        return doLocalProcessingJob(parameters);
                    }
                });
                executorService.shutdown();

                // Blocks until the worker finishes; an exception thrown by the worker surfaces
                // here wrapped, is caught below, and the call then returns an empty list.
                List<ProcessResult> processResults = retVal.get();

                LOG.info("IUMWatcherJob run #[" + SDF.format(new Date()) + "] ");

                return processResults;
            } else {
                LOG.warn("IUMWatcherJob couldnt run #[" + SDF.format(new Date()) + "] ");
            }

        } catch (Exception e) {
            LOG.error("IUMWatcherJob Process #[" + SDF.format(new Date()) + "] " + e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (locked) {
                // Release lock
                Mutex.MUTEX.unlock();
            }
        }
        return Collections.emptyList();
    }

    //------------------------- Main
    public List<ProcessResult> doLocalProcessingJob(Map<String, Serializable> parameters) {
        if (LOG.isDebugEnabled())
            LOG.debug("IUMWatcherJob Process #[" + SDF.format(new Date()) + "] ");

        List<ProcessResult> processResultList = new ArrayList<>();
        UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
        GroupManager groupManager = ComponentLocator.getComponent(GroupManager.class);

        // settings
        long watcherInactivityDuration = TimeUnit.MINUTES.toMillis(ParseUtil.safeParseInt(DAO.getWatcherInactivityDuration(), 0));
        if (watcherInactivityDuration == 0)
            watcherInactivityDuration = JobData.DEFAULT_USER_INACTIVITY_SHORT_INTERVAL;

        // threshold is a percentage of the queue size. removalUserExpected caps removals per
        // group, and 0 turns off the cap check in the loop below.
        int threshold = ParseUtil.safeParseInt(DAO.getWatcherGroupLevel(), Constants.GROUP_THRESHOLD);
        int removalUserExpected = ParseUtil.safeParseInt(DAO.getWatcherRemovalCount(), 1);

        String enableGroups = DAO.getIUMGroups();
        String disableGroups = DAO.getIUMGroupsDisabled();


        if (LOG.isDebugEnabled())
            LOG.debug("IUMWatcherJob Process with groups={} interval={} removalUserExpected={} threshold={} at date={} ", enableGroups, watcherInactivityDuration, removalUserExpected, threshold, SDF.format(new Date()));

        if (StringUtils.isEmpty(enableGroups)) {
            if (LOG.isInfoEnabled())
                LOG.info("IUMWatcherJob skip empty group #[" + SDF.format(new Date()) + "] ");

            return processResultList;
        }
        // Cut-off instant handed to the inactive-user query. For example, 30 minutes gives now
        // minus 1,800,000 ms.
        long refTS = System.currentTimeMillis() - watcherInactivityDuration;

        // The enabled, disabled and size lists are matched by position, so entry i of each
        // describes one group pair.
        String[] eGroups = enableGroups.split(",");
        String[] dGroups = disableGroups.split(",");
        String[] sizes = DAO.getQueueSize().split(",");
        List<String> thresholdEnableGroup = new ArrayList<>();
        List<String> thresholdDisableGroup = new ArrayList<>();

        for (int i = 0; i < eGroups.length; i++) {
            int cnt = 0;
            if (i < sizes.length) {
                if ((cnt = ParseUtil.safeParseInt(sizes[i])) > 0) {
                    // Uses integer arithmetic. With size 50 and threshold 90, 50*90/100 = 45, so
                    // the pair qualifies only when the cached real member count is 46 or more.
                    // Entries without a positive size never qualify.
                    if (cnt * threshold / 100 < iumHelperCacheService.countFromCacheUsersForGroupReal(eGroups[i])) {
                        thresholdEnableGroup.add(eGroups[i]);
                        thresholdDisableGroup.add(dGroups[i]);
                    }
                }
            }
        }
        if (thresholdEnableGroup.isEmpty()) {
            if (LOG.isInfoEnabled())
                LOG.info("IUMWatcherJob skip not meet threshold - #[" + SDF.format(new Date()) + "] ");
            return processResultList;
        }

        // short Iteration Job at 4 minutes
        long timeExpectedToEnd = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
        boolean timeLimitReached = false;

        for (int i = 0; i < thresholdEnableGroup.size(); i++) {
            int cnt = 0;
            String enableGroup = thresholdEnableGroup.get(i);
            String disableGroup = thresholdDisableGroup.get(i);

            ProcessResult processResult = new ProcessResult("LevelJob", enableGroup, disableGroup);
            processResult.setUserRemoved(0L);
            // The query gets the cut-off and the same removalUserExpected limit, and the loop
            // below enforces that limit again.
            List<String> inactiveUsers = helperService.getInactiveUsers4EnabledGroups(enableGroup, disableGroup, refTS, 0, removalUserExpected);

            if (LOG.isInfoEnabled())
                LOG.info("IUMWatcherJob group={} inactiveUsers={} refTS={}/{} ", enableGroup, inactiveUsers.size(), refTS, SDF.format(new Date(refTS)));

            try {
                // If the group lookup throws EntityException, this group is skipped without adding
                // a result and the loop moves on.
                Group group = groupManager.getGroup(enableGroup);
                for (String userName : inactiveUsers) {

                    try {
                        // A 10 ms pause before each removal spaces out the changes; an interrupt
                        // is only logged and the removal still proceeds.
                        TimeUnit.MILLISECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        LOG.error("InterruptedException: " + e.getMessage(), e);
                    }
                    try {
                        if (LOG.isDebugEnabled())
                            LOG.debug("IUMWatcherJob process user={}", userName);
                        ConfluenceUser confluenceUser = userAccessor.getUserByName(userName);
                        // After the removal, the cached access entries for the user and the group
                        // are dropped and the user is recorded in the removal cache. Then an
                        // analytics event is emitted and the removed counter rises.
                        helperService.doRemoveMembership2Group(group, confluenceUser);
                        // Drop the cached entries for this user and group
                        iumHelperCacheService.removeUserAccessFromCache(userName);
                        iumHelperCacheService.removeGroupAccessFromCache(enableGroup);
                        iumHelperCacheService.addUserToRemovalCache(userName);

                        helperService.emitAnalyticaEvent(CounterActionEventType.ANALYTICAL_EVENT_GROUP_REMOVAL);

                        processResult.setUserRemoved(processResult.getUserRemoved() + 1);

                    } catch (Exception e) {
                        // A failed user is logged and skipped, yet still counts toward cnt and
                        // thus toward the per-group limit.
                        LOG.error("Exception: " + e.getMessage(), e);
                    }
                    cnt++;

                    // Time limit achieved
                    if (System.currentTimeMillis() > timeExpectedToEnd) {
                        LOG.debug("IUMWatcherJob Processed exceed time ={} ", timeExpectedToEnd);
                        timeLimitReached = true;
                        break;
                    }

                    // user limit achieved
                    if (removalUserExpected != 0 && removalUserExpected <= cnt) {
                        LOG.debug("IUMWatcherJob Processed cnt ={} from {}  ", cnt, removalUserExpected);
                        break;
                    }
                }

                if (LOG.isDebugEnabled())
                    LOG.debug("IUMWatcherJob Processed groups={} removed={} interval={} at [ {} ] ", enableGroups, processResult.getUserRemoved(), watcherInactivityDuration, SDF.format(new Date()));

                // When removed, then cleanup Cache
                iumHelperCacheService.removeGroupAccessFromCache(enableGroup);

                processResult.setElapsedTime(System.currentTimeMillis() - processResult.getStartTimestamp());

                processResultList.add(processResult);

                if (timeLimitReached)
                    return processResultList;

            } catch (EntityException e) {
                LOG.error("EntityException " + e.getMessage(), e);
            }
        }

        return processResultList;
    }
}
