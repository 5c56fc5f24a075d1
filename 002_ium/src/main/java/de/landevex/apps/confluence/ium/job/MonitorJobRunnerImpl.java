/*
 * Schedules IJob instances with the Atlassian scheduler under ids built from the job's class name,
 * and runs every firing through one shared path that injects services, runs the job, notifies the
 * starting user and stores the results. doSchedule registers an anonymous JobRunner that calls
 * doProcessingJob, works out the first run time from the job data (immediate, restart, first start
 * or cron), and then schedules the job. The map keeps a JobRunnerKeyDetail per JobId with locally
 * tracked current and next run dates. doSchedule and doProcessingJob create or refresh these
 * entries, and doUnSchedule clears the next date. The public query methods answer only for job
 * classes already in the map, so before doSchedule they return null, false or an empty list.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.scheduler.status.RunOutcome;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.job.access.LandevexAccessMap;
import de.landevex.apps.confluence.ium.model.JobMessageDTO;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.notif.IUMDailyReportManager;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.repository.JobMessageRepository;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService({MonitorJobRunnerImpl.class})
@Component("monitorJobRunner")
public class MonitorJobRunnerImpl implements MonitorJobRunner {

    private static Logger LOG = LoggerFactory.getLogger(MonitorJobRunnerImpl.class);

    // Parameter key under which doSchedule stores the job's id string (the job class name), so
    // that doProcessingJob can rebuild the JobId from the run parameters when the scheduler fires.
    public static final String JOB_ID = "JOB_ID";
    // Used as the application of every notification built in sendNotification, and GROUP_ID below
    // is used as its grouping id.
    public static final String PLUGIN_KEY = "de.landevex.apps.confluence.IUM.IUM4Confluence";
    public static final String GROUP_ID = "de.landevex.apps.confluence.ium.job";

    // One entry per scheduled job class, holding its runner key and the locally computed run
    // dates. It is a ConcurrentHashMap because scheduler threads update it after runs while
    // callers of the query methods read it.
    private final ConcurrentHashMap<JobId, JobRunnerKeyDetail> map;

    @ConfluenceImport
    private final SchedulerService schedulerService;

    @ComponentImport
    private final LocalNotificationService notificationService;

    // Not final: it is assigned by a lookup in the constructor instead of by injection.
    private DisabledUserManager disabledUserManager;

    private final IUMHelperService helperService;

    private final IUMHelperCacheService iumHelperCacheService;

    private final JobResultRepository jobResultRepository;

    private final JobMessageRepository jobMessageRepository;

    private final LicenseService licenseService;

    private final LandevexAccessMap landevexAccessMap;

    private final HelperTrialProcessing helperTrialProcessing;

    private final IUMDailyReportManager iumDailyReportManager;

    private final IUMAlertRepository iumAlertRepository;

    @Inject
    public MonitorJobRunnerImpl(
            final SchedulerService schedulerService,
            final LicenseService licenseService,
            final LocalNotificationService notificationService,
            final LandevexAccessMap landevexAccessMap,
            final IUMHelperService helperService,
            final IUMHelperCacheService iumHelperCacheService,
            final JobMessageRepository jobMessageRepository,
            final JobResultRepository jobResultRepository,
            final HelperTrialProcessing helperTrialProcessing,
            final IUMDailyReportManager iumDailyReportManager,
            final IUMAlertRepository iumAlertRepository
    ) {
        this.schedulerService = schedulerService;
        this.licenseService = licenseService;
        this.iumDailyReportManager = iumDailyReportManager;
        this.iumAlertRepository = iumAlertRepository;
        this.helperTrialProcessing = helperTrialProcessing;
        this.map = new ConcurrentHashMap<>();
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.notificationService = notificationService;
        this.jobResultRepository = jobResultRepository;
        this.jobMessageRepository = jobMessageRepository;
        this.landevexAccessMap = landevexAccessMap;
        // Looked up here rather than injected. If the lookup fails, the error is logged and the
        // field stays null, and that null value is what doProcessingJob hands to each job.
        try {
            this.disabledUserManager = ComponentLocator.getComponent(DisabledUserManager.class);
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
    }

    // The job's class name serves as both the JobId and the JobRunnerKey, so scheduling the same
    // class again reuses its map entry and registers a runner under the same key. Returns the
    // runner key string, or wraps any scheduleJob failure in SchedulerServiceException.
    @Override
    public String doSchedule(final JobData jobData, final IJob job) throws SchedulerServiceException {

        final JobId jobId = JobId.of(job.getClass().getName());
        JobRunnerKeyDetail jobRunnerKeyDetail = getOrCreateJob(jobId);

        // Injected once here at schedule time and again before every run in doProcessingJob. The
        // alert repository, daily report manager and access map are injected only here.
        job.injectService(
                helperTrialProcessing,
                helperService,
                iumHelperCacheService,
                jobResultRepository
        );

        job.injectService(iumAlertRepository);
        job.injectService(iumDailyReportManager);

        job.injectService(landevexAccessMap);

        // The runner captures this job instance. Every firing reads its parameters from the
        // JobConfig built below, so it also sees the JOB_ID entry added after this registration.
        schedulerService.registerJobRunner(jobRunnerKeyDetail.jobRunnerKey, new JobRunner() {

            @Nullable
            @Override
            public JobRunnerResponse runJob(final JobRunnerRequest jobRequest) {
                try {
                    // Jobs that are IUMAccessJob get no info-level begin and end lines; debug
                    // level logs them for every job.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Begin ProcessingJob at " + new Date());
                    } else if (LOG.isInfoEnabled()) {
                        if ((job instanceof IUMAccessJob)) {

                        } else {
                            LOG.info("Begin ProcessingJob at " + new Date());
                        }
                    }

                    // Any exception from the job, including failures while saving or rescheduling,
                    // is caught below. It turns into an aborted response carrying the message
                    // instead of reaching the scheduler.
                    doProcessingJob(job, jobRequest.getJobConfig().getParameters());

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("End ProcessingJob at " + new Date());
                    } else if (LOG.isInfoEnabled()) {
                        if ((job instanceof IUMAccessJob)) {

                        } else {
                            LOG.info("End ProcessingJob at " + new Date());
                        }
                    }

                } catch (Exception e) {
                    LOG.error("Exception ProcessingJob: " + e.getMessage(), e);
                    return JobRunnerResponse.aborted("Task aborted due to the following error : " + e.getMessage());
                }
                return JobRunnerResponse.success();
            }
        });

        // This must be put before the JobConfig is built, because doProcessingJob reads the class
        // name back from the run parameters to find the job's schedule and map entry.
        jobData.getParameters().put(JOB_ID, jobId.toString());
        Date firstRunTime = null;

        // Counts only when the parameter is a Boolean true; a String "true" or any other type
        // leaves it false.
        final boolean isStartingNow = (jobData.getParameters().get("start_immediate") != null)
                && (jobData.getParameters().get("start_immediate") instanceof Boolean)
                && ((Boolean) jobData.getParameters().get("start_immediate"));

        // Immediate start gives now plus 3 to 5 seconds. Without a cron expression, the presence
        // of any "restart" value picks createNextRunDate and its absence picks createFirstRunDate.
        // With a cron expression, firstRunTime stays null and is not used.
        if (isStartingNow) {
            firstRunTime = createStartNowRunDate(jobData.getRepeatInterval());
        } else {
            if (jobData.getCronExpression() == null) {
                firstRunTime = (jobData.getParameters().get("restart") != null)
                        ? createNextRunDate(jobData.getRepeatInterval(), jobData.getStartingFrom())
                        : createFirstRunDate(jobData.getRepeatInterval(), jobData.getStartingFrom());
            }
        }

        Schedule schedule = null;
        if (jobData.getCronExpression() != null) {
            // The cron expression is evaluated in the server's default time zone.
            schedule = Schedule.forCronExpression(jobData.getCronExpression(), TimeZone.getDefault());
            jobRunnerKeyDetail.currentRunDate = null;
            jobRunnerKeyDetail.nextRunDate = schedulerService.calculateNextRunTime(schedule);
        } else {
            schedule = Schedule.forInterval(jobData.getRepeatInterval(), firstRunTime);
            // On an immediate start, the next date is searched from one interval ahead, so it
            // skips the run about to happen. For example, with a 1-hour interval started at
            // 10:00:00, the first run is about 10:00:04 and nextRunDate is about 11:00:04.
            if (isStartingNow) {
                jobRunnerKeyDetail.currentRunDate = new Date();
                long n = System.currentTimeMillis();
                jobRunnerKeyDetail.nextRunDate = schedulerService.calculateNextRunTime(schedule, new Date(n + jobData.getRepeatInterval()));
            } else {
                jobRunnerKeyDetail.currentRunDate = null;
                jobRunnerKeyDetail.nextRunDate = schedulerService.calculateNextRunTime(schedule);
            }
        }

        // Same Boolean-only rule as start_immediate. When it is false, RUN_LOCALLY is used instead
        // of a single run per cluster.
        final boolean runOncePerCluster = (jobData.getParameters().get("run_once_per_cluster") != null)
                && (jobData.getParameters().get("run_once_per_cluster") instanceof Boolean)
                && ((Boolean) jobData.getParameters().get("run_once_per_cluster"));

        final JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKeyDetail.jobRunnerKey)
                .withRunMode(runOncePerCluster ? RunMode.RUN_ONCE_PER_CLUSTER : RunMode.RUN_LOCALLY)
                .withParameters(jobData.getParameters())
                .withSchedule(schedule);

        try {
            // If scheduling fails, the map entry and the registered runner from above stay in
            // place.
            schedulerService.scheduleJob(jobId, jobConfig);
            LOG.warn("Job schedule with id=" + jobId.toString());
            return jobRunnerKeyDetail.jobRunnerKey.toString();
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            throw new SchedulerServiceException(e.getMessage(), e);
        }

    }

    @Override
    public void doUnSchedule(Class clazz) throws SchedulerServiceException {
        final JobId jobId = JobId.of(clazz.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            LOG.warn("Stopping..." + jobRunnerKeyDetail.jobRunnerKey);
            schedulerService.unscheduleJob(jobId);
            getOrCreateJob(jobId).nextRunDate = null;
        }
    }

    @Override
    public JobDetails getJobDetails(Class clazz) {
        final JobId jobId = JobId.of(clazz.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            return schedulerService.getJobDetails(jobId);
        }
        return null;
    }

    /*
    * Return the next date the job fires
    * */
    @Override
    public Date getNextRunDate(Class clazz) {
        try {
            final JobId jobId = JobId.of(clazz.getName());
            if (map.containsKey(jobId) && map.get(jobId) != null) {
                JobDetails jobDetails = schedulerService.getJobDetails(jobId);
                if (jobDetails == null)
                    return null;

                long firedAt = System.currentTimeMillis();
                JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
                if (jobDetails.getNextRunTime() != null && jobDetails.getNextRunTime().getTime() < firedAt) {
                    return jobRunnerKeyDetail.nextRunDate;
                } else {
                    return jobDetails.getNextRunTime(); // next scheduler iteration
                }
            }
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
        return null;
    }


    @Override
    public Date calculateNextRunTime(Class clazz, long repeatInterval) {
        try {
            final JobId jobId = JobId.of(clazz.getName());
            if (map.containsKey(jobId) && map.get(jobId) != null) {
                JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
                Date refDate = new Date(System.currentTimeMillis() + repeatInterval);
                JobDetails jobDetails = schedulerService.getJobDetails(jobId);
                return schedulerService.calculateNextRunTime(jobDetails.getSchedule(), refDate);
            }
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
        }
        return null;
    }



    @Override
    public void updateLastRunTime(Class clazz, long timestamp) {
        final JobId jobId = JobId.of(clazz.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
                JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
                jobRunnerKeyDetail.currentRunDate = new Date(timestamp);
        }
    }

    @Override
    public RunDetails getLastRunForJob(Class clazz) {
        final JobId jobId = JobId.of(clazz.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            return new RunDetails() {

                @Nonnull
                @Override
                public Date getStartTime() {
                    return new Date();
                }

                @Override
                public long getDurationInMillis() {
                    return 0;
                }

                @Nonnull
                @Override
                public RunOutcome getRunOutcome() {
                    return null;
                }

                @Nonnull
                @Override
                public String getMessage() {
                    return "";
                }
            };
        }
        return null;
    }


    @Override
    public RunDetails getLastSuccessfulRunForJob(Class clazz) {
        final JobId jobId = JobId.of(clazz.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            return new RunDetails() {

                @Nonnull
                @Override
                public Date getStartTime() {
                    return new Date();
                }

                @Override
                public long getDurationInMillis() {
                    return 0;
                }

                @Nonnull
                @Override
                public RunOutcome getRunOutcome() {
                    return null;
                }

                @Nonnull
                @Override
                public String getMessage() {
                    return "";
                }
            };
        }
        return null;
    }

    /*
    * Return whether the job has a next run date
    * */
    @Override
    public boolean isWorking(Class clazz) {
        final JobId jobId = JobId.of(clazz.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            return jobRunnerKeyDetail.nextRunDate != null;
        }
        return false;
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(final Class clazz) {
        final JobId jobId = JobId.of(clazz.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            return schedulerService.getJobsByJobRunnerKey(jobRunnerKeyDetail.jobRunnerKey);
        }
        // For unknown classes this returns the shared raw immutable empty list, not a new list.
        return Collections.EMPTY_LIST;
    }


    // Handles one firing. The job's own doProcessingJob must return before the notification, the
    // saves and the date refresh happen, so an exception thrown there skips all of them. A null
    // job only logs a warning.
    private void doProcessingJob(final IJob job, final Map<String, Serializable> parameters) {
        if (job != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ProcessingJob parameters ");
                for (final Map.Entry<String, Serializable> parameter : parameters.entrySet()) {
                    LOG.debug("key: " + parameter.getKey() + " = " + String.valueOf(parameter.getValue()));
                }
            }

            final long startTime = System.currentTimeMillis();
            // Set by doSchedule.
            final String className = (String) parameters.get(JOB_ID);
            final JobId jobId = JobId.of(className);

            job.injectService(
                    helperTrialProcessing,
                    helperService,
                    iumHelperCacheService,
                    jobResultRepository
            );

            // Unlike the services above, these two are injected only per run, so a job sees them
            // only inside doProcessingJob. disabledUserManager may be null if the constructor
            // lookup failed.
            job.injectService(licenseService);
            job.injectService(disabledUserManager);

            final List<ProcessResult> processResultList = job.doProcessingJob(parameters);

            final long stopTime = System.currentTimeMillis();
            final long elapsedTime = stopTime - startTime;

            // Notification errors are swallowed in doEmitSystemNotification, so results are saved
            // even when the notification fails.
            doEmitSystemNotification(parameters, createPlainMessage(processResultList, elapsedTime));

            doSaveProcessResultList(processResultList, parameters, elapsedTime);

            final Schedule schedule = schedulerService.getJobDetails(jobId).getSchedule();
            // The reference point is 2 seconds after the run ends, so the next-run search starts
            // past that moment. For example, a run ending at 10:00:05 searches from 10:00:07.
            getOrCreateJob(jobId).currentRunDate = new Date(System.currentTimeMillis() + 2000); // add 2 seconds
            if (schedule != null) {
                Date nextRunDate;
                try {
                    nextRunDate = schedulerService.calculateNextRunTime(schedule, getOrCreateJob(jobId).currentRunDate);
                } catch (Exception e) {
                    long n = System.currentTimeMillis();
                    nextRunDate = new Date(n + schedule.getIntervalScheduleInfo().getIntervalInMillis());
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("{} nextRunDate= {}", schedulerService.getJobDetails(jobId).getJobId().toString(), nextRunDate);
                } else if (LOG.isInfoEnabled()) {
                    if ((job instanceof IUMAccessJob)) {

                    } else {
                        LOG.info("{} nextRunDate= {}", schedulerService.getJobDetails(jobId).getJobId().toString(), nextRunDate);
                    }
                }
                // This is the value getNextRunDate falls back on when the scheduler's time has
                // passed, and the one that isWorking and isRunning test.
                getOrCreateJob(jobId).nextRunDate = nextRunDate;
            }
        } else {
            LOG.warn("ProcessingJob NO JOB");
        }
    }

    // Writes a status line, two lines per result (copied and removed counts) and a duration. An
    // empty list leaves just status and duration.
    private String createPlainMessage(final List<ProcessResult> processResultList, final long elapsedTime) {
        final StringBuffer sb = new StringBuffer();

        sb.append("Status:Done").append("\n");

        for (final ProcessResult processResult : processResultList) {
            sb.append(String.format("Copy From %s to %s #%d",
                    processResult.getSourceGroups(), processResult.getTargetGroup(), processResult.getUserCopied())).append("\n");
            sb.append(String.format("Remove From %s #%d", processResult.getTargetGroup(), processResult.getUserRemoved())).append("\n");
        }

        // Milliseconds become minutes with width 5 and one decimal: 90000 ms gives 90000 / 60 /
        // 1000 = 1.5, printed as "  1.5 minutes".
        sb.append(String.format("Duration %5.1f", (double) elapsedTime / 60. / 1000.)).append(" minutes");
        return sb.toString();
    }

    private void doSaveProcessResultList(
            final List<ProcessResult> processResultList,
            final Map<String, Serializable> parameters,
            final long elapsedTime
    ) {
        final String currentUser = (String) parameters.get("current_user");
        // The free-version flag is read once per save, and every license message in this batch
        // gets the same type.
        final MessageType messageType = ConditionEvaluatorIUMImpl.isFreeVersion()
                ? MessageType.MESSAGE_TYPE_LICENSE_FREE
                : MessageType.MESSAGE_TYPE_LICENSE;

        // License results go to the message repository. Watcher results are stored only when at
        // least one user was removed. Every other process, including unknown names, always goes to
        // the job result repository. currentUser may be null if the parameter is absent.
        for (final ProcessResult processResult : processResultList) {
            switch (processResult.getProcess()) {
                case Process.LICENSE_JOB:
                    jobMessageRepository.save(
                            JobMessageDTO.createJobMessage(processResult, messageType, currentUser, elapsedTime)
                    );
                    break;
                case Process.WATCHER_JOB:
                    if (processResult.getUserRemoved() > 0) {
                        jobResultRepository.save(
                                JobResultDTO.createJobResult(processResult, currentUser, elapsedTime)
                        );
                    }
                    break;
                default:
                    jobResultRepository.save(
                            JobResultDTO.createJobResult(processResult, currentUser, elapsedTime)
                    );
            }
        }
    }


    // Same test as isWorking, but by JobId.
    private boolean isRunning(final JobId jobId) {
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            return jobRunnerKeyDetail.nextRunDate != null;
        }
        return false;
    }

    // Clears only the local next date and leaves the scheduler job untouched. Returns whether an
    // entry existed.
    private boolean stopRunning(final JobId jobId) {
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            final JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            jobRunnerKeyDetail.nextRunDate = null;
            return true;
        }
        return false;
    }

    private JobRunnerKeyDetail getOrCreateJob(final String className) {
        final JobId jobId = JobId.of(className);
        if (!map.containsKey(jobId) || map.get(jobId) == null) {
            map.put(jobId, new JobRunnerKeyDetail(className));
        }
        JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
        return jobRunnerKeyDetail;
    }

    // Adds an entry whose runner key is built from jobId.toString() when none is present or the
    // stored value is null. Otherwise it returns the existing entry with its dates unchanged.
    private JobRunnerKeyDetail getOrCreateJob(final JobId jobId) {
        if (!map.containsKey(jobId) || map.get(jobId) == null) {
            map.put(jobId, new JobRunnerKeyDetail(jobId.toString()));
        }
        JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
        return jobRunnerKeyDetail;
    }

    // For intervals up to 5 minutes, the first run is now plus 3 to 5 seconds. Otherwise it is the
    // next occurrence of the given hour at :00 plus that jitter. For example, with hour 2 called
    // at 14:20, it returns tomorrow at 02:00:03 to 02:00:05.
    private Date createFirstRunDate(long repeatInterval, int hour) {

        Random random = new Random();
        // nextInt(3) yields 0 to 2, so the jitter is 3 to 5 seconds, which becomes 3000 to 5000 ms
        // below.
        int randomInteger = random.nextInt(3) + 3; // 3 to 5 seconds
        randomInteger = randomInteger * 1000;
        if (repeatInterval <= 5L * 60L * 1000L) {
            long currentTimeMillis = System.currentTimeMillis(); // interval of at most 5 minutes
            return new Date(currentTimeMillis + randomInteger); // now in milisec plus 3 to 5 sec
        }

        Calendar calendar = Calendar.getInstance();
        int nextHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Uses >=, so calling at 02:30 with hour 2 moves to tomorrow. A lenient Calendar rolls day
        // 32 over into the next month.
        if (nextHour >= hour) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long calendarTimeMillis = calendar.getTime().getTime();
        return new Date(calendarTimeMillis + randomInteger);
    }

    // Used on restart. It steps from the starting hour by the interval in whole hours until it
    // passes the current hour, wrapping into the next day. For example, with hour 2, a 6-hour
    // interval and a call at 13:xx, it steps 2, 8, 14 and returns 14:00 today. At 21:xx it steps
    // to 26, which wraps to 02:00 tomorrow.
    private Date createNextRunDate(long repeatInterval, int hour) {

        Random random = new Random();
        int randomInteger = random.nextInt(3) + 3; // 3 to 5 seconds
        randomInteger = randomInteger * 1000;
        if (repeatInterval <= 5L * 60L * 1000L) {
            long currentTimeMillis = System.currentTimeMillis(); // interval of at most 5 minutes
            return new Date(currentTimeMillis + randomInteger); // now in milisec plus 3 to 5 sec
        }

        // Intervals under an hour but over 5 minutes round down to 0 hours, so the step is raised
        // to 1. For example, 30 minutes gives 1800000 / 3600000 = 0, so the step is 1.
        final int dh = Math.max(1, (int) (repeatInterval / (1000L * 60L * 60L)));

        final Calendar calendar = Calendar.getInstance();
        final int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

        // step from the starting hour by the interval until past the current hour
        while (hour < 23 && hour <= currentHour) {
            hour += dh;
        }

        if (hour > 23) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
            hour -= 24;
        }

        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long calendarTimeMillis = calendar.getTime().getTime();
        return new Date(calendarTimeMillis + randomInteger);
    }


    // Both branches give now plus 3 to 5 seconds, whatever the interval.
    private Date createStartNowRunDate(long repeatInterval) {
        Random random = new Random();
        int randomInteger = random.nextInt(3) + 3; // 3 to 5 seconds
        randomInteger = randomInteger * 1000;
        if (repeatInterval < 5L * 60L * 1000L) {
            long currentTimeMillis = System.currentTimeMillis(); // interval below 5 minutes
            return new Date(currentTimeMillis + randomInteger); // now in milisec plus 3 to 5 sec
        }

        long currentTimeMillis = System.currentTimeMillis();
        return new Date(currentTimeMillis + randomInteger);
    }

    // Sends only when the run parameters carry current_user. Any error, including interruption
    // while waiting, is logged and not rethrown, so the run is not aborted.
    private void doEmitSystemNotification(Map<String, Serializable> parameters, final String body) {
        final String currentUser = (String) parameters.get("current_user");
        try {
            if (currentUser != null) {
                sendNotification(currentUser, "Automatic User Sync Job", body);
            }
        } catch (Exception e) {
            LOG.error(" " + e.getMessage(), e);
        }
    }

    // Blocks on the returned future with get(), so a slow notification service delays the end of
    // the job run. The notification title is fixed as "Sync Job", and the passed title becomes the
    // item title.
    private Notification sendNotification(String user, String title, String message) throws InterruptedException, ExecutionException {
        final Notification notification = notificationService.createOrUpdate(
                user,
                new NotificationBuilder()
                        .application(PLUGIN_KEY)
                        .title("Sync Job")
                        .itemTitle(title)
                        .description(message)
                        .groupingId(GROUP_ID)
                        .createNotification()).get();
        return notification;
    }

    // Non-static inner class whose public fields are read and overwritten directly by the outer
    // methods. currentRunDate is the locally recorded last or current run, and nextRunDate is the
    // locally computed next firing, where null means not scheduled.
    class JobRunnerKeyDetail {

        public JobRunnerKey jobRunnerKey;
        public Date nextRunDate = null;
        public Date currentRunDate = null;

        public JobRunnerKeyDetail(final JobRunnerKey jobRunnerKey, final Date currentRunDate, final Date nextRunDate) {
            this.jobRunnerKey = jobRunnerKey;
            this.currentRunDate = currentRunDate;
            this.nextRunDate = nextRunDate;
        }

        public JobRunnerKeyDetail(final JobRunnerKey jobRunnerKey) {
            this(jobRunnerKey, null, null);
        }

        public JobRunnerKeyDetail(final String className) {
            this.jobRunnerKey = JobRunnerKey.of(className);
            this.nextRunDate = null;
            this.currentRunDate = null;
        }
    }
}
