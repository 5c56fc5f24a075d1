/*
 * Turns property-cache changes into actions: onAdd and onUpdate pass the event to
 * processingCacheEntryEvent, while onEvict and onRemove only log. The key, compared ignoring case,
 * picks the action. A switch key (workingJob, workingSyncJob, watcherJob, workingDailyJob) starts
 * or stops one of four job services, and a setting key restarts that service only when it is
 * already running. The key sideLicense passes the new value to DAO and ConditionEvaluatorIUMImpl.
 * Each action sits in its own try/catch, so an exception from stop, start or the license update is
 * logged instead of thrown.
 */
package de.landevex.apps.confluence.ium.cache;

import com.atlassian.cache.CacheEntryEvent;
import com.atlassian.cache.CacheEntryListener;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.JobClusterService;
import de.landevex.apps.confluence.ium.job.JobDailyEventService;
import de.landevex.apps.confluence.ium.job.JobSyncService;
import de.landevex.apps.confluence.ium.job.JobWatchService;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("PropertyCacheEntryAdapter")
public class PropertyCacheEntryAdapter<V> implements CacheEntryListener<String, V> {

    private static final Logger LOG = LoggerFactory.getLogger(PropertyCacheEntryAdapter.class);

    /**
     * This class uses each job service only through isWorking, stop and start.
     */
    private final JobClusterService jobClusterService;
    private final JobSyncService jobSyncService;
    private final JobWatchService jobWatchService;

    private final JobDailyEventService jobDailyEventService;
    @Inject
    public PropertyCacheEntryAdapter(JobClusterService jobClusterService, JobSyncService jobSyncService, JobWatchService jobWatchService, JobDailyEventService jobDailyEventService) {
        this.jobClusterService = jobClusterService;
        this.jobSyncService = jobSyncService;
        this.jobWatchService = jobWatchService;
        this.jobDailyEventService = jobDailyEventService;
    }

    @Override
    public void onAdd(@Nonnull final CacheEntryEvent<String, V> cacheEntryEvent) {
        // Add events go on only when both key and value are Strings. A non-String value is dropped
        // here, although the update path would still read it through reflection.
        if (!(cacheEntryEvent.getKey() instanceof String) || !(cacheEntryEvent.getValue() instanceof String)) {
            return;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("CacheEntryEvent onAdd " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }
        processingCacheEntryEvent(cacheEntryEvent);
    }

    /**
     * Evictions and removals change no job state, so a key vanishing from the cache leaves running
     * jobs as they are.
     */
    @Override
    public void onEvict(@Nonnull final CacheEntryEvent<String, V> cacheEntryEvent) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("CacheEntryEvent onEvict " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }
        //Nothing todo
    }

    @Override
    public void onRemove(@Nonnull final CacheEntryEvent<String, V> cacheEntryEvent) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("CacheEntryEvent onRemove " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }
        //Nothing todo
    }

    /**
     * Unlike onAdd there is no type check here, so an update with a non-String value reaches
     * extractValueFromEntryEvent and its reflective read.
     */
    @Override
    public void onUpdate(@Nonnull final CacheEntryEvent<String, V> cacheEntryEvent) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("CacheEntryEvent onUpdate " + cacheEntryEvent.getKey() + " old=" + cacheEntryEvent.getOldValue() + " new=" + cacheEntryEvent.getValue());
        }
        processingCacheEntryEvent(cacheEntryEvent);
    }

    /**
     * workingJob holds the extracted value for every key, not only for the workingJob key. Every
     * block below is tested in turn, but the key names all differ, so at most one block acts on a
     * given event.
     */
    private void processingCacheEntryEvent(@Nonnull final CacheEntryEvent<String, V> cacheEntryEvent) {
        String workingJob = extractValueFromEntryEvent(cacheEntryEvent);

        // extractValueFromEntryEvent returns "" rather than null for a null or unreadable value,
        // so in practice this block runs whenever the key matches.
        if (cacheEntryEvent.getKey().equalsIgnoreCase("workingJob") && workingJob != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive workingJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                // Only "on" (any case) starts the job. Anything else, including "" from a failed
                // read, stops it. A running job is stopped first, so "ON" on a running job
                // restarts it, while "off" on a stopped job makes no call at all.
                if ("on".equalsIgnoreCase(workingJob)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingJob=ON isWorking=" + this.jobClusterService.isWorking());
                    }
                    if (this.jobClusterService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop JobClusterService " + new Date());
                        this.jobClusterService.stop();
                    }
                    LOG.warn("[PropertyCacheEntryAdapter] Start JobClusterService " + new Date());
                    jobClusterService.start();
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingJob=OFF isWorking=" + this.jobClusterService.isWorking());
                    }
                    if (this.jobClusterService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop JobClusterService " + new Date());
                        this.jobClusterService.stop();
                    }
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }

        // Changing one of these cluster job settings restarts the job only if it is running. A
        // stopped job stays stopped, and nothing is applied to it here.
        if ((cacheEntryEvent.getKey().equalsIgnoreCase("removalCronExpression") && workingJob != null) ||
            (cacheEntryEvent.getKey().equalsIgnoreCase("interval") && workingJob != null) ||
            (cacheEntryEvent.getKey().equalsIgnoreCase("startingFrom") && workingJob != null)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive workingJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                // The job is stopped before it is started, the same order the switch branch above
                // uses for a running job.
                if (workingJob != null && this.jobClusterService.isWorking()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingJob=ON isWorking=" + this.jobClusterService.isWorking());
                    }
                    this.jobClusterService.stop();
                    LOG.warn("[PropertyCacheEntryAdapter] Start JobClusterService " + new Date());
                    jobClusterService.start();
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }
        // Sync job
        if (cacheEntryEvent.getKey().equalsIgnoreCase("workingSyncJob") && workingJob != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive workingSyncJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                if ("on".equalsIgnoreCase(workingJob)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingSyncJob=ON isWorking=" + this.jobSyncService.isWorking());
                    }
                    if (this.jobSyncService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop jobSyncService " + new Date());
                        this.jobSyncService.stop();
                    }
                    LOG.warn("[PropertyCacheEntryAdapter] Start jobSyncService " + new Date());
                    jobSyncService.start();
                }else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingSyncJob=OFF isWorking=" + this.jobSyncService.isWorking());
                    }
                    if (this.jobSyncService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop jobSyncService " + new Date());
                        this.jobSyncService.stop();
                    }
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }

        // Any of these five sync settings restarts jobSyncService only when it is already running.
        // For example, a new syncCronExpression while the sync job is stopped changes nothing
        // here.
        if ((cacheEntryEvent.getKey().equalsIgnoreCase("syncCronExpression") && workingJob != null) ||
            (cacheEntryEvent.getKey().equalsIgnoreCase("syncRepeatInterval") && workingJob != null) ||
            (cacheEntryEvent.getKey().equalsIgnoreCase("syncStartingFrom") && workingJob != null) ||
            (cacheEntryEvent.getKey().equalsIgnoreCase("syncAllSrcGroup") && workingJob != null) ||
            (cacheEntryEvent.getKey().equalsIgnoreCase("syncAllTargetGroup") && workingJob != null)){
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive workingSyncJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                if (workingJob != null && this.jobSyncService.isWorking()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingJob=ON isWorking=" + this.jobSyncService.isWorking());
                    }
                    this.jobSyncService.stop();
                    LOG.warn("[PropertyCacheEntryAdapter] Start JobClusterService " + new Date());
                    jobSyncService.start();
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }
        // Watcher
        if (cacheEntryEvent.getKey().equalsIgnoreCase("watcherJob") && workingJob != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive workingWatcherJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                if ("on".equalsIgnoreCase(workingJob)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingWatcherJob=ON isWorking=" + this.jobWatchService.isWorking());
                    }
                    if (this.jobWatchService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop jobWatchService " + new Date());
                        this.jobWatchService.stop();
                    }
                    LOG.warn("[PropertyCacheEntryAdapter] Start jobSyncService " + new Date());
                    jobWatchService.start();
                }else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingWatcherJob=OFF isWorking=" + this.jobWatchService.isWorking());
                    }
                    if (this.jobWatchService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop jobWatchService " + new Date());
                        this.jobWatchService.stop();
                    }
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }
        // These three watcher settings restart jobWatchService only when it is running.
        if ((cacheEntryEvent.getKey().equalsIgnoreCase("watcherInactivityDuration") && workingJob != null)||
            (cacheEntryEvent.getKey().equalsIgnoreCase("watcherGroupLevel") && workingJob != null)||
            (cacheEntryEvent.getKey().equalsIgnoreCase("watcherRemovalCount") && workingJob != null)){
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive workingWatcherJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                if (workingJob != null && this.jobWatchService.isWorking()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive workingJob=ON isWorking=" + this.jobWatchService.isWorking());
                    }
                    this.jobWatchService.stop();
                    LOG.warn("[PropertyCacheEntryAdapter] Start JobClusterService " + new Date());
                    jobWatchService.start();
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }
        // Daily job
        if (cacheEntryEvent.getKey().equalsIgnoreCase("workingDailyJob") && workingJob != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive dailyWorkingJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                if ("on".equalsIgnoreCase(workingJob)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive dailyWorkingJob=ON isWorking=" + this.jobDailyEventService.isWorking());
                    }
                    if (this.jobDailyEventService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop jobDailyEventService " + new Date());
                        this.jobDailyEventService.stop();
                    }
                    LOG.warn("[PropertyCacheEntryAdapter] Start jobDailyEventService " + new Date());
                    jobDailyEventService.start();
                }else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive dailyWorkingJob=OFF isWorking=" + this.jobDailyEventService.isWorking());
                    }
                    if (this.jobDailyEventService.isWorking()) {
                        LOG.info("[PropertyCacheEntryAdapter] Stop jobDailyEventService " + new Date());
                        this.jobDailyEventService.stop();
                    }
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }

        // Only these two daily settings trigger a restart, and only of a running daily job.
        if ((cacheEntryEvent.getKey().equalsIgnoreCase("dailyCronExpression") && workingJob != null) ||
            (cacheEntryEvent.getKey().equalsIgnoreCase("dailyStartingFrom") && workingJob != null)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive dailyWorkingJob= [" + cacheEntryEvent.getKey() + "] value=" + cacheEntryEvent.getValue());
            }
            try {
                if (workingJob != null && this.jobDailyEventService.isWorking()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[PropertyCacheEntryAdapter] receive dailyWorkingJob=ON isWorking=" + this.jobDailyEventService.isWorking());
                    }
                    this.jobDailyEventService.stop();
                    LOG.warn("[PropertyCacheEntryAdapter] Start jobDailyEventService " + new Date());
                    jobDailyEventService.start();
                }
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }
        // change side license
        if (cacheEntryEvent.getKey().equalsIgnoreCase("sideLicense") && workingJob != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[PropertyCacheEntryAdapter] receive sideLicense= [" + cacheEntryEvent.getKey() + "]");
            }
            try {
                String sideLicense = workingJob;
                // The value is stored through DAO first. If that call throws, neither
                // ConditionEvaluatorIUMImpl call runs. Otherwise deleteSideLicense runs before
                // setSideLicense, which receives the same text.
                DAO.updateSideLicense(sideLicense);

                ConditionEvaluatorIUMImpl.deleteSideLicense();
                ConditionEvaluatorIUMImpl.setSideLicense(sideLicense);
                LOG.warn("[PropertyCacheEntryAdapter] update sideLicense " + new Date());
            } catch (Exception ex) {
                LOG.error("Exception " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Gets a String from the event value in one of three ways. A String is returned as it is, and
     * null gives "". Any other object has its field named "value" read through FieldUtils with
     * forced access, returning its toString, or "" when that field holds null. A failure, such as
     * the class having no such field, is logged and also yields "", so callers get "" rather than
     * null in these cases.
     */
    private String extractValueFromEntryEvent(final CacheEntryEvent<String, V> cacheEntryEvent) {
        if (cacheEntryEvent.getValue() instanceof String) {
            return (String) cacheEntryEvent.getValue();
        }
        if (cacheEntryEvent.getValue() == null) {
            return "";
        }
        Field field = null;
        try {
            field = FieldUtils.getField(cacheEntryEvent.getValue().getClass(), "value", true);
            field.setAccessible(true);
            // field.get is called twice, once for the null test and once for the text, so both
            // calls read the same field of the same object.
            String value = field.get(cacheEntryEvent.getValue()) == null ? "" : field.get(cacheEntryEvent.getValue()).toString();
            return value;
        } catch (Exception ex) {
            LOG.error("Exception " + ex.getMessage(), ex);
        }
        return "";
    }

}
