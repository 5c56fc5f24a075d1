/*
 * Wraps the Atlassian SchedulerService so a job can be scheduled, stopped and queried by its class
 * alone. doSchedule injects repositories and services into the IJob, registers a JobRunner whose
 * runJob calls doProcessingJob, and schedules a locally run interval schedule whose parameters
 * carry the job id. A ConcurrentHashMap keyed by the class-name JobId holds a JobRunnerKeyDetail
 * per job. Its nextRunDate is non-null only while a schedule is active, and the query methods read
 * it as the working flag. Each run saves its ProcessResults through JobResultRepository and moves
 * nextRunDate forward by the schedule interval.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.exception.PermissionException;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerHistoryService;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.apps.bitbucket.ium.job.access.LandevexAccessMap;
import de.landevex.apps.bitbucket.ium.model.JobResultDTO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.NavUserRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ExportAsService({ MonitorJobRunnerImpl.class })
@Named("monitorJobRunner")
public class MonitorJobRunnerImpl implements MonitorJobRunner {
    private Logger LOG = LoggerFactory.getLogger(MonitorJobRunnerImpl.class);

    // Parameter key under which doSchedule stores the job id, so doProcessingJob can find the
    // scheduler entry from the run's parameters.
    public static final String JOB_ID = "JOB_ID";
    // Entries are created by doSchedule and doProcessingJob and never removed; doUnSchedule only
    // clears their next run date.
    private final ConcurrentHashMap<JobId, JobRunnerKeyDetail> map;
    @ComponentImport
    private final SchedulerService scheduler;
    @ComponentImport
    private final SchedulerHistoryService schedulerHistoryService;
    @ComponentImport
    private final SecurityService securityService;

    @ComponentImport
    private UserAdminService userAdminService;
    @ComponentImport
    private PermissionService permissionService;
    private PocketRepository pocketRepository;
    private JobResultRepository jobResultRepository;
    private NavUserRepository navUserRepository;
    private LandevexAccessMap landevexAccessMap;

    @Autowired
    public MonitorJobRunnerImpl(
        SchedulerService scheduler,
        SchedulerHistoryService schedulerHistoryService,
        SecurityService securityService,
        PermissionService permissionService,
        NavUserRepository navUserRepository,
        PocketRepository pocketRepository, LandevexAccessMap landevexAccessMap, JobResultRepository jobResultRepository, UserAdminService userAdminService) {
        this.scheduler = scheduler;
        this.schedulerHistoryService = schedulerHistoryService;
        this.securityService = securityService;
        this.permissionService = permissionService;
        this.landevexAccessMap = landevexAccessMap;
        this.map = new ConcurrentHashMap<JobId, JobRunnerKeyDetail>();
        this.navUserRepository = navUserRepository;
        this.pocketRepository = pocketRepository;
        this.jobResultRepository = jobResultRepository;
        this.userAdminService = userAdminService;
    }

    @Override
    public String doSchedule(JobData jobData, final IJob job) throws SchedulerServiceException {
        // Job id and runner key are both the fully qualified class name of the job instance, so
        // the query methods that take a Class find the same entry.
        final JobId jobId = JobId.of(job.getClass().getName());
        JobRunnerKeyDetail jobRunnerKeyDetail = getOrCreateJob(jobId);
        // Injection happens before registration, so the job has its collaborators when the
        // scheduler first calls it.
        job.injectService(this.pocketRepository, this.jobResultRepository, this.securityService, userAdminService);
        job.injectService(this.permissionService);
        job.injectService(this.landevexAccessMap);
        // The anonymous runner captures the job instance; an exception from a run is logged and
        // reported to the scheduler as aborted with its message instead of propagating, and a
        // normal return reports success.
        this.scheduler.registerJobRunner(jobRunnerKeyDetail.jobRunnerKey, new JobRunner() {
            @Nullable
            @Override
            public JobRunnerResponse runJob(JobRunnerRequest jobRequest) {
                try {
                    if (LOG.isInfoEnabled())
                        LOG.info("Begin ProcessingJob at " + new Date());
                    doProcessingJob(job, jobRequest.getJobConfig().getParameters());
                    if (LOG.isInfoEnabled())
                        LOG.info("End ProcessingJob at " + new Date());
                } catch (Exception e) {
                    LOG.error("Exception ProcessingJob: " + e.getMessage(), e);
                    return JobRunnerResponse.aborted("Task aborted due to the following error : " + e.getMessage());
                }
                return JobRunnerResponse.success();
            }
        });
        // Put into the JobData parameters before they are handed to the JobConfig, so every run
        // receives the job id.
        jobData.getParameters().put(JOB_ID, jobId.toString());
        // Set before scheduling, so isWorking already reports true when scheduleJob is called.
        jobRunnerKeyDetail.nextRunDate = createFirstRunDate(jobData.getRepeatInterval(), jobData.getStartingFrom());
        // RUN_LOCALLY keeps the job on this node; the interval schedule repeats every
        // repeatInterval milliseconds, starting at the computed first run date.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(jobRunnerKeyDetail.jobRunnerKey)
            .withRunMode(RunMode.RUN_LOCALLY)
            .withParameters(jobData.getParameters())
            .withSchedule(Schedule.forInterval(jobData.getRepeatInterval(), jobRunnerKeyDetail.nextRunDate));
        try {
            this.scheduler.scheduleJob(jobId, jobConfig);
            LOG.info("Job schedule with id =" + jobId.toString());
            // Any failure while scheduling, checked or not, is rethrown as
            // SchedulerServiceException with the original as cause; on success the runner key
            // string is returned.
            return jobRunnerKeyDetail.jobRunnerKey.toString();
        } catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            throw new SchedulerServiceException(e.getMessage(), e);
        }
    }

    @Override
    public void doUnSchedule(Class jobClass) throws SchedulerServiceException {
        JobId jobId = JobId.of(jobClass.getName());
        // Only jobs this instance has an entry for are unscheduled; for any other class the call
        // does nothing.
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            LOG.info("Stopping..." + jobRunnerKeyDetail.jobRunnerKey);
            this.scheduler.unscheduleJob(jobId);
            // Clearing the date is what makes isWorking and getNextRunDate report the job as
            // stopped.
            getOrCreateJob(jobId).nextRunDate = null;
        }
    }

    @Override
    public JobDetails getJobDetails(Class jobClass) {
        JobId jobId = JobId.of(jobClass.getName());
        // Returns null for a job class with no entry, without asking the scheduler; the run-date
        // and history lookups below follow the same pattern.
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobDetails jobDetails = this.scheduler.getJobDetails(jobId);
            return jobDetails;
        }
        return null;
    }

    @Override
    public Date getNextRunDate(Class jobClass) {
        JobId jobId = JobId.of(jobClass.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            // Locally kept value: the first run date from doSchedule, then finish time plus
            // interval after each run, and null after doUnSchedule.
            return jobRunnerKeyDetail.nextRunDate;
        }
        return null;
    }

    @Override
    public RunDetails getLastRunForJob(Class jobClass) {
        JobId jobId = JobId.of(jobClass.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            return this.schedulerHistoryService.getLastRunForJob(jobId);
        }
        return null;
    }

    @Override
    public RunDetails getLastSuccessfulRunForJob(Class jobClass) {
        JobId jobId = JobId.of(jobClass.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            return this.schedulerHistoryService.getLastSuccessfulRunForJob(jobId);
        }
        return null;
    }

    @Override
    public boolean isWorking(Class jobClass) {
        JobId jobId = JobId.of(jobClass.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            // A non-null next run date means a schedule is active; it does not tell whether a run
            // is executing right now.
            return jobRunnerKeyDetail.nextRunDate != null;
        }
        return false;
    }

    @Override
    public List<JobDetails> getJobsByJobRunnerKey(Class jobClass) {
        JobId jobId = JobId.of(jobClass.getName());
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);

            return this.scheduler.getJobsByJobRunnerKey(jobRunnerKeyDetail.jobRunnerKey);
        }

        // Empty list instead of null when the class is unknown, so callers can iterate without a
        // null check.
        return Collections.EMPTY_LIST;
    }

    // Called by the registered JobRunner, and a null job only logs. Exceptions from the job or
    // from saving propagate to runJob, which turns them into an aborted response; nextRunDate is
    // then left unchanged.
    private void doProcessingJob(IJob job, Map<String, Serializable> parameters) throws PermissionException {
        if (job != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ProcessingJob parameters ");
                for (Map.Entry<String, Serializable> parameter : parameters.entrySet()) {
                    LOG.debug("key: " + parameter.getKey() + " = " + parameter.getValue());
                }
            }
            long startTime = System.currentTimeMillis();
            // JOB_ID was put into the parameters by doSchedule; it holds the class name, which
            // maps back to the same scheduler entry.
            String className = (String) parameters.get(JOB_ID);
            JobId jobId = JobId.of(className);
            List<ProcessResult> processResultList = job.doProcessingJob(parameters);
            long stopTime = System.currentTimeMillis();
            long elapsedTime = stopTime - startTime;
            doSaveProcessResultList(processResultList, parameters, elapsedTime);
            // The next date is measured from the end of this run: with a one-hour interval
            // (3,600,000 ms) and a run finishing at 10:05, nextRunDate becomes 11:05. If the
            // scheduler no longer has the job, the date stays as it was.
            JobDetails jobDetails = scheduler.getJobDetails(jobId);
            Schedule schedule = jobDetails != null ? jobDetails.getSchedule() : null;
            if (schedule != null) {
                long currentTimeMillis = System.currentTimeMillis();
                Date nextRunDate = new Date(currentTimeMillis+ schedule.getIntervalScheduleInfo().getIntervalInMillis());
                LOG.info("nextRunDate= "+nextRunDate);
                getOrCreateJob(jobId).nextRunDate = nextRunDate;
            }
        } else {
            LOG.info("ProcessingJob NO JOB");
        }
    }

    // One saved JobResultDTO per result, all with the same user and elapsed time; the user is null
    // if the parameters lack current_user.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime ) {
        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    // Builds a text summary: a header line, two lines per result, then the duration in minutes
    // with one decimal in a five-character field, e.g. 90,000 ms gives 90000/60/1000 = 1.5,
    // printed as "  1.5 minutes".
    private String createPlainMessage(List<ProcessResult> processResultList, long elapsedTime) {
        StringBuffer sb = new StringBuffer();
        sb.append("Status:Done").append("\n");

        for (ProcessResult processResult : processResultList) {
            sb.append(String.format("Copy From %s to %s #%d", processResult.getSourceGroups(), processResult.getTargetGroup(), processResult.getUserCopied())).append("\n");
            sb.append(String.format("Remove From %s #%d", processResult.getTargetGroup(), processResult.getUserCopied())).append("\n");
        }
        sb.append(String.format("Duration %5.1f", elapsedTime / 60.0 / 1000D)).append(" minutes");
        return sb.toString();
    }

    // Same test as isWorking, but by JobId.
    private boolean isRunning(JobId jobId) {
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            return jobRunnerKeyDetail.nextRunDate != null;
        }
        return false;
    }

    // Clears the working flag without touching the scheduler; returns false when the job has no
    // entry.
    private boolean stopRunning(JobId jobId) {
        if (map.containsKey(jobId) && map.get(jobId) != null) {
            JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
            jobRunnerKeyDetail.nextRunDate = null;
            return true;
        }
        return false;
    }

    // Get-or-create keyed by JobId.of(className); a new detail uses the same name as its runner
    // key and starts with no next run date.
    private JobRunnerKeyDetail getOrCreateJob(String className) {
        JobId jobId = JobId.of(className);
        if (!map.containsKey(jobId) || map.get(jobId) == null) {
            map.put(jobId, new JobRunnerKeyDetail(className));
        }
        JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
        return jobRunnerKeyDetail;
    }

    // Same get-or-create for an existing JobId; the runner key is built from the id's string form.
    private JobRunnerKeyDetail getOrCreateJob(JobId jobId) {
        if (!map.containsKey(jobId) || map.get(jobId) == null) {
            map.put(jobId, new JobRunnerKeyDetail(jobId.toString()));
        }
        JobRunnerKeyDetail jobRunnerKeyDetail = map.get(jobId);
        return jobRunnerKeyDetail;
    }

    // Short intervals start within a few seconds; longer ones at the starting hour (next day if already past), plus a small random delay.
    private Date createFirstRunDate(long repeatInterval, int startingHour) {
        // nextInt(3) yields 0 to 2, so the delay is 3000, 4000 or 5000 ms.
        Random random = new Random();
        int randomDelay = (random.nextInt(3) + 3) * 1000;

        // Intervals up to 5 minutes (300,000 ms) ignore the starting hour; e.g. a 60,000 ms
        // interval first runs 3 to 5 seconds from now.
        if (repeatInterval <= 5*60*1000L) {
            long currentTimeMillis = System.currentTimeMillis();
            return new Date(currentTimeMillis+ randomDelay);
        }
        Calendar calendar = Calendar.getInstance();

        // Example with startingHour 2: at 14:30, and also at 02:30 because the test is >=, the
        // result is tomorrow 02:00:00 plus the delay; at 01:15 it is today 02:00:00. Past the
        // month end, the default lenient Calendar rolls day 31+1 into the next month.
        if (calendar.get(Calendar.HOUR_OF_DAY) >= startingHour) {
            calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, startingHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long calendarTimeMillis = calendar.getTime().getTime();
        return new Date(calendarTimeMillis + randomDelay);
    }

    // Per-job record in the map: the runner key registered with the scheduler and the locally
    // tracked next run date, where null means no active schedule.
    class JobRunnerKeyDetail {
        public JobRunnerKey jobRunnerKey;
        public Date nextRunDate = null;

        public JobRunnerKeyDetail(JobRunnerKey jobRunnerKey, Date nextRunDate) {
            this.jobRunnerKey = jobRunnerKey;
            this.nextRunDate = nextRunDate;
        }

        public JobRunnerKeyDetail(JobRunnerKey jobRunnerKey) {
            this(jobRunnerKey, null);
        }

        /**
         * getOrCreateJob uses this form, so the runner key text equals the job id text.
         */
        public JobRunnerKeyDetail(String className) {
            this.jobRunnerKey = JobRunnerKey.of(className);
            this.nextRunDate = null;
        }

    }
}
