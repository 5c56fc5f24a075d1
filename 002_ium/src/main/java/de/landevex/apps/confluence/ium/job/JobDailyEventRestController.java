/*
 * Offers admin REST endpoints under /dejob to read and change the daily schedule settings,
 * schedule or unschedule IUMDailyEventJob, run it on demand, poll that run, list stored results
 * and halt a run. Settings are written through the static DAO and read back by the same config
 * view. An on-demand run happens in a LocalThread kept in a static field: /runnow starts it,
 * /jobcheck reads its isWorking, errorMessage and processResultList, and /clean halts it. A
 * finished run saves one job result per ProcessResult, and /jobresults reads those back from the
 * repository.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.notif.IUMDailyReportManager;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.ServletHelper;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered both as a JAX-RS resource and as a Spring component, so the constructor receives
 * every collaborator by injection.
 */
@Path("/dejob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class JobDailyEventRestController {
    private static final Logger LOG = LoggerFactory.getLogger(JobDailyEventRestController.class);

    // @ComponentImport pulls LocalNotificationService and UserManager in from the host application
    // rather than the plugin.
    @ComponentImport
    private final LocalNotificationService notificationService;
    private final MonitorJobRunner monitorJobRunner;
    private final IUMHelperService helperService;
    private final IUMHelperCacheService iumHelperCacheService;
    private final JobResultRepository jobResultRepository;
    private final IUMDailyReportManager iumDailyReportManager;
    private final HelperTrialProcessing helperTrialProcessing;
    @ComponentImport
    private final UserManager userManager;

    @Inject
    public JobDailyEventRestController(MonitorJobRunner monitorJobRunner,
                                       JobResultRepository jobResultRepository,
                                       IUMHelperService helperService,
                                       IUMHelperCacheService iumHelperCacheService,
                                       LocalNotificationService notificationService,
                                       IUMDailyReportManager iumDailyReportManager,
                                       HelperTrialProcessing helperTrialProcessing, UserManager userManager) {
        this.notificationService = notificationService;
        this.monitorJobRunner = monitorJobRunner;
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.jobResultRepository = jobResultRepository;
        this.iumDailyReportManager = iumDailyReportManager;
        this.helperTrialProcessing = helperTrialProcessing;
        this.userManager = userManager;
    }

    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        // Builds a flat string map of the stored daily settings, the scheduler's working flag and
        // details for IUMDailyEventJob, plus run timings while it is working.
        Map<String, String> map = new HashMap<String, String>();

        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());
        map.put("dailyCronExpression", DAO.getDailyCronExpression());

        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMDailyEventJob.class)));
        if (monitorJobRunner.getJobDetails(IUMDailyEventJob.class) != null)
                map.put("jobDetails", monitorJobRunner.getJobDetails(IUMDailyEventJob.class).toString());

        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMDailyEventJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                // The per-job keys contain a space, for example "jobDetails 0" and "jobDetails 1"
                // for two registered jobs.
                map.put("jobDetails " + i, details.get(i).toString());
            }
        }

        // Each timing key is added only when the job is working and that value is non-null, so
        // missing values are left out rather than sent as empty strings.
        if (monitorJobRunner.isWorking(IUMDailyEventJob.class)) {
            if (monitorJobRunner.getLastRunForJob(IUMDailyEventJob.class) != null)
                map.put("lastRunForJob", monitorJobRunner.getLastRunForJob(IUMDailyEventJob.class).toString());
            if (monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class) != null)
                map.put("lastSuccessfulRunForJob", monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class).toString());
            if (monitorJobRunner.getNextRunDate(IUMDailyEventJob.class) != null)
                map.put("nextRunDate", monitorJobRunner.getNextRunDate(IUMDailyEventJob.class).toString());
        }

        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval,
                                     @QueryParam("starting_from") String startingFrom,
                                     @QueryParam("syncCronExpression") String syncCronExpression
    ) {
        // Only admins may write. After the three DAO updates the method answers with the fresh
        // config map, so the client sees what was stored.
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Query values go to DAO exactly as received; nothing here checks them.
        DAO.updateDailyRepeatInterval(repeatinterval);
        DAO.updateDailyStartingFrom(startingFrom);
        DAO.updateDailyCronExpression(syncCronExpression);

        return getCurrentConfig();
    }

    @Path("/start")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // The existing schedule is removed first, so /start acts as a restart.
            monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
            // Both groups of collaborators, including the daily report manager, are injected into
            // the singleton before the scheduler is handed that same instance.
            IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
            IUMDailyEventJob.getInstance().injectService(iumDailyReportManager);
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMDailyEventJobData(), IUMDailyEventJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            // A scheduler failure becomes a 400 whose body is the exception message.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // Only the schedule is removed; a run started through /runnow keeps going.
            monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Background run started by /runnow, polled by /jobcheck
    private static LocalThread localThread = null;

    @Path("/runnow")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {
        // Starts the daily event job in a background thread and answers at once; callers then poll
        // /jobcheck for the outcome.
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The class lock makes the is-running check and the creation of the next thread a single
        // step, so two requests at the same moment cannot both start a run.
        synchronized (JobDailyEventRestController.class) {
        if (localThread!= null && localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            Map<String, Serializable> parameters = new HashMap<String, Serializable>();
            parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
            parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
            parameters.put("dailyCronExpression", DAO.getDailyCronExpression());
            // Only the on-demand run adds daily_event_from, fixed to "-1".
            parameters.put("daily_event_from", "-1");

            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // When no user is bound to the request thread, the label IUMPlugin is stored instead.
            parameters.put("current_user", (currentUser!= null) ? currentUser.getName(): "IUMPlugin");
            IUMDailyEventJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
            IUMDailyEventJob.getInstance().injectService(iumDailyReportManager);

            localThread = new LocalThread(currentUser, parameters);
            // isWorking is set before start(), while the lock is still held, so a /jobcheck or
            // /runnow arriving before run() begins already reports processing.
            localThread.isWorking = true;
            localThread.start();

            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        } catch (Exception e) {
            // A failure while preparing or starting is answered with 500 and the message inside a
            // JSON-shaped string.
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
        }
    }

    @Path("/jobcheck")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowCheckJob() {
        // Reports the state of the latest /runnow thread: none yet, still running, failed (500
        // with its message) or finished (200 with the ProcessResult list as JSON).
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }
        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        try {
            // An error message takes precedence over results, so a run that stored results and
            // then failed while saving is reported as failed.
            if (localThread.errorMessage != null) {
                String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            } else {
                // After a successful run the same list is returned on every poll until a new
                // /runnow replaces the thread.
                return Response.ok(localThread.processResultList).build();
            }
        } catch (Exception e) {
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }

    @Path("/jobresults")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestJobResults() {
        // Without a repository the endpoint answers 500 instead of querying.
        if (jobResultRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
        // Each entity from findAll(0, 10) is mapped through JobResultDTO.fromAO, so the response
        // carries DTOs and not repository objects.
        List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10))
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());
        return Response.ok(jobResultDTOList).build();
    }

    @Path("/clean")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response doClean() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The body is "ok" when no thread was ever started, otherwise the last run's errorMessage,
        // which is null after a successful run.
        String retVal = "ok";
        if (localThread != null) {
            retVal = localThread.errorMessage;
            LOG.info(localThread.errorMessage);
            localThread.interrupt();
            localThread.stop();
            // isWorking is cleared here, so /runnow and /jobcheck treat the run as ended at once.
            localThread.isWorking = false;
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(retVal).build();
    }


    // Inner, non-static thread that reaches the controller's services through
    // JobDailyEventRestController.this; once finished, it holds either processResultList or
    // errorMessage.
    class LocalThread extends Thread {
        Map<String, Serializable> parameters;
        ConfluenceUser currentUser;
        List<ProcessResult> processResultList=null;
        String errorMessage;

        boolean isWorking;

        public LocalThread(ConfluenceUser currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;
            this.isWorking = false;
            this.errorMessage = null;
        }

        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                // Status is written through the static localThread reference, which is the field
                // /jobcheck and /clean read.
                localThread.isWorking = true;

                IUMDailyEventJob.getInstance().injectService(JobDailyEventRestController.this.helperTrialProcessing, JobDailyEventRestController.this.helperService, iumHelperCacheService, JobDailyEventRestController.this.jobResultRepository);
                IUMDailyEventJob.getInstance().injectService(JobDailyEventRestController.this.iumDailyReportManager);
                List<ProcessResult> processResultList = IUMDailyEventJob.getInstance().doProcessingJob(parameters);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                // Results are published before they are saved. If saving then throws, the list
                // stays and errorMessage is set too, and /jobcheck reports the error.
                localThread.processResultList = processResultList;
                // The elapsed time covers injection and processing, measured from startTime, and
                // the same value is saved with every result row.
                JobDailyEventRestController.this.doSaveProcessResultList(processResultList, parameters, elapsedTime);
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    localThread.errorMessage = e.getMessage();
                } catch (Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // Cleared in finally, so a failed run does not block later /runnow calls and
                // /jobcheck moves on to reporting the outcome.
                localThread.isWorking = false;
            }
        }
    }

    // Saves one job result per ProcessResult, each tagged with the current_user name and the same
    // elapsed time; an empty list saves nothing, and a failed save ends the loop with the
    // exception.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }
}
