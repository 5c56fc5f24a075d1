// Stand-in host: the scheduler behind SchedulerService and SchedulerHistoryService.
package standin.host.services;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.IntervalScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fires registered job runners on their interval or Quartz-style cron schedules (one node, so
 * every run mode runs here) and keeps the last run and last successful run of each job.
 */
@Named
public class HostSchedulerService implements SchedulerService, SchedulerHistoryService, AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(HostSchedulerService.class);
    private static final CronParser CRON = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "standin-scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    /**
     * Jobs live only in this map, so every schedule, including those with RUN_ONCE_PER_CLUSTER, is
     * lost when the host stops, whereas the product's scheduler keeps cluster jobs in its database
     * and fires them again after a restart.
     */
    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Run history is in memory too and holds only the latest run and latest success per job, where
     * the product keeps its run details in the database.
     */
    private final Map<JobId, RunDetails> lastRun = new ConcurrentHashMap<>();
    private final Map<JobId, RunDetails> lastSuccess = new ConcurrentHashMap<>();

    @Override
    public void registerJobRunner(JobRunnerKey key, JobRunner jobRunner) {
        runners.put(key, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        Date first = nextRunTime(jobConfig.getSchedule(), new Date(System.currentTimeMillis() - 1), true);
        unscheduleJob(jobId);
        Job job = new Job(jobId, jobConfig);
        jobs.put(jobId, job);
        job.arm(first);
    }

    @Override
    public void unscheduleJob(JobId jobId) {
        Job job = jobs.remove(jobId);
        if (job != null) {
            job.cancel();
        }
    }

    @Override
    public JobDetails getJobDetails(JobId jobId) {
        return jobs.get(jobId);
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(JobRunnerKey key) {
        List<JobDetails> result = new ArrayList<>();
        for (Job job : jobs.values()) {
            if (job.config.getJobRunnerKey().equals(key)) {
                result.add(job);
            }
        }
        return result;
    }

    @Override
    public Date calculateNextRunTime(Schedule schedule) throws SchedulerServiceException {
        return nextRunTime(schedule, new Date(), true);
    }

    @Override
    public Date calculateNextRunTime(Schedule schedule, Date after) throws SchedulerServiceException {
        return nextRunTime(schedule, after, false);
    }

    @Override
    public RunDetails getLastRunForJob(JobId jobId) {
        return lastRun.get(jobId);
    }

    @Override
    public RunDetails getLastSuccessfulRunForJob(JobId jobId) {
        return lastSuccess.get(jobId);
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }

    /**
     * Next fire time strictly after 'after'. An interval schedule fires at its first run time
     * (now when null) and then every interval; 'first' lets a first run time in the past (or now)
     * fire at once.
     */
    static Date nextRunTime(Schedule schedule, Date after, boolean first) throws SchedulerServiceException {
        if (schedule.getType() == Schedule.Type.CRON_EXPRESSION) {
            try {
                ZoneId zone = schedule.getCronScheduleInfo().getTimeZone() == null ? ZoneId.systemDefault()
                        : schedule.getCronScheduleInfo().getTimeZone().toZoneId();
                ExecutionTime executionTime = ExecutionTime.forCron(CRON.parse(schedule.getCronScheduleInfo().getCronExpression()));
                return executionTime.nextExecution(ZonedDateTime.ofInstant(after.toInstant(), zone))
                        .map(z -> Date.from(z.toInstant())).orElse(null);
            } catch (IllegalArgumentException e) {
                throw new SchedulerServiceException("Invalid cron expression: " + schedule.getCronScheduleInfo().getCronExpression(), e);
            }
        }
        IntervalScheduleInfo info = schedule.getIntervalScheduleInfo();
        long start = info.getFirstRunTime() == null ? System.currentTimeMillis() : info.getFirstRunTime().getTime();
        long interval = info.getIntervalInMillis();
        if (start > after.getTime() || (first && interval == 0)) {
            return new Date(Math.max(start, first ? after.getTime() : start));
        }
        if (interval == 0) {
            return null;
        }
        long steps = (after.getTime() - start) / interval + 1;
        return new Date(start + steps * interval);
    }

    private final class Job implements JobDetails {
        private final JobId jobId;
        private final JobConfig config;
        private volatile Date nextRunTime;
        private volatile ScheduledFuture<?> future;
        private volatile boolean cancelled;

        Job(JobId jobId, JobConfig config) {
            this.jobId = jobId;
            this.config = config;
        }

        synchronized void arm(Date when) {
            nextRunTime = when;
            if (when == null || cancelled) {
                return;
            }
            long delay = Math.max(0, when.getTime() - System.currentTimeMillis());
            future = executor.schedule(this::fire, delay, TimeUnit.MILLISECONDS);
        }

        synchronized void cancel() {
            cancelled = true;
            nextRunTime = null;
            if (future != null) {
                future.cancel(false);
            }
        }

        private void fire() {
            Date start = new Date();
            Date next;
            try {
                next = nextRunTime(config.getSchedule(), new Date(Math.max(start.getTime(), nextRunTime == null ? 0 : nextRunTime.getTime())), false);
            } catch (SchedulerServiceException e) {
                next = null;
            }
            nextRunTime = next;
            JobRunner runner = runners.get(config.getJobRunnerKey());
            RunOutcome outcome;
            String message;
            if (runner == null) {
                outcome = RunOutcome.UNAVAILABLE;
                message = "No job runner registered for " + config.getJobRunnerKey();
            } else {
                try {
                    JobRunnerResponse response = runner.runJob(new Request(jobId, config, start));
                    outcome = response == null ? RunOutcome.SUCCESS : response.getRunOutcome();
                    message = response == null || response.getMessage() == null ? "" : response.getMessage();
                } catch (RuntimeException e) {
                    LOG.error("Job " + jobId + " failed", e);
                    outcome = RunOutcome.FAILED;
                    message = String.valueOf(e);
                }
            }
            Run run = new Run(start, System.currentTimeMillis() - start.getTime(), outcome, message);
            lastRun.put(jobId, run);
            if (outcome == RunOutcome.SUCCESS) {
                lastSuccess.put(jobId, run);
            }
            if (jobs.get(jobId) == this) {
                arm(next);
            }
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobRunnerKey getJobRunnerKey() {
            return config.getJobRunnerKey();
        }

        @Override
        public RunMode getRunMode() {
            return config.getRunMode();
        }

        @Override
        public Schedule getSchedule() {
            return config.getSchedule();
        }

        @Override
        public Date getNextRunTime() {
            return nextRunTime;
        }

        @Override
        public Map<String, Serializable> getParameters() {
            return config.getParameters();
        }

        @Override
        public boolean isRunnable() {
            return runners.containsKey(config.getJobRunnerKey());
        }
    }

    private record Request(JobId jobId, JobConfig config, Date start) implements JobRunnerRequest {
        @Override
        public Date getStartTime() {
            return start;
        }

        @Override
        public JobId getJobId() {
            return jobId;
        }

        @Override
        public JobConfig getJobConfig() {
            return config;
        }

        @Override
        public boolean isCancellationRequested() {
            // This is always false, even after close() interrupts the worker threads, whereas the
            // library's scheduler can request cancellation while shutting down so that long jobs
            // can stop early.
            return false;
        }
    }

    private record Run(Date startTime, long durationInMillis, RunOutcome runOutcome, String message) implements RunDetails {
        @Override
        public Date getStartTime() {
            return startTime;
        }

        @Override
        public long getDurationInMillis() {
            return durationInMillis;
        }

        @Override
        public RunOutcome getRunOutcome() {
            return runOutcome;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }
}
