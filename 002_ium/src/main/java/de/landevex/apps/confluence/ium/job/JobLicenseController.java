/*
 * Exposes administrator debug endpoints under /ljob for the license job. They read and update its
 * sync interval, schedule or unschedule IUMLicenseJob through MonitorJobRunner, and run it at once
 * on a background thread. A manual run keeps its state in the static localThread: /runnow guards
 * against overlapping runs, and /jobcheck polls that state until the run finishes. The thread then
 * saves one job result and one job message per ProcessResult, which the notification endpoints
 * read back and mark read. Each endpoint that changes state first checks ServletHelper.isAdmin and
 * otherwise answers 403.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.JobMessage;
import de.landevex.apps.confluence.ium.model.JobMessageDTO;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobMessageRepository;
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
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * JobLicenseController
 * <p>
 * HTTP Accessible debug method as a resource.
 * <p>
 * Provide for debugging the license job scheduler
 * <p>
 */
@Path("/ljob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Component
public class JobLicenseController {
    private static final Logger LOG = LoggerFactory.getLogger(JobLicenseController.class);

    // Used only by LocalThread, which injects it into the job singleton before a manual run.
    @ComponentImport
    private final LicenseService licenseService;
    private final MonitorJobRunner monitorJobRunner;
    private final IUMHelperService helperService;
    private final IUMHelperCacheService iumHelperCacheService;

    private final JobMessageRepository jobMessageRepository;
    private final JobResultRepository jobResultRepository;

    private final HelperTrialProcessing helperTrialProcessing;
    @ComponentImport
    private final UserManager userManager;

    @Inject
    public JobLicenseController(
            final MonitorJobRunner monitorJobRunner,
            final JobMessageRepository jobMessageRepository,
            final IUMHelperService helperService,
            final IUMHelperCacheService iumHelperCacheService,
            final LicenseService licenseService,
            final JobResultRepository jobResultRepository,
            final HelperTrialProcessing helperTrialProcessing,
            final UserManager userManager
    ) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobMessageRepository = jobMessageRepository;
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.licenseService = licenseService;
        this.jobResultRepository = jobResultRepository;
        this.helperTrialProcessing = helperTrialProcessing;
        this.userManager = userManager;
    }

    // Builds a flat string map of the job state. It holds the configured interval, whether the
    // runner reports the job working, and the job details, once under jobDetails and again for
    // each scheduled job. Run dates are added only while the job is working.
    @Path("/config")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCurrentConfig() {
        Map<String, String> map = new HashMap<>();

        map.put("syncLicenseInterval", DAO.getSyncLicenseInterval());

        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMLicenseJob.class)));
        if (monitorJobRunner.getJobDetails(IUMLicenseJob.class) != null) {
            map.put("jobDetails", monitorJobRunner.getJobDetails(IUMLicenseJob.class).toString());
        }

        // Keys are numbered by list position, so two jobs under the runner key give jobDetails0
        // and jobDetails1; a null list adds nothing.
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMLicenseJob.class);
        if (details != null) {
            for (int i = 0; i < details.size(); i++) {
                map.put("jobDetails" + i, details.get(i).toString());
            }
        }

        if (monitorJobRunner.isWorking(IUMLicenseJob.class)) {
            map.put("lastRunForJob", monitorJobRunner.getLastRunForJob(IUMLicenseJob.class).toString());
            map.put("lastSuccessfulRunForJob", monitorJobRunner.getLastSuccessfulRunForJob(IUMLicenseJob.class).toString());
            map.put("nextRunDate", monitorJobRunner.getNextRunDate(IUMLicenseJob.class).toString());
        }
        return Response.ok(map).build();
    }

    // Persists repeat_interval through DAO, then answers with the same map GET /config builds, so
    // the caller sees the stored value.
    @Path("/config")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval,
                                     @QueryParam("starting_from") String startingFrom, @QueryParam("dailyCronExpression") String dailyCronExpression) {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        DAO.updateSyncLicenseInterval(repeatinterval);

        return getCurrentConfig();
    }

    @Path("/start")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response startDebugJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            // Removing any existing schedule first means the schedule below starts with no prior
            // registration of IUMLicenseJob.
            monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            // The singleton gets its helpers before the scheduler can run it; the final argument
            // is null here and in the manual run.
            IUMLicenseJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, null);
            // Scheduled with JobDataUtils.createFakeIUMLicenseJobData rather than the job data
            // JobLicenseService.start uses; the returned key is only logged.
            String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMLicenseJobData(), IUMLicenseJob.getInstance());
            if (LOG.isDebugEnabled()) {
                LOG.debug("jobKey= " + jobKey);
            }
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            // A scheduler failure becomes a 400 whose body is the exception message; /stop does
            // the same.
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }

    @Path("/stop")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response stopDebugJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        try {
            monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            return Response.ok("success").build();
        } catch (SchedulerServiceException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }
    }


    // Holds the latest manual run and is shared by all controller instances. /runnow replaces it
    // only when no run is active, and it stays set after the run ends so /jobcheck can still read
    // the outcome.
    private static LocalThread localThread = null;

    @Path("/runnow")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Locking on the class makes the check-then-start atomic, so two simultaneous /runnow
        // calls cannot both start a thread; a call during a run just gets the processing message.
        synchronized (JobLicenseController.class) {
        if (localThread != null && localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            // Job parameters come from the daily settings in DAO, plus the caller's name.
            Map<String, Serializable> parameters = new HashMap<String, Serializable>();
            parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
            parameters.put("daily_starting_from", DAO.getDailyStartingFrom());
            parameters.put("dailyCronExpression", DAO.getDailyCronExpression());

            ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
            // With no authenticated user the name falls back to IUMPlugin; doSaveProcessResultList
            // reads this entry to tag every saved record.
            parameters.put("current_user", currentUser != null ? currentUser.getName() : "IUMPlugin");

            localThread = new LocalThread(currentUser, parameters);
            // Set before start so that a /jobcheck or /runnow arriving before run() begins already
            // sees processing, not a finished state.
            localThread.isWorking = true;
            localThread.start();

            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        } catch (Exception e) {
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
        }
    }

    // Reports a manual run without waiting: not stating before any run, processing while it works,
    // a 500 with the stored error if it failed, and otherwise its ProcessResult list.
    @Path("/jobcheck")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response runNowsCheckJob() {
        if (localThread == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.ok(response).build();
        }
        if (localThread.isWorking) {
            String response = "{\"message\":\"processing\"}";
            return Response.ok(response).build();
        }

        try {
            if (localThread.errorMessage != null) {
                String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
            }

            return Response.ok(localThread.processResultList).build();
        } catch (Exception e) {
            String response = "{\"message\":\"" + e.getMessage() + "\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }
    }


    // Maps the entities returned by findAll(0, 10) to DTOs in the order the repository returns
    // them; a null repository gives a 500.
    @Path("/jobresults")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestJobResults() {
        if (jobMessageRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        List<JobMessageDTO> jobMessageDTOList = Arrays.stream(jobMessageRepository.findAll(0, 10))
                .map(jobMessage -> JobMessageDTO.fromAO(jobMessage))
                .collect(Collectors.toList());
        return Response.ok(jobMessageDTOList).build();
    }

    @Path("/notification")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestNotification() {
        if (jobMessageRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Searches from 24 hours back, so a call at 10:00 passes 10:00 of the previous day. Only
        // the first entry returned is sent, and an empty 200 comes back when there is none.
        Date date = DateUtils.addHours(new Date(), -24);
        Optional<JobMessage> jobMessage = Arrays.stream(jobMessageRepository.getLatestMessage(date)).findFirst();
        if (jobMessage.isPresent()) {
            return Response.ok(JobMessageDTO.fromAO(jobMessage.get())).build();
        }
        return Response.ok().build();
    }

    @Path("/notification/{id}")
    @POST
    @Produces({MediaType.APPLICATION_JSON})
    public Response getLatestNotification(@PathParam("id") long id) {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        if (jobMessageRepository == null) {
            String response = "{\"message\":\"not stating\"}";
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
        }

        // Marks the message with this id as read.
        jobMessageRepository.markReadMessage(id);

        return Response.ok().build();
    }

    // thread for running
    class LocalThread extends Thread {
        /**
         * Inputs for the run, set by the constructor; the result list and error below are read by
         * /jobcheck once isWorking is false.
         */
        Map<String, Serializable> parameters;
        ConfluenceUser currentUser;
        List<ProcessResult> processResultList = null;

        String errorMessage;
        /**
         * True from just before start until run() ends in any way.
         */
        boolean isWorking;

        public LocalThread(ConfluenceUser currentUser, Map<String, Serializable> parameters) {
            this.parameters = parameters;
            this.currentUser = currentUser;

            this.isWorking = false;
            this.errorMessage = null;
        }

        /**
         * Injects the helpers and the license service into the job singleton and runs
         * doProcessingJob with the request's parameters. It then times the run and stores and
         * saves the results. A thrown exception leaves only its message in errorMessage.
         */
        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                localThread.isWorking = true;
                IUMLicenseJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, null);
                IUMLicenseJob.getInstance().injectService(licenseService);

                List<ProcessResult> processResultList = IUMLicenseJob.getInstance().doProcessingJob(parameters);
                long stopTime = System.currentTimeMillis();
                // Elapsed time spans injection and processing. A run that starts at 1,000 ms and
                // ends at 13,000 ms records 12,000 on every saved result.
                long elapsedTime = stopTime - startTime;

                // Results are stored before saving; if saving throws, errorMessage is also set and
                // /jobcheck reports the error instead.
                localThread.processResultList = processResultList;
                doSaveProcessResultList(processResultList, parameters, elapsedTime);
            } catch (Exception e) {
                LOG.error("Exception: " + e.getMessage(), e);
                try {
                    localThread.errorMessage = e.getMessage();
                } catch (Exception ex) {
                    LOG.error("Exception: " + ex.getMessage(), ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                // Cleared in every outcome, so /jobcheck stops reporting processing and /runnow
                // may start a new run.
                localThread.isWorking = false;
            }
        }
    }

    // Writes one JobResult and one JobMessage per ProcessResult, all with the same user name and
    // total elapsed time; an empty list saves nothing.
    private void doSaveProcessResultList(List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime) {
        String currentUser = (String)parameters.get("current_user");
        // The message type is chosen once per run from the free-version check.
        MessageType messageType = ConditionEvaluatorIUMImpl.isFreeVersion() ? MessageType.MESSAGE_TYPE_LICENSE_FREE : MessageType.MESSAGE_TYPE_LICENSE;
        for (ProcessResult processResult : processResultList) {
            jobResultRepository.save(JobResultDTO.createJobResult(processResult, currentUser, elapsedTime));
            jobMessageRepository.save(JobMessageDTO.createJobMessage(processResult, messageType, currentUser, elapsedTime));
        }
    }
}
