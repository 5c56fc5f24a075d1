/*
 * Exposes admin REST endpoints under /ajob that inspect, schedule, unschedule and run on demand
 * the access job driven by IUMAccessJob. Reads go through MonitorJobRunner and the static DAO
 * settings and are flattened into a string map. Start hands the services to the job singletons and
 * then gives the scheduler the IUMAccessJob instance; stop only removes the schedule. An on-demand
 * run happens in a LocalThread kept in a static field that all requests share, and its isWorking
 * flag lets at most one such run be active at a time. The services are handed to the job
 * singletons on each start or run, so the singletons rely on those calls having come first.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.access.LandevexAccessMap;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered both as a JAX-RS resource and as a Spring component, so the constructor receives
 * every collaborator by injection.
 */
@Path("/ajob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class JobAccessRestController {
    private static final Logger LOG = LoggerFactory.getLogger(JobAccessRestController.class);

    private final MonitorJobRunner monitorJobRunner;
    private final IUMHelperService helperService;
    private final IUMHelperCacheService iumHelperCacheService;
    private final JobResultRepository jobResultRepository;
    private final LandevexAccessMap landevexAccessMap;
    private final HelperTrialProcessing helperTrialProcessing;
    // @ComponentImport marks UserManager as a service imported from the host application rather
    // than defined in the plugin; here it only feeds the admin checks.
    @ComponentImport
    private final UserManager userManager;

    @Inject
    public JobAccessRestController(MonitorJobRunner monitorJobRunner, IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService, JobResultRepository jobResultRepository, LandevexAccessMap landevexAccessMap, HelperTrialProcessing helperTrialProcessing, UserManager userManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.jobResultRepository = jobResultRepository;
        this.landevexAccessMap = landevexAccessMap;
        this.helperTrialProcessing = helperTrialProcessing;
        this.userManager = userManager;
    }

    @Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        // Builds a flat string map: the three stored daily settings, whether the scheduler reports
        // the job as working, the job's own details, one entry per job registered under the runner
        // key, and the run timings. convert2String turns missing values into empty strings, so no
        // value in the map is null.
        Map<String, String> map = new HashMap<String, String>();
        map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
        map.put("daily_starting_from", DAO.getDailyStartingFrom());
        map.put("dailyCronExpression", DAO.getDailyCronExpression());

        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMAccessJob.class)));
        if (monitorJobRunner.getJobDetails(IUMAccessJob.class) != null)
                map.put("jobDetails", convert2String(monitorJobRunner.getJobDetails(IUMAccessJob.class)));

        // The index suffix keeps keys unique: with two registered jobs the map gains jobDetails0
        // and jobDetails1 next to the plain jobDetails key.
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMAccessJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }

        // Timing entries appear only while the job is working, so clients must treat these keys as
        // optional.
        if (monitorJobRunner.isWorking(IUMAccessJob.class)) {
            map.put("lastRunForJob", convert2String(monitorJobRunner.getLastRunForJob(IUMAccessJob.class)));
            map.put("lastSuccessfulRunForJob", convert2String(monitorJobRunner.getLastSuccessfulRunForJob(IUMAccessJob.class)));
            map.put("nextRunDate", convert2String(monitorJobRunner.getNextRunDate(IUMAccessJob.class)));
        }

        return Response.ok(map).build();
    }

    @Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval,
                                     @QueryParam("starting_from") String startingFrom,
                                     @QueryParam("removalCronExpression") String removalCronExpression
    ) {

        // Answers with the same map as the GET on /config.
        return getCurrentConfig();
    }

    @Path("/start")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        // The admin check comes first; a non-admin gets 403 with no body, and nothing is
        // unscheduled or scheduled.
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // The existing schedule is removed before a new one is created, so /start acts as a
            // restart.
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            // The job singletons get their collaborators before the scheduler is handed
            // IUMAccessJob's instance.
            IUMSyncJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
            IUMAccessJob.getInstance().injectService(landevexAccessMap);
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMAccessJobData(), IUMAccessJob.getInstance());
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
            // Only the schedule is removed; a run started through /runnow is not touched.
            monitorJobRunner.doUnSchedule(IUMAccessJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    // Background run started by /runnow, shared across requests
    private static LocalThread localThread = null;

    @Path("/runnow")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {
        // Starts the job in a background thread and answers at once with a processing message; the
        // outcome stays on the thread object.
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The class lock makes the is-running check and the start of the next thread a single
        // step, so two requests at the same moment cannot both start a run.
        synchronized (JobAccessRestController.class) {
        // While a run is active, another call gets the same processing message instead of a second
        // run.
        if (localThread!= null && localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }
        try {
            Map<String, Serializable> parameters = new HashMap<String, Serializable>();
            parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
            parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
            parameters.put("dailyCronExpression", DAO.getDailyCronExpression());

            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // When no user is bound to the request thread, the label IUMPlugin is stored instead.
            parameters.put("current_user", (currentUser!= null) ? currentUser.getName(): "IUMPlugin");
            IUMAccessJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
            IUMAccessJob.getInstance().injectService(landevexAccessMap);

            localThread = new LocalThread(currentUser, parameters);
            // isWorking is set before start(), while the lock is still held, so a call that
            // arrives before run() begins already sees a run in progress.
            localThread.isWorking = true;
            localThread.start();

            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        } catch (Exception e) {
            // Any failure while preparing or starting is answered with 500 and the message placed
            // inside a JSON-shaped string.
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
        }
    }

    // Inner, non-static thread that reaches the controller's services through
    // JobAccessRestController.this; once finished, it holds either processResultList or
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
                // the request side reads.
                localThread.isWorking = true;

                IUMAccessJob.getInstance().injectService(JobAccessRestController.this.helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
                IUMAccessJob.getInstance().injectService(JobAccessRestController.this.landevexAccessMap);
                // Stores the same name again; when no user was bound, the IUMPlugin label from
                // runNowsJob stays.
                if (currentUser != null) {
                    parameters.put("current_user", currentUser.getName());
                }
                // Processing runs synchronously in this thread, using the parameter map built by
                // runNowsJob.
                List<ProcessResult> processResultList = IUMAccessJob.getInstance().doProcessingJob(parameters);
                long stopTime = System.currentTimeMillis();
                long elapsedTime = stopTime - startTime;
                localThread.processResultList = processResultList;
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    localThread.errorMessage = e.getMessage();
                } catch (Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // Cleared in finally, so a failed run does not block later /runnow calls.
                localThread.isWorking = false;
            }
        }
    }

    // Saves one job result per ProcessResult, each tagged with the current_user name and the same
    // total elapsed time; an empty list saves nothing.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        String currentUser = (String) parameters.get("current_user");
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
        }
    }

    // toString that tolerates null, for the response map: a missing next run date becomes "".
    private <T> String convert2String(T t) {
        return (t!= null) ? t.toString():"";
    }
}
