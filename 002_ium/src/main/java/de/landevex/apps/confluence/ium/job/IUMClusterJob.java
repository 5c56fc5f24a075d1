/*
 * Takes inactive users out of the configured groups. It asks the helper service for the users
 * inactive since a cutoff of now minus the inactivity interval. It removes each of them, clears
 * their cached access and records them in the removal cache. doProcessingJob guards the run with
 * the shared Mutex, giving up after 100 ms if the lock is held. It then runs doLocalProcessingJob
 * on a one-off single-thread executor and blocks for the result. Any failure there yields an empty
 * list. doLocalProcessingJob can also be called directly, which skips the lock.
 */
package de.landevex.apps.confluence.ium.job;

import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.config.DAO;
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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMClusterJob implements IJob
{
    private Logger LOG = LoggerFactory.getLogger(IUMClusterJob.class);
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private static IUMClusterJob instance;

    private IUMHelperService helperService;
    private IUMHelperCacheService iumHelperCacheService;
    private JobResultRepository jobResultRepository;
    private HelperTrialProcessing helperTrialProcessing;

    private IUMClusterJob()
    {

    }

    public static IUMClusterJob getInstance()
    {
        if (instance == null) {
            instance = new IUMClusterJob();
        }

        return instance;
    }


    public void injectService(HelperTrialProcessing helperTrialProcessing, IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService, JobResultRepository jobResultRepository)
    {
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.jobResultRepository = jobResultRepository;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    public List<ProcessResult> doProcessingJob(final Map<String, Serializable> parameters)
    {
        // Records whether the lock was taken, so finally unlocks only a lock this call holds.
        boolean locked = false;
        try {
            // the work runs on a separate thread; the caller waits for its result
            locked = Mutex.MUTEX.tryLock(100, TimeUnit.MILLISECONDS);
            // When another holder keeps the mutex beyond 100 ms, this run is skipped rather than
            // queued.
            if (!locked) {
                return Collections.EMPTY_LIST;
            }
            // A fresh executor per run; shutting it down right after submit still lets the
            // submitted task finish before its thread ends.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            Future<List<ProcessResult>> retVal = executorService.submit(new Callable<List<ProcessResult>>()
            {
                public List<ProcessResult> call() throws Exception
                {
                    return doLocalProcessingJob(parameters);
                }
            });
            executorService.shutdown();

            // Blocks until the task ends; an exception thrown inside doLocalProcessingJob arrives
            // wrapped in ExecutionException and is logged by the catch below.
            List<ProcessResult> processResults = retVal.get();
            return processResults;

        } catch (Exception e) {
            LOG.error("IUMClusterJob Process #[" + SDF.format(new Date()) + "] " + e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (locked) {
                Mutex.MUTEX.unlock();
            }
        }
        return Collections.EMPTY_LIST;
    }

    public List<ProcessResult> doLocalProcessingJob(final Map<String, Serializable> parameters)
    {
        if (LOG.isDebugEnabled()) LOG.debug("IUMClusterJob Process #[" + SDF.format(new Date()) + "] ");

        List<ProcessResult> processResultList = new ArrayList();

        // A missing key throws NullPointerException and a non-Long value throws
        // ClassCastException; under doProcessingJob either one ends as an empty list.
        long inactivityInterval = (Long) parameters.get("inactivity_interval");
        // Zero or a negative value falls back to the default interval.
        if (inactivityInterval <= 0) {
            inactivityInterval = JobData.DEFAULT_USER_INACTIVITY_INTERVAL;
        }

        String enableGroups = DAO.getIUMGroups();
        DAO.getIUMGroupsDisabled();

        if (LOG.isDebugEnabled()) LOG.debug("IUMClusterJob Process with groups={} interval={} at [ {} ] ", enableGroups, inactivityInterval, SDF.format(new Date()));

        ProcessResult processResult = new ProcessResult("CleanJob", enableGroups);
        // With no configured groups nothing is removed, and the list comes back empty, without
        // this result.
        if (isEmpty(enableGroups)) {
            if (LOG.isInfoEnabled())
                LOG.info("IUMClusterJob Empty enableGroup --> run at [ {} ] ", SDF.format(new Date()));
            return processResultList;
        }

        // Cutoff in epoch milliseconds, e.g. now 1,000,000,000 with a one-day interval of
        // 86,400,000 gives 913,600,000.
        long refTS = System.currentTimeMillis() - inactivityInterval;
        processResult.setUserRemoved(0L);

        List<String> inactiveUsers = helperService.getInactiveUsers4EnabledGroups(refTS);
        if (LOG.isInfoEnabled())
            LOG.info("IUMClusterJob inactiveUsers={} refTS={}" , inactiveUsers.size(), refTS);
        for (String userName : inactiveUsers) {
            try {
                // Pauses 10 ms per user, so 500 inactive users add at least 5 seconds to the run.
                TimeUnit.MILLISECONDS.sleep(10);
            } catch (InterruptedException e) {
                // An interruption aborts the loop; users already handled stay removed and keep
                // their cache updates.
                throw new RuntimeException(e);
            }
            // The whole comma-separated group string is passed as the group argument.
            helperService.removeUserFromGroup(userName, enableGroups);
            helperService.emitAnalyticaEvent(CounterActionEventType.ANALYTICAL_EVENT_AUTO_REMOVAL);

            iumHelperCacheService.removeUserAccessFromCache(userName);
            iumHelperCacheService.addUserToRemovalCache(userName);
            // Counts one removal per processed user, starting from the 0 set above.
            processResult.setUserRemoved(processResult.getUserRemoved() + 1);
        }

        // Group caches are cleared once after the loop, one per comma-separated name, e.g. "a,b"
        // clears a and b.
        iumHelperCacheService.removeGroupAccessFromCache(enableGroups.split(","));


        if (LOG.isDebugEnabled()) LOG.debug("IUMClusterJob Processed with groups={} interval={} at [ {} ] ", enableGroups, inactivityInterval, SDF.format(new Date()));
        if (LOG.isInfoEnabled()) LOG.info("IUMClusterJob Processed #[" + SDF.format(new Date()) + "] ");


        // Elapsed time is measured from the result's own start timestamp.
        processResult.setElapsedTime((System.currentTimeMillis() - processResult.getStartTimestamp()));
        processResultList.add(processResult);
        return processResultList;
    }



    /**
     * A string of only whitespace counts as non-empty.
     */
    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

}
